package com.lanvebex.i3dx.rest.service;

import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.lrr.LRRRestService;
import com.calnera.fcs.common.Resources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class TagRestService extends LRRRestService {

  private static final XLogger _logger = XLoggerFactory.getXLogger(TagRestService.class);
  private static final String SC_ARG = "SecurityContext";
  private static final String PREFERRED = "preferred";

  /**
   * Switches the context role to the security context named by the request parameter, falling back
   * to the header. Returns quietly when neither is given.
   */
  protected void applySecurityContext(final HttpServletRequest req, final Context ctx)
      throws UnsupportedEncodingException {

    String scName = req.getParameter(SC_ARG);
    if (Resources.isNull(scName)) {
      scName = req.getHeader(SC_ARG);
      if (scName != null) {
        // The header value is URL-encoded
        scName = URLDecoder.decode(scName, "UTF-8");
      }
    }

    if (Resources.isNull(scName)) {
      return; // No need to apply a specific security context name with
              // the request
    }

    String scPhysical = null;

    // The special value 'preferred' allows applying its own
    // preferred security context (provided that a default security
    // context has been set in the user preferences).
    // In that case, this value has to be replaced by the prefix ctx::
    // followed by
    // the name of the default security context defined by the user
    // (if it's not already done).
    if (scName.equals(PREFERRED)) {
      MQLCommand mqlCmd = new MQLCommand();
      try {
        if (mqlCmd.executeCommand(ctx, "print person $1 select $2 dump",
            new String[] { ctx.getUser(),
                "property[preference_VPLMIntegVPLMContext].value" })) {
          // An empty result means the user set no preference; scPhysical then stays empty and the
          // role is reset to it below.
          scName = mqlCmd.getResult().trim();
          if (!scName.isEmpty()) {
            scPhysical = "ctx::" + scName;
          } else {
            scPhysical = ""; // No default security context is
                             // associated to the
                             // user
                             // => reset the security context
                             // No error is thrown because it's the
                             // expected result
                             // when the user hasn't set any
                             // preferred security context
            _logger.warn("No preferred security context defined for person {}", ctx.getUser());
          }
        } else {
          _logger.error("Error while retrieving preferred security context: {}", mqlCmd.getError());
          // If throwException returns instead of throwing, scPhysical is still null and the equals
          // call below would fail.
          throwException(Response.Status.UNAUTHORIZED, "INF103", "Incorrect Security Context", req);
        }
      } catch (MatrixException e) {
        throw new JsonWebApplicationException(Response.Status.UNAUTHORIZED, "INF999", e.getMessage());
      }
    } else {
      // Adds the ctx:: prefix only when it is missing, so both "X" and "ctx::X" map to "ctx::X".
      scPhysical = scName.startsWith("ctx::") ? scName : "ctx::" + scName;
    }

    String oldRole = ctx.getRole();

    // Skips resetRole when the role already matches, avoiding needless work on every request.
    if (!Resources.isNull(oldRole) && scPhysical.equals(oldRole)) {
      return; // Same security context (role) than the one in the
              // context => no need to refresh it
    }

    try {
      ctx.resetRole(scPhysical);
      _logger.debug("The Role (security context) reseted : old Role = {}, the new Role = {}", oldRole, scPhysical);
    } catch (MatrixException e) {
      _logger.catching(e);
      throwException(Response.Status.UNAUTHORIZED, "INF101",
          "Impossible to apply given security context: " + e.getMessage(), req, e);
    }
  }
}
