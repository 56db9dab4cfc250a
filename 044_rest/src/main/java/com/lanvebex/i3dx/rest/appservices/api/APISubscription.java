/*
 * Returns the user license map of one online instance on GET /api/users/subscription. It opens an
 * authenticated context and a read-only transaction, then validates the onlineInstance parameter
 * and checks that a matching environment exists. Finally it converts the map from
 * SubscriptionServices into JSON. The context is shut down in finally, whatever the outcome.
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.subscription.SubscriptionServices;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/users/subscription")
public class APISubscription extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(APISubscription.class);

    @GET
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response getSubscription(@Context HttpServletRequest request,
                                @QueryParam("onlineInstance") String onlineInstance
    ) throws IOException, URISyntaxException, MQLException, MatrixException
    {
        final PCS pcs = new PCS("api-subscription");
        logger.debug("subsciption for {}", onlineInstance);
        final matrix.db.Context ctx = getAuthenticatedContext(request, false);
        JsonObject myResponse = null;
        Matrix mx = null;
        try {
            mx = new Matrix(ctx);
            pcs.lap("authenticate");
            mx.beginTransactionReadOnly();
            pcs.lap("transaction");

            // Validation runs after the transaction has started; a null or empty parameter answers
            // 400, and the finally block still shuts the context down.
            if (onlineInstance == null || onlineInstance.isEmpty()) {
                return RestResponse.badRequest("arguments OID is required");
            }

            final ComputingEnvironment computingEnvironment = new ComputingEnvironment(onlineInstance);
            // An identifier with no matching environment also answers 400 rather than 404.
            if (!mx.exists(computingEnvironment)) {
                return RestResponse.badRequest("The OID is not valid");
            }
            // The service map is placed into a new HashMap before it is serialized.
            myResponse = SubscriptionServices.userLicenseMapToJson(new HashMap<>(SubscriptionServices.getUserLicenseMap(onlineInstance, mx)));

            pcs.lap("reponse-subscription");
            // Successful responses are sent with no-cache headers.
            return Response.ok(myResponse.toString()).cacheControl(RestUtil.noCache()).build();
        } catch (MatrixException e) {
            final JsonObjectBuilder response = Json.createObjectBuilder();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.add("error", "Server error: " + e.getMessage()).build().toString())
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
        }
        finally {
            ctx.shutdown();
        }
    }
}
