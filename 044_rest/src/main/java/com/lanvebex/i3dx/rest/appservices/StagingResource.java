package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.staging.StagingServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resources for the staging of a platform, i.e. its tokens and the
 * synchronization of roles.
 * 
 *
 */
@Path("/api/v1/staging")
public class StagingResource extends RestService {
    private final static Logger logger = LoggerFactory.getLogger(StagingResource.class);

    /**
     * Rest service to get tokens associated to a platform.
     * 
     * @param request,  the incoming HTTP request
     * @param platform, the platform name
     * @return an HTTP Response containing the tokens of the platform.
     *         <ul>
     *         <li>Http Code 200 : the tokens of the platform</li>
     *         <li>Http Code 400 : the platform is missing</li>
     *         <li>Http Code 403 : forbidden</li>
     *         <li>Http Code 500 : an error occurred</li>
     *         </ul>
     */
    @SuppressWarnings("deprecation")
    @GET
    @Path("/{platform}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getToken(@Context HttpServletRequest request, @DefaultValue("") @PathParam("platform") String platform) {
        // The context is closed by try-with-resources on every exit, including the early 400
        // return below.
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));
            // The platform is checked only after authentication, so an unauthenticated caller is
            // refused before being told a parameter is missing.
            if (platform.isEmpty()) {
                logger.error("platform attribute is required");
                return RestResponse.badRequest("platform attribute is required");
            }

            // Dates in the token list are formatted with the caller's locale and the UTC offset
            // taken from the request.
            PCSResponse response = StagingServices.getTokens(matrix, platform, new DateFormatter(request.getLocale(), RestUtil.getUTCOffset(request)));
            // Caching is turned off and the content type is forced to plain JSON, the only type
            // this method produces.
            return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache()).header("Content-Type", MediaType.APPLICATION_JSON).build();
        } catch (RestException re) {
            logger.error("Exception in GET /{platform}", re);
            // A RestException carries its own category; BadRequest and Forbidden map to 400 and
            // 403, and any other category becomes a 500.
            if (re.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return RestResponse.badRequest(re.getMessage());
            } else if (re.getErrorRest().equals(RestException.errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(re.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception in GET /{platform}", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Rest service to synchronize the roles of a user on a platform.
     * 
     * @param request,  the incoming HTTP request
     * @param user,     the user to synchronize
     * @param platform, the platform name
     * @return an HTTP Response to notify the user about the success of the
     *         operation if it succeeded
     *         <ul>
     *         <li>Http Code 200 : the operation was completed successfully</li>
     *         <li>Http Code 400 : if user or platform are missing :<br>
     *         <tt>user and platform attributes are required</tt></li>
     *         <li>Http Code 403 : forbidden</li>
     *         <li>Http Code 500 : an error occurred</li>
     *         </ul>
     */
    @POST
    @Path("/sync")
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response synchronize(@Context HttpServletRequest request, @DefaultValue("") @FormParam("user") String user,
            @DefaultValue("") @FormParam("platform") String platform) {
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));

            // The CSRF header is checked only when protection is turned on for this environment; a
            // missing or wrong token throws SecurityError, caught below as 403.
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                String csrfToken = request.getHeader("X-DS-CSRFTOKEN");
                SecurityCSRF.checkTokenCSRF(request, csrfToken);
            }

            // Empty is the only missing value, because @DefaultValue("") turns absent form fields
            // into empty strings, never null.
            if (user.isEmpty() || platform.isEmpty()) {
                logger.error("user and platform attributes are required");
                return RestResponse.badRequest("user and platform attributes are required");
            }

            PCSResponse response = StagingServices.synchronizeRoles(matrix, user, platform, request.getLocale());
            return RestResponse.success(response.getResponse(), request, response.getPcs()).build();
        } catch (SecurityError se) {
            logger.error("Exception in POST /staging/sync", se);
            return RestResponse.error(Response.Status.FORBIDDEN.getStatusCode(), se.getMessage(), "Access forbidden");
        } catch (RestException re) {
            logger.error("Exception in POST /staging/sync", re);
            if (re.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return RestResponse.badRequest(re.getMessage());
            } else if (re.getErrorRest().equals(RestException.errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(re.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception in POST /staging/sync", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

}
