/*
 * Serves GET /platforms, returning the platform list from PlatformsServicesImpl filtered by an
 * optional query string. Callers must pass the same support-access check used elsewhere in this
 * package, and the work runs in the caller's own authenticated context rather than as the database
 * admin.
 */
package com.lanvebex.i3dx.rest.supportservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.i3dx.supportservices.support.IPlatformsServices;
import com.lanvebex.i3dx.supportservices.support.PlatformsServicesImpl;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/platforms")
public class PlatformsController extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(PlatformsController.class);

    @GET
    @Produces(value = jakarta.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response getPlatforms(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("query") String query) throws MatrixException {

        // Raw list that the service result replaces; the entity is only sent on the success path.
        ArrayList platforms = new ArrayList();

        // Try-with-resources closes the caller's context on every exit, including the early 401
        // return and any exception.
        try (matrix.db.Context ctx = this.getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));

            String UserName = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", UserName);
            // The check runs through the caller's own session, using the id from the CAS user
            // infos.
            boolean correctAuth = AccessControls.hasAuthorizationSupportAccess(matrix, UserName);

            if (!correctAuth) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
            }

            // Read-only transaction around the lookup, aborted afterwards since nothing is
            // written.
            matrix.beginTransactionReadOnly();

            // query is "" when the parameter is absent, because of @DefaultValue, and is passed to
            // the service as is.
            platforms = ((IPlatformsServices) (new PlatformsServicesImpl())).getPlatforms(matrix, query);

            matrix.abort();

            // The list is handed to JAX-RS as the entity, so its JSON form comes from the
            // registered message body writer.
            return Response.status(Response.Status.OK).entity(platforms).cacheControl(RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.error("Exception in GET /platforms: {}", e);
            // The body is the exception's message text, not a JSON document.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
        }

    }
}
