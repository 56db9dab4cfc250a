package com.lanvebex.i3dx.rest.appservices.api.v1;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the REST API part: <b>/api/v1/platform</b>
 * <p>
 * All methods defined in this class will have a route <b>/api/v1/platform/[...]</b>. <br>
 * <br>
 * <p>
 * <b>/api/v1/platform/invite/admin </b>POST
 * <p>
 * <b>Consumes:</b>: application/x-www-form-urlencoded
 * <p>
 *
 */

@Path("/api/v1/platform")
public class APIPlatform extends RestService {

    private final static Logger logger = LoggerFactory.getLogger(APIPlatform.class);

    @POST
    @Path("/invite/guest")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    public Response createGuestOnTenant(@Context HttpServletRequest request, @DefaultValue("") @FormParam("platform") String platform, @DefaultValue("") @HeaderParam("X-3DCompass") String sb) throws MatrixException, IOException {
        // The X-3DCompass header must equal the server-side hash of the platform form value alone;
        // an empty platform or header is rejected before any hashing is attempted.
        try{
            // -- check arguments
            if (platform.isEmpty() || sb.isEmpty() || (! HashUtil.synchroSecurity(platform).equals(sb))) {
                return RestResponse.badRequest("Bad Input");
            }
        }catch (Exception ex){
            // -- error, there is an error when we try to decode security header
            logger.error("Error trying to decode security header", ex);
            // Any exception while computing or comparing the hash yields 403 rather than 400, so
            // an unverifiable header is reported differently from a mismatched one.
            return RestResponse.forbidden();
        }
        final Matrix matrix = new Matrix();

        // -- authenticate matrix

        try {
            logger.debug("Authenticate as DB admin");
            // The guest synchronisation runs as DB admin, not as the caller, which is why the
            // header check above must pass first.
            matrix.authenticateAsDBAdmin();
        } catch (Exception ex) {
            // -- error, impossible to authenticate matrix
            logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", ex);
            return RestResponse.serverError("Impossible to authenticate as DB admin");
        }

        // This environment check needs an authenticated context, so it can only run after the DB
        // admin login succeeds.
        if(!EnvPropertyUtil.isCloud(matrix.getContext())){
            // -- the tenant is onPremise so this method cannot be executed by synchro push
            logger.error("Guest for OnPremise environment is not accessible");
            matrix.getContext().shutdown();
            return RestResponse.forbidden();
        }

        // synchroGuest reports its outcome as a code: 1, 2 and 3 map to distinct 400 messages, and
        // every other value, including 0 and unlisted codes, is reported as success.
        try {

            // -- call PlatformServices method synchroGuest
            final int result = PlatformServices.synchroGuest(matrix, platform, RestCASUtil.getUserInfos(request));
            logger.debug("Value of result : {}", result);

            // -- result of the synchro
            if (result == 1) {
                return RestResponse.badRequest("User is locked by another push request on platform");
            } else if(result == 2) {
                return RestResponse.badRequest("An error occurred while sending data to services");
            } else if(result == 3){
                return RestResponse.badRequest("Unable to fetch information from DSPassport");
            } else {
                return RestResponse.success("The user was correctly synchronize on services");
            }


        } catch ( Exception e ) {
            // The active transaction is aborted only on exception; on a normal return the context
            // is shut down in the finally block without an explicit abort.
            matrix.abortIfActive();
            logger.error("Error during the call of synchroGuest method : {}", e.getMessage());
            return RestResponse.serverError(e.getMessage());
        } finally {
            // -- the context is shutdown and the matrix is killed
            matrix.getContext().shutdown();
        }
    }
    /**
     * <p>
     * Access /api/v1/platform/invite/admin route with <b>POST</b> HTTP
     * <br>
     * Used to invite new company administrators on a platform
     * <p>
     * Consumes: application/x-www-form-urlencoded
     * <p>
     * Produces: application/ds-json, application/json or application/xml
     *
     * <p>
     * <span>
     *
     * - ' @FormParam("platform") {@link String})':  The ID of the platform. <br><br>
     * - ' @FormParam("emails") {@link String}':  Email addresses of the invited users.<br><br>
     * - ' @FormParam("language") {@link String}': (optional) Language to use for the message sent to the invited users. <br><br>
     * - ' @FormParam("text") {@link String}': (optional) free text message sent to invited users. <br><br>
     * - ' @FormParam("company") {@link String}': Organization (also known as "company" or "customer") of the invited users. <br><br>
     * - ' @FormParam("manager") {@link String}': Manager passed on to the invitation. <br><br>
     * - ' @FormParam("location") {@link String}': (optional) Location passed on to the invitation. <br><br>
     * - ' @DefaultValue("") @HeaderParam("X-3DCompass") {@link String}': Security token generated by the caller from the platform and emails; it must match the one computed by the server for the API to continue.
     * </span>
     * <p>
     * <span><b>Possible Status Codes:</b></span><br> {@code 200 OK: }The users were invited successfully.<br> {@code 400 BAD REQUEST:
     * } Missing arguments, invalid security token or invitation error <br> {@code 403 FORBIDDEN: } Security token in the X-3DCompass header could not be checked. <br> {@code 500 SERVER ERROR: } An unexpected error occurred on the server.
     */
    @POST
    @Path("/invite/admin")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response inviteNewAdmins(@Context HttpServletRequest request, @DefaultValue("") @FormParam("platform") String platform,
                                    @DefaultValue("") @FormParam("emails") String emails, @DefaultValue("") @FormParam("language") String language,
                                    @DefaultValue("") @FormParam("text") String text, @DefaultValue("") @FormParam("company") String company,
                                    @DefaultValue("") @FormParam("manager") String manager, @FormParam("location") String location, @DefaultValue("") @HeaderParam("X-3DCompass") String sb) {
        // PCS records elapsed time per step; each lap name marks the end of the step it follows,
        // and the timings are logged only once the invitation succeeds.
        final PCS pcs = new PCS("invite-new-admins");

        final Matrix matrix = new Matrix();

        // The audit log is created before authentication so that every failure branch below can
        // save a failed INVITE_USER event.
        final AuditLog log = new AuditLog(request, platform);
        try{
            // Authenticate as DB admin

            logger.debug("Authenticate as DB admin");
            // If DB admin authentication fails, the exception reaches the generic handler and is
            // returned as a 500 with a failed audit entry.
            matrix.authenticateAsDBAdmin();
            pcs.lap("authenticate");
            logger.info(RestUtil.dump(request, matrix));
            log.addInput("platform", platform);
            log.addInput("emails", emails);
            log.addInput("language", language);
            log.addInput("text", text);
            log.addInput("company", company);
            // location is the only optional parameter without a default, so it may arrive as null
            // and is recorded as the text "null".
            log.addInput("location", location == null ? "null" : location);
            log.setContext(matrix.getContext());

            // Required arguments are checked before the security hash, because the hash input is
            // the concatenation of platform and emails.
            if ( platform.isEmpty() || emails.isEmpty() ) {
                log.saveLog(AuditEventType.INVITE_USER, false);
                logger.error("arguments platform and emails are required");
                return RestResponse.badRequest("arguments platform and emails are required");
            }
            pcs.lap("check-input");
            try {
                // The expected token is computed over platform followed directly by emails with no
                // separator, for example "P1" and "a@x" hash as "P1a@x".
                final String compass = HashUtil.synchroSecurity(platform + emails);
                // -- check arguments
                if (sb.isEmpty() || (! compass.equals(sb))) {
                    // Unlike the missing-argument branch, a token mismatch or hashing error
                    // returns without saving an audit entry.
                    logger.error("Error when trying to decode security header");
                    return RestResponse.badRequest("Bad Input");
                }
            }catch (Exception ex){
                // -- error, there is an error when we try to decode security header
                logger.error("Error when trying to decode security header", ex);
                return RestResponse.forbidden();
            }
            pcs.lap("synchro-security");
            // An explicit language overrides the request locale for the invitation message; the
            // request locale is still passed separately.
            final Locale loc = ( language.isEmpty() ) ? request.getLocale() : new Locale(language);
            // invite company administrators
            final PCSResponse response = PlatformServices.inviteUsers(matrix, platform, emails, "[{\"id\":\"" + platform + ":"
                    + ProductUtil.firstPlatformLicense() + "\"}]", 0, request.getLocale(), loc, text, "1", "0", company, location, log,"",false, manager);
            log.saveLog(AuditEventType.INVITE_USER, true);
            pcs.lap("invite").log();

            return RestResponse.success(response.getResponse(), request, response.getPcs()).build();
        } catch (RestException re) {
            logger.error("Exception in POST /api/v1/platform/invite/admin", re);
            log.saveLog(AuditEventType.INVITE_USER, false);
            if (re.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                String message = re.getMessage();
                // For bad requests, the text up to the first colon and the two characters after it
                // are dropped, so "Code: reason" becomes "reason"; messages without a colon are
                // returned unchanged.
                if(message.indexOf(":") != -1) {
                    message = message.substring(message.indexOf(":")+2);
                }
                return RestResponse.badRequest(message);
            } else if (re.getErrorRest().equals(RestException.errorRest.Forbidden)){
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(re.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception in POST /api/v1/platform/invite/admin", e);
            log.saveLog(AuditEventType.INVITE_USER, false);
            return RestResponse.serverError(e.getMessage());
        } finally {
            // -- the context is shutdown
            try {
                if (matrix.getContext() != null) {
                    matrix.getContext().shutdown();
                }
            } catch (Exception e) {
                logger.error("Unable to shutdown context", e);
            }
        }
    }

    @GET
    @Path("/{platformId}/agreement")
    @Produces({ "application/ds-json", "application/json"})
    public Response  getAgreement(@Context HttpServletRequest request, @DefaultValue("") @PathParam("platformId") String platform) {
        try {
            // The context opened for the caller is closed by try-with-resources on every path,
            // including the early bad-request return.
            try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
                final Matrix m1 = new Matrix(context);
                if (logger.isInfoEnabled()) {
                    logger.info(RestUtil.dump(request, m1));
                }
                // The platform ID is checked only after authentication, so an unauthenticated call
                // fails there before reaching this 400.
                if (platform.isEmpty()) {
                    logger.error("platform attribute is required");
                    return RestResponse.badRequest("platformId attribute is required");
                }
                return Response.ok(PlatformServices.getAgreement(m1, platform)).build();
            }

        } catch (RestException re) {
            logger.error("Exception in GET api/v1/platform/agreement/{platformId}", re);
            if (re.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return RestResponse.badRequest(re.getMessage());
            } else if (re.getErrorRest().equals(RestException.errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(re.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception in GET api/v1/platform/agreement/{platformId}", e);
            return RestResponse.serverError(e.getMessage());
        }

    }

    @PUT
    @Path("/{platformId}/agreement")
    @Consumes("application/json")
    @Produces("application/json")
    public Response setAgreement(Map<String, Object> body,
                                 @Context HttpServletRequest request,@DefaultValue("") @PathParam("platformId") String platform) {
        // A body without the "fp" key is refused with 403 before any authentication or platform
        // check.
        if (body.containsKey("fp")) {
            // The cast assumes "fp" holds a string; any other JSON type throws ClassCastException,
            // which is outside the try block and is not turned into one of the responses below.
            final String fp = (String) body.get("fp");
            try {
                try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
                    final Matrix m1 = new Matrix(context);
                    if (logger.isInfoEnabled()) {
                        logger.info(RestUtil.dump(request, m1));
                    }
                    if (platform.isEmpty()) {
                        logger.error("platform attribute is required");
                        return RestResponse.badRequest("platformId attribute is required");
                    }

                    // The setAgreement result is returned as a bare boolean body; a false status
                    // still produces 200.
                    final boolean status = PlatformServices.setAgreement(m1, platform, fp,request,RestCASUtil.getUserInfos(request));
                    return Response.ok(status).build();
                }
            } catch (RestException re) {
                logger.error("Exception in PUT api/v1/platform/{platformId}/agreement", re);
                if (re.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                    return RestResponse.badRequest(re.getMessage());
                } else if (re.getErrorRest().equals(RestException.errorRest.Forbidden)) {
                    return RestResponse.forbidden();
                } else {
                    return RestResponse.serverError(re.getMessage());
                }
            } catch (Exception e) {
                logger.error("Exception in PUT api/v1/platform/{platformId}/agreement/", e);
                return RestResponse.serverError(e.getMessage());
            }
        }else
            return RestResponse.forbidden();

    }
}
