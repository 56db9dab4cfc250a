package com.lanvebex.i3dx.rest.service;

import com.lanvebex.platform.restServices.monitoring.Constants;
import com.calnera.fcs.common.Resources;
import com.calnera.servlet.Framework;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.MDC;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Abstract class for services based on generic three dimensions core data (tags)
 *
 */
public abstract class TagRestService {

    /**
     * getClass() names the concrete subclass in the log output.
     */
    private final XLogger _logger = XLoggerFactory.getXLogger(getClass());
    /**
     * These constants form the request contract for choosing a security context.
     */
    private static final String SECURITY_CONTEXT_SEPARATOR = "@SC@";
    private static final String SC_ARG = "SecurityContext";
    private static final String PREFERRED = "preferred";

    /**
     * to force setting the security context of the Tags DB. This method :
     * - establishes the context
     * - retrieves it from the parameter (GET) or from the HTTP header(POST,PUT,Delete)
     * - resets the role
     *
     * @param request
     * @return
     * @throws IOException
     * @throws MatrixException
     */
    protected Context authenticate(HttpServletRequest request) throws IOException, MatrixException {
        // Returns the session's Context, switched to the requested security context. Throws 401
        // when there is no logged-in session or the role reset fails, and 500 when the preference
        // lookup fails.
        Context context = null;
        //Check login
        if (Framework.isLoggedIn(request)) {
            // getSession(false) avoids creating a new session for an unauthenticated call.
            context = Framework.getContext(request.getSession(false));
        }
        if (context == null) {
            Response.ResponseBuilder builder = Response.status(Response.Status.UNAUTHORIZED);
            throw new WebApplicationException(builder.build());
        }

        //retrieve "SecurityContext" parameter
        String securityContext = request.getParameter(SC_ARG); // look in the URL (GET)
        if (Resources.isNull(securityContext)) {
            securityContext = request.getHeader(SC_ARG); // look in the POST header (POST, PUT, ...)
        }

        //Check Security Context
        if (!Resources.isNull(securityContext)) {
            String contextCmd = null;
            //If the security context is set to preferred retrieve the preferred security context
            if (securityContext.equals(PREFERRED)) {
                MQLCommand mql = new MQLCommand();
                // arguments are passed as $1/$2 placeholders
                String mqlCmd = "print person $1 select $2 dump";
                String preference = "property[preference_VPLMIntegVPLMContext].value";
                String username = context.getUser();
                if (mql.executeCommand(context, mqlCmd, new String[]{username, preference})) {
                    contextCmd = mql.getResult().trim();

                    if (!contextCmd.isEmpty()) {
                        contextCmd = "ctx::" + contextCmd;
                    } else {
                        // An empty preference leaves an empty string, not null, so the role check
                        // below still runs and resets the role with an empty value.
                        contextCmd = "";
                        _logger.warn("No preferred security context defined for person {}", context.getUser());
                    }

                } else {
                    _logger.error("Error while retrieving preferred security context: {}", mql.getError());
                    Response.ResponseBuilder builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
                    throw new WebApplicationException(builder.build());
                }
            } else {
                // Adds the "ctx::" prefix unless the client already sent it. For example, "A.B.C"
                // becomes "ctx::A.B.C".
                contextCmd = securityContext.startsWith("ctx::") ? securityContext : "ctx::" + securityContext;
            }

            // Reset security context if required
            if (null != contextCmd) {
                String rolePrefix = context.getRole();
                // The role is reset only when it differs, which avoids a needless role switch on
                // every call.
                if (Resources.isNull(rolePrefix) || !contextCmd.equals(rolePrefix)) {
                    try {
                        context.resetRole(contextCmd);
                    } catch (MatrixException e) {
                        Response.ResponseBuilder builder = Response.status(Response.Status.UNAUTHORIZED);
                        throw new WebApplicationException(builder.entity(e.getMessage()).build());
                    }
                }
            }
        }

                //logging mapped diagnostic context
        MDC.put("frameContextId", context.getSession().getSessionId());
        MDC.put("userName", context.getUser());
        MDC.put("tenant", context.getTenant());
        // Monitoring
        Constants.I3DXMONITORINGLOGGER.debug("UPDATE");

        return context;
    }

}
