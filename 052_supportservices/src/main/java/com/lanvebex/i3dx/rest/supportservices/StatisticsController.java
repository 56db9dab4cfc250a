/*
 * Serves GET /statistics, returning a Stats object computed by StatisticsServicesImpl for callers
 * who pass the support-access check. The flow matches the platforms endpoint: the caller's
 * authenticated context is opened, access is checked, the statistics are read in a read-only
 * transaction that is then aborted, and the context is closed by try-with-resources.
 */
package com.lanvebex.i3dx.rest.supportservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.i3dx.supportservices.support.IStatisticsServices;
import com.lanvebex.i3dx.supportservices.support.StatisticsServicesImpl;
import com.lanvebex.i3dx.supportservices.support.dto.Stats;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/statistics")
public class StatisticsController extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(StatisticsController.class);

    @GET
    @Produces(value = jakarta.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response getStatistics(@Context HttpServletRequest request) throws MatrixException {
        // The context is closed automatically on every exit, so no finally block is needed here.
        try (matrix.db.Context ctx = this.getAuthenticatedContext(request, false)) {
            logger.debug("TRY");

            Matrix matrix = new Matrix(ctx);
            // Logs the request dump at info level before the access check, so rejected calls are
            // recorded too.
            logger.info(RestUtil.dump(request, matrix));

            String UserName = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", UserName);
            // Only callers with support access continue; others get 401 with a plain-text message.
            boolean correctAuth = AccessControls.hasAuthorizationSupportAccess(matrix, UserName);

            if (!correctAuth) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
            }

            // The transaction is opened only after the access check, so a rejected call never
            // starts one.
            matrix.beginTransactionReadOnly();

            // The service computes the statistics through the transaction-bound matrix, and the
            // transaction is ended right after.
            Stats stats = ((IStatisticsServices) (new StatisticsServicesImpl())).getStatistics(matrix);
            matrix.abort();

            // The Stats object goes to JAX-RS, which produces the JSON body through its message
            // body writer.
            return Response.status(Response.Status.OK).entity(stats).cacheControl(RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.error("Exception in GET /statistics: {}", e);
            // Any failure, including in the access check, becomes a 500 whose body is the
            // exception's message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
        }

    }
}
