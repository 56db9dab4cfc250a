/*
 * Groups monitoring probes under /probe; most of them authenticate a Matrix session as DB admin,
 * call one service, turn its result into a response and shut the context down in a finally block.
 * The synchro and user inconsistency probes return service text or JSON, choosing HTTP 200 or 500
 * from a code member in the service JSON. The DELETE probe also checks a CSRF token when the
 * environment enables it. The users/ifw probe counts users per tenant. The cache probe reads
 * Cache.pcs without any session and reduces each tenant's per-user times to one elapsed value
 * through getStats and the WARNING and CRITICAL thresholds.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.dto.UsersIFW;
import com.lanvebex.i3dx.appsservices.dto.UsersIFWPerTenant;
import com.lanvebex.i3dx.appsservices.probes.SynchroProbeServices;
import com.lanvebex.i3dx.appsservices.probes.UsersIFWServices;
import com.lanvebex.i3dx.appsservices.user.UsersMngtServices;
import com.lanvebex.i3dx.appsservices.util.JsonServices;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/probe")
public class ProbeResource extends RestService {

    /**
     * Bounds in the unit of the Cache.pcs values, which getStats logs as ms: 5000 through 14999
     * counts as a warning, 15000 or more as critical, anything lower as ok.
     */
    private static final int WARNING = 5000;
    private static final int CRITICAL = 15000;

    private static final Logger logger = LoggerFactory.getLogger(ProbeResource.class);

    /**
     * GET synchro failed users
     *
     * @return output plain text synchro infos
     * @throws MatrixException
     *             <p/>
     *             <p/>
     *             Method : GET<br>
     *             Type: {@link ProbeResource}<br>
     *             Return reports the failed users <br>
     */
    @GET
    @Path("/synchKO")
    @Produces(MediaType.TEXT_PLAIN)
    public Response synchroKO(@Context HttpServletRequest request) throws MatrixException {
        PCS pcs = new PCS("get-synch-ko");
        Matrix matrix = new Matrix();

        try {
            // Authentication is inside the try, so the finally shutdown runs even when it throws.
            matrix.authenticateAsDBAdmin();
            pcs.lap("authenticate");
            logger.info(RestUtil.dump(request, matrix));

            // No transaction is opened here; the service text is sent unchanged as the plain text
            // body.
            String result = SynchroProbeServices.getSynchroInfos(matrix);
            logger.debug("User ko : {}", result);
            return Response.ok(result).build();
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * GET users in inconsistencies with user of BO
     *
     * @return output String
     * @throws MatrixException
     *             <p/>
     *             <p/>
     *             Method : GET<br>
     *             Type: {@link ProbeResource}<br>
     *             Return users with inconsistencies <br>
     */
    @GET
    @Path("/usersInconsistencies")
    @Produces(MediaType.TEXT_PLAIN)
    public Response inconsistenciesUsers(@DefaultValue("false") @QueryParam("json") boolean getJSON,
            @DefaultValue("false") @QueryParam("refresh") boolean useCache ) throws MatrixException {

        // authentication
        Matrix matrix = new Matrix();

        // call the service
        try {
            // Authenticate as DB admin
            try {
                logger.debug("Authenticate as DB admin");
                // Returning from this inner catch still passes through the outer finally, which
                // shuts the context down.
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD", e);
                return Response.status(500).entity("Impossible to authenticate as DB admin ").cacheControl(RestUtil.noCache()).build();
            }

            // detectInconsistencies commits its update of the cache object
            matrix.beginTransactionReadWrite();
            // This method itself neither commits nor aborts; the refresh query value is handed to
            // the service as useCache.
            UsersMngtServices service = new UsersMngtServices();
            JsonObjectBuilder job = service.detectInconsistencies(matrix, getJSON, useCache);
            final JsonObject inconsistenciesJsonObject = job.build();

            // Three outcomes: without a code member the data string is the 200 body; code 0 sends
            // the whole JSON with 200; any other code sends only its message with 500.
            if (!inconsistenciesJsonObject.containsKey("code")) {
                // Inconsistencies list -> return as a string
                String inconsistencies = inconsistenciesJsonObject.getString("data");
                return Response.status(200).entity(inconsistencies).build();
            } else {
                // Code returned by the service
                String errorCode = inconsistenciesJsonObject.get("code").toString();
                logger.debug("code retuned by java service : {}", errorCode);
                if (errorCode.equals("0")) {
                    return Response.status(200).entity(inconsistenciesJsonObject.toString()).build();
                } else {
                    String message = inconsistenciesJsonObject.getString("message");
                    return Response.status(500).entity(message).build();
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing data or message member, which makes getString
            // throw, ends as this generic 500.
            logger.debug("Error during the call of method which check inconsistencies for users : {}", e);
            return Response.status(500).entity("Impossible to return users with inconsistencies.").build();
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * DELETE an inconsistencies BO user
     *
     * @return JsonObject
     * @throws MatrixException
     *             <p/>
     *             <p/>
     *             Method : DELETE<br>
     *             Type: {@link ProbeResource}<br>
     *             Return code 200 if it's OK, 403 if access is forbidden, else error 500 <br>
     */
    @DELETE
    @Path("/{BOusersInconsistencies}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBOinconsistenciesUsers(@Context HttpServletRequest request,
            @DefaultValue("") @PathParam("BOusersInconsistencies") String BOuserInconsistency) throws MatrixException {

        PCS pcs = new PCS("api-delete-bo-usersInconsistencies");

        // authentication
        Matrix matrix = new Matrix();

        pcs.lap("authenticate");

        // Authenticate as DB admin
        try {
            logger.debug("Authenticate as DB admin");
            // Here authentication sits outside the main try, so a failure returns 500 without
            // reaching the CSRF check or the service.
            matrix.authenticateAsDBAdmin();
        } catch (Exception e) {
            logger.error("Unable to authenticate as ENOVIA_CLOUD", e);
            return Response.status(500).entity("Impossible to authenticate as DB admin ").cacheControl(RestUtil.noCache()).build();
        }

        // call the service
        try {
            // CSRF protection
            if (EnvPropertyUtil.isCsrfProtectionActivated(matrix.getContext())) {
                String token = request.getHeader("X-DS-CSRFTOKEN");
                SecurityCSRF.checkTokenCSRF(request, token);
            }

            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");

            UsersMngtServices service = new UsersMngtServices();
            // The single path segment after /probe/ is what deleteBOUI receives.
            JsonObjectBuilder job = service.deleteBOUI(BOuserInconsistency, matrix);
            final JsonObject resultJsonObject = job.build();
            // The commit comes before the code check, so whatever deleteBOUI changed is kept even
            // when it reports a non-zero code and the reply is 500.
            matrix.commit();

            if (resultJsonObject.get("code").toString().equals("0")) {
                return Response.status(200).entity(resultJsonObject.toString()).cacheControl(RestUtil.noCache()).build();
            } else {
                return Response.status(500).entity(resultJsonObject.toString()).cacheControl(RestUtil.noCache()).build();
            }
        } catch (MatrixException e) {
            // A MatrixException from the transaction, the service or the commit gives a fixed 500
            // text.
            logger.debug("Error during the call of method which delete the BO Users Inconsistencies : {}", e);
            return Response.status(500).entity("The call of service which delete the BO Users Inconsistencies").cacheControl(RestUtil.noCache()).build();
        } catch (SecurityError err) {
            logger.error("Exception in DELETE /probe/" + BOuserInconsistency, err);
            return RestResponse.error(403, err.getMessage(), "Access forbidden");
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * GET usersInconsistencies
     *
     * @return output JsonObject
     * @throws MatrixException
     *             <p/>
     *             <p/>
     *             Method : GET<br>
     *             Type: {@link ProbeResource}<br>
     *             Return code 200 if it's OK else error 500 <br>
     */
    @GET
    @Path("/fetchBOUI")
    @Produces(MediaType.APPLICATION_JSON)
    public Response inconsistenciesUsers() throws MatrixException {

        PCS pcs = new PCS("api-fetch-bo-usersInconsistencies");

        // authentication
        Matrix matrix = new Matrix();

        pcs.lap("authenticate");

        // call the service
        try {
            // Authenticate as DB admin
            try {
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD", e);
                return Response.status(500).entity("Impossible to authenticate as DB admin ").cacheControl(RestUtil.noCache()).build();
            }

            // A read-only transaction is enough for fetching, and the abort right after the call
            // ends it because nothing is to be kept.
            matrix.beginTransactionReadOnly();
            pcs.lap("transaction");

            UsersMngtServices service = new UsersMngtServices();
            JsonObjectBuilder job = service.fetchBOUI(matrix);
            final JsonObject resultJsonObject = job.build();
            matrix.abort();

            // Same rule as above: only a JSON number 0 yields 200, and the full JSON is the body
            // in both cases.
            if (resultJsonObject.get("code").toString().equals("0")) {
                return Response.status(200).entity(resultJsonObject.toString()).build();
            } else {
                return Response.status(500).entity(resultJsonObject.toString()).build();
            }
        } catch (MatrixException e) {
            logger.debug("Error during the call of method which delete the BO Users Inconsistencies : {}", e);
            // abortIfActive ends the transaction only if one is still open, as the failure may
            // come before or after the abort call.
            matrix.abortIfActive();
            return Response.status(500).entity("The call of service which delete the BO Users Inconsistencies").cacheControl(RestUtil.noCache()).build();
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * GET users IFW
     *
     * @return output usersIFW
     * @throws MatrixException
     */
    @GET
    @Path("/users/ifw")
    @Produces(MediaType.APPLICATION_JSON)
    public Response usersIFW(@Context HttpServletRequest request) throws MatrixException {
        PCS pcs = new PCS("get-users-ifw");

        Matrix matrix = new Matrix();
        try {
            matrix.authenticateAsDBAdmin();
            pcs.lap("authenticate");
            logger.info(RestUtil.dump(request, matrix));
            // Counting runs in a read-only transaction that is aborted at once, so it is already
            // closed while the DTO is built.
            matrix.beginTransactionReadOnly();
            Map<String, Integer> countUsersIFWPerTenant = UsersIFWServices.getCountUsersIFWPerTenant(matrix);
            matrix.abort();

            UsersIFW usersIFW = new UsersIFW();
            // Each tenant becomes one UsersIFWPerTenant whose count is set as text, so a count of
            // 12 is stored as the string 12 beside its tenant key.
            for (Map.Entry<String, Integer> e : countUsersIFWPerTenant.entrySet()) {
                UsersIFWPerTenant tenant = new UsersIFWPerTenant();
                tenant.setCount(Integer.toString(e.getValue()));
                tenant.setTenant(e.getKey());
                usersIFW.getUsers().add(tenant);
            }
            return Response.ok(usersIFW).build();
        } catch (MatrixException | MQLException e) {
            logger.error("Exception in GET /users/ifw", e);
            // abortIfActive covers a failure before the abort call; the exception message is
            // returned through RestResponse.serverError.
            matrix.abortIfActive();
            return RestResponse.serverError(e.getMessage());
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * GET sessions time elapsed
     *
     * @return output JsonObject with the time elapsed per tenant
     */
    @GET
    @Path("/cache")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cacheStatus(@Context HttpServletRequest request) {

        logger.info(RestUtil.dump(request, "probe"));
        JsonObjectBuilder result = JsonServices.jsonFactory.createObjectBuilder();
        // Each Cache.pcs entry pairs a tenant key with a map of user keys to times; the reply
        // holds one member per tenant, for example {t1:{timeElapsed:7200}}.
        Cache.pcs.entrySet().stream().forEach((tenant) -> {
            result.add(tenant.getKey(), getStats(tenant.getValue(), tenant.getKey()));
        });
        return Response.ok(result.build()).build();
    }

    /**
     * Sorts each user's time into critical, warning or ok by the thresholds, then reports the
     * average of one bucket: critical when it holds at least max times, else warning by the same
     * test, else ok.
     */
    private JsonObjectBuilder getStats(Map<String, Long> time, String tenant) {
        JsonObjectBuilder jsonObjectBuilder = JsonServices.jsonFactory.createObjectBuilder();
        List<Long> critical = new ArrayList<Long>();
        List<Long> warning = new ArrayList<Long>();
        List<Long> ok = new ArrayList<Long>();

        double elapsed;
        time.entrySet().stream().forEach((user) -> {
            long t = user.getValue().longValue();
            logger.trace("user : {} time : {}", user.getKey(), t);
            if (t >= CRITICAL) {
                critical.add(t);
            } else if (t >= WARNING) {
                warning.add(t);
            } else {
                ok.add(t);
            }
        });

        // a level is reported once it holds at least 30% of the sessions, and never fewer than 30
        int max = Math.max(time.size() * 30 / 100, 30);

        // Integer division sets max: 200 sessions give 60, while 50 sessions give 15, raised to
        // the floor of 30.
        if (critical.size() >= max) {
            logger.debug("[{}] : CRITICAL time reached", tenant);
            elapsed = critical.stream().mapToLong(v -> v).average().orElse(Double.NaN);
        } else if (warning.size() >= max) {
            logger.debug("[{}] : WARNING time reached", tenant);
            elapsed = warning.stream().mapToLong(v -> v).average().orElse(Double.NaN);
        } else {
            logger.debug("[{}] : time is OK", tenant);
            // Only this branch can average an empty list, since the other two need at least 30
            // entries; the resulting NaN is cast to 0 below.
            elapsed = ok.stream().mapToLong(v -> v).average().orElse(Double.NaN);
        }
        logger.debug("[{}] time elapsed {} ms", tenant, elapsed);
        // The long cast truncates toward zero, so ok times 7000, 7200 and 7402 average to about
        // 7200.67 and are sent as 7200.
        return jsonObjectBuilder.add("timeElapsed", (long) elapsed);
    }
}
