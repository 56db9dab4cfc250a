/*
 * Exposes support-only REST endpoints under /status/v1 that report user and ticket
 * synchronization, list tickets in ko status, launch a broadcast, return the startup history and
 * show WU roles on a platform tenant. Every endpoint follows the same order: open a fresh Matrix
 * session as DB admin, read the caller's id from the request's CAS user info, check support access
 * for that id, run one support service inside a transaction, end the transaction with abort, then
 * wrap the JSON result in a no-cache Response. Nothing is shared between requests except the
 * static logger, and each finally block shuts down the session's context.
 */
package com.lanvebex.i3dx.rest.supportservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.i3dx.supportservices.support.StatusStartup;
import com.lanvebex.i3dx.supportservices.support.SupportBroadcast;
import com.lanvebex.i3dx.supportservices.support.SynchroServices;
import com.lanvebex.i3dx.supportservices.support.SynchroTicket;
import com.lanvebex.i3dx.supportservices.support.WuRolesOnTenant;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /status/v1 Services
 * 
 */

@Path("/status/v1")
public class Status extends RestService {
    
    // static members
    private static final Logger logger = LoggerFactory.getLogger(Status.class);

    /**
     * This method is use to call the method which return the state of users
     * synchronization
     * 
     * @param request     : current HttpServletRequest
     * @param wafederator : name of wa to synchronize
     * @param projectId   : id of the specific user to synchronize
     * @return the status of synchronization
     */
    @GET
    @Path("/synchroUsers")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response synchroUsers(@Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("platform") String wafederator,
            @DefaultValue("") @QueryParam("user") String projectId) throws MatrixException {
        Status rest = null;

        // Each request builds its own Matrix, so sessions are never shared between calls; the
        // finally block shuts its context down on every return path, including the early 500 and
        // 401 returns.
        Matrix matrix = new Matrix();
        try {
            try {
                // authenticate
                logger.debug("Authenticate as DB admin");
                // A failed admin login returns 500 before the caller is identified or checked, and
                // the finally block still runs.
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(500).entity("Impossible to authenticate as DB admin")
                        .cacheControl(RestUtil.noCache()).build();
            }
            // The caller's id comes from the CAS attributes on the request, while the session
            // itself stays authenticated as DB admin; that id is the only thing used to decide
            // access.
            String name = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", name);
            // When access is refused, no transaction is opened and the method falls through to the
            // 401 at the end of the try block.
            boolean ishasAuthorization = AccessControls.hasAuthorizationSupportAccess(matrix, name);
            if (ishasAuthorization) {
                matrix.beginTransactionReadOnly();
                // service which return the state of synchro
                SynchroServices status = new SynchroServices();
                // Both query parameters default to an empty string when absent, so the service
                // always receives non-null values and must treat "" as "not given".
                JsonObjectBuilder jsonBuilder = status.SynchroUsers(matrix, wafederator, projectId);
                JsonObject jsonObject = jsonBuilder.build();
                // The transaction is ended as soon as the JSON has been built; the response is
                // made from the built object alone, so nothing after this line touches the
                // database.
                matrix.abort();
                // read the result code
                String code = jsonObject.get("code").toString();
                // initialize the response
                if (code.equals("1")) {
                    // The code is compared through toString(), so a JSON number 1 gives 400 and a
                    // number 0 gives 200, while a JSON string "1" prints with its quotes and falls
                    // through to 500; a missing "code" key makes get() return null, which throws
                    // and ends in the generic 500 from the catch.
                    return Response.status(400).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
                } else if (code.equals("0")) {
                    return Response.status(200).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
                }
                // Any other code value still sends the service's JSON body, but with status 500.
                return Response.status(500).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(401).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.debug("Error during the call of method which check the state of user synchronization : {}", e);
            // abortIfActive is used here because the exception may come before
            // beginTransactionReadOnly or after abort, when there is no open transaction to end.
            matrix.abortIfActive();
            return Response.status(500)
                    .entity("The call of service which check the state of user synchronization failed")
                    .cacheControl(RestUtil.noCache()).build();
        } finally {
            // Runs after every return above, so the context is shut down whether the call
            // succeeded, was refused or failed.
            matrix.getContext().shutdown();
        }
    }


    /**
     * This method allow to call the method which return the state of ticket
     * synchronization
     * 
     * @param request   : current HttpServletRequest
     * @param ottOrUser : ott or name of platform
     * @return the status of synchro
     * @throws MatrixException
     */
    @GET
    @Path("/serviceTicket")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response synchroTicket(@Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("ottOrPlatform") String ottOrUser) throws MatrixException {

        Status rest = null;
        Matrix matrix = new Matrix();
        try {
            try {
                // authenticate
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(500).entity("Impossible to authenticate as DB admin")
                        .cacheControl(RestUtil.noCache()).build();
            }

            String name = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", name);
            boolean ishasAuthorization = AccessControls.hasAuthorizationSupportAccess(matrix, name);
            if (ishasAuthorization) {
                matrix.beginTransactionReadOnly();
                // service which return the state of synchronization
                SynchroTicket status = new SynchroTicket();
                // The single query parameter is named ottOrPlatform and is passed unchanged; the
                // service itself decides whether it is a ticket or a platform name, and an absent
                // parameter arrives as "".
                JsonObjectBuilder jsonBuilder = status.SynchronizationTicket(matrix, ottOrUser);
                JsonObject jsonObject = jsonBuilder.build();
                matrix.abort();
                // read the result code
                String code = jsonObject.get("code").toString();
                // initialize the response
                if (code.equals("1")) {
                    // Same mapping as for user synchronization: numeric code 1 gives 400, 0 gives
                    // 200, and anything else gives 500 with the service's JSON.
                    return Response.status(400).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
                } else if (code.equals("0")) {
                    return Response.status(200).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
                }
                return Response.status(500).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(401).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.debug("Error during the call to webservice which return state of ticket synchronization : {}", e);
            // Ends any transaction still open when the failure happened, before the 500 is built.
            matrix.abortIfActive();
            return Response.status(500).entity("The call of service which check the state of ticket failed")
                    .cacheControl(RestUtil.noCache()).build();
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * This method allow to call the service which return all tickets in ko status
     * 
     * @param request : current HttpServtletRequest
     * @return the status
     * @throws MatrixException
     */
    @GET
    @Path("/allTicketKo")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response allTicketKo(@Context HttpServletRequest request) throws MatrixException {

        Matrix matrix = new Matrix();
        try {
            try {
                // authenticate
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(500).entity("Impossible to authenticate as DB admin")
                        .cacheControl(RestUtil.noCache()).build();
            }

            String name = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", name);
            boolean ishasAuthorization = AccessControls.hasAuthorizationSupportAccess(matrix, name);
            if (ishasAuthorization) {
                matrix.beginTransactionReadOnly();
                // service which return all ko tickets
                SynchroTicket status = new SynchroTicket();
                // Takes no filter from the request; the list returned depends only on what the
                // service reads through the session.
                JsonObjectBuilder jsonBuilder = status.RecoverAllTicketKo(matrix);
                JsonObject jsonObject = jsonBuilder.build();
                matrix.abort();

                // No result code is read here, so any successful call returns 200; the JsonObject
                // itself is passed as the entity, leaving its serialization to the JAX-RS JSON
                // provider rather than calling toString() as the other endpoints do.
                return Response.status(200).entity(jsonObject).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(401).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.debug("Error during the call to webservice which recover all ko ticket : {}", e);
            matrix.abortIfActive();
            return Response.status(500).entity("The call of service which recover all ko ticket failed")
                    .cacheControl(RestUtil.noCache()).build();
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * This method allow to call broadcast method
     * 
     * @param request : current HttpServtletRequest
     * @return the status of the broadcast
     * @throws MatrixException
     */
    @POST
    @Path("/broadcast")
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
    public Response broadcast(@Context HttpServletRequest request,
            @DefaultValue("") @FormParam("platform") String wafederator,
            @DefaultValue("") @FormParam("user") String projectId) throws MatrixException {

        Status rest = null;
        // Both form values are logged before authentication, so they appear in debug logs even for
        // callers who are later refused.
        logger.debug("user : {}", projectId);
        logger.debug("platform : {}", wafederator);

        Matrix matrix = new Matrix();
        try {
            try {
                // authenticate
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(500).entity("Impossible to authenticate as DB admin")
                        .cacheControl(RestUtil.noCache()).build();
            }

            String name = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", name);
            boolean ishasAuthorization = AccessControls.hasAuthorizationSupportAccess(matrix, name);
            if (ishasAuthorization) {
                // This endpoint opens a read-write transaction, unlike the others, because the
                // broadcast service is given the session to act on; the transaction is still ended
                // with abort once the JSON is built.
                matrix.beginTransactionReadWrite();
                // service which launch the broadcast
                SupportBroadcast status = new SupportBroadcast();
                // Parameters come from the POST form body rather than the query string, and
                // default to "" when absent.
                JsonObjectBuilder jsonBuilder = status.LaunchBroadcast(matrix, wafederator, projectId);
                JsonObject jsonObject = jsonBuilder.build();
                matrix.abort();
                // read the result code
                String code = jsonObject.get("code").toString();
                // initialize the response
                if (code.equals("1")) {
                    // Numeric code 1 gives 400, 0 gives 200, and any other value gives 500, as in
                    // the GET endpoints above.
                    return Response.status(400).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
                } else if (code.equals("0")) {
                    return Response.status(200).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
                }
                return Response.status(500).entity(jsonObject.toString()).cacheControl(RestUtil.noCache()).build();
            }
            // Reached only when the support access check fails; no transaction has been opened on
            // this path.
            return Response.status(401).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.debug("Error during the call to webservice which launch the broadcast  : {}", e);
            return Response.status(500).entity("The call of service which launch the broadcast failed")
                    .cacheControl(RestUtil.noCache()).build();
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * Returns the startup history to support users; apart from the request it reads no input, and
     * it has the same authentication and access steps as the other endpoints.
     */
    @GET
    @Path("/statusStartup")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response statusStartup(@Context HttpServletRequest request) throws MatrixException {

        Matrix matrix = new Matrix();
        try {
            try {
                // authenticate
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(500).entity("Impossible to authenticate as DB admin")
                        .cacheControl(RestUtil.noCache()).build();
            }

            String name = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", name);

            boolean ishasAuthorization = AccessControls.hasAuthorizationSupportAccess(matrix, name);
            if (ishasAuthorization) {
                matrix.beginTransactionReadOnly();
                // service which return the startup history
                StatusStartup status = new StatusStartup();
                // The transaction is ended before the history is built, because StartupHistory is
                // called without the session and so runs outside it.
                matrix.abort();
                JsonObjectBuilder jsonBuilder = status.StartupHistory();
                JsonObject jsonObject = jsonBuilder.build();
                // Any successful call returns 200 with the JsonObject passed directly as the
                // entity.
                return Response.status(200).entity(jsonObject).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(401).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.debug("Error during the call to webservice which launch the broadcast  : {}", e);
            // Ends any transaction still open if the failure happened between
            // beginTransactionReadOnly and abort.
            matrix.abortIfActive();
            return Response.status(500).entity("The call of service which check status startup failed")
                    .cacheControl(RestUtil.noCache()).build();
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * Returns the WU roles for the tenant of the platform given in the query, after the same admin
     * login and support access check as the other endpoints.
     */
    @GET
    @Path("/wuRolesOnWaTenant")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response displayWuRoles(@Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("platform") String wafederator) throws MatrixException {

        Matrix matrix = new Matrix();
        try {
            try {
                // authenticate
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(500).entity("Impossible to authenticate as DB admin")
                        .cacheControl(RestUtil.noCache()).build();
            }

            String name = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", name);
            boolean ishasAuthorization = AccessControls.hasAuthorizationSupportAccess(matrix, name);
            if (ishasAuthorization) {
                matrix.beginTransactionReadOnly();
                // service which return the wu roles ordered on the wa tenant
                WuRolesOnTenant status = new WuRolesOnTenant();
                // The platform query parameter is passed as is and defaults to "" when absent; the
                // service's method is named Test.
                JsonObjectBuilder jsonBuilder = status.Test(matrix, wafederator);
                JsonObject jsonObject = jsonBuilder.build();
                matrix.abort();
                // No result code is read here, so any call that does not throw returns 200 with
                // the JsonObject passed directly as the entity.
                return Response.status(200).entity(jsonObject).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(401).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.debug("Error during the call which display wu roles ordered on wa tenant  : {}", e);
            // Ends any transaction left open, then replies 500 with a fixed message; the exception
            // itself appears only in the debug log.
            matrix.abortIfActive();
            return Response.status(500).entity("The call of service which display wu roles ordered on wa tenant failed")
                    .cacheControl(RestUtil.noCache()).build();
        } finally {
            matrix.getContext().shutdown();
        }
    }
}
