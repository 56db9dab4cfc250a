/*
 * Two POST endpoints take user data pushed by an external platform and write it into a Matrix
 * database. Each request is checked first: required values must be present, and the X-3DCOMPASS
 * header must equal the hash that TaggerServices.synchroSecurity computes over the request body.
 * Only then are the user changes applied, inside a Matrix transaction on a context authenticated
 * as DB admin for the named platform. /ticket handles one user from form fields and reports a JSON
 * code (0 success, 1 database or exception failure, 2 rejected input) with HTTP 200. /synchro
 * handles a JSON list of users, commits each user separately and returns a per-user result array.
 * Once authentication succeeds, the context is shut down in a finally block.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsservices.TaggerServices;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class TaggerWebServices extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(TaggerWebServices.class);

    /**
     * Creates or updates the user and updates its licenses
     */
    @POST
    @Path("/ticket")
    @Produces({"application/ds-json", "application/json"})
    public Response ticket(@Context HttpServletRequest httpServletRequest,
                           @DefaultValue("") @FormParam(value = "id") String id,
                           @DefaultValue("") @FormParam(value = "firstname") String firstname,
                           @DefaultValue("") @FormParam(value = "lastname") String lastname,
                           @DefaultValue("") @FormParam(value = "email") String email,
                           @DefaultValue("") @FormParam(value = "platform") String platform,
                           @DefaultValue("") @FormParam(value = "licenses") String licenses,
                           @DefaultValue("") @FormParam(value = "uid") String uid,
                           String body) throws MatrixException {


        //Sanity checks on input data
        if (id.isEmpty()) {
            // The status is 200 even on rejection, so callers must read the "code" field rather
            // than the HTTP status to detect failure.
            return Response.ok(Json.createObjectBuilder().add("code", 2).add("message", "ERROR: id is empty").build().toString()).build();
        }
        // Platform is checked before authentication because authenticateAsDBAdmin needs it to
        // choose which platform to log into.
        if (platform.isEmpty()) {
            logger.error("Platform is missing in data");
            return Response.ok(Json.createObjectBuilder().add("code", 2).add("message", "ERROR: platform is empty").build().toString()).build();
        }

        matrix.db.Context context = null;

        try {
            // A MatrixException here yields a bare 401 with no body, the only non-200 response
            // this method produces; nothing needs shutting down since no context was obtained.
            context = TaggerServices.authenticateAsDBAdmin(platform);
        } catch (MatrixException e) {
            logger.error("Authentication exception", e);
            return Response.status(401).build();
        }

        try {
            // The header is compared with a hash computed from the body parameter, so the sender
            // must hash exactly the content sent as the request entity.
            String requestSecurityHash = httpServletRequest.getHeader("X-3DCOMPASS");
            if (requestSecurityHash == null || requestSecurityHash.isEmpty()) {
                logger.error("Request security hash in missing");
                return Response.ok(Json.createObjectBuilder().add("code", 2).add("message", "ERROR: security header is missing").build().toString()).build();
            }
            logger.debug("Request security hash is {}", requestSecurityHash);
            if (!TaggerServices.synchroSecurity(body).equals(requestSecurityHash)) {
                logger.error("Security hash could not be verified (received {})", requestSecurityHash);
                return Response.ok(Json.createObjectBuilder().add("code", 2).add("message", "ERROR: security header is wrong").build().toString()).build();
            }

            // 2. Open a transaction
            if (!context.isTransactionActive()) {
                // A new transaction is started only when none is active, so an already open
                // transaction on this context is reused rather than nested.
                context.start(true);
            }
            // The user record is created or updated before updateLicenses runs with the id and
            // platform; both calls share one transaction, so commitWithCheck applies or fails them
            // together.
            TaggerServices.createOrupdateUser(context, id, uid);
            TaggerServices.updateLicenses(context, id, platform);

            // commitWithCheck returning false is reported as code 1 rather than as an exception.
            if (context.commitWithCheck()) {
                return Response.ok(Json.createObjectBuilder().add("code", 0).add("message", "SUCCESS").build().toString()).build();
            } else {
                return Response.ok(Json.createObjectBuilder().add("code", 1).add("message", "ERROR: Matrix error").build().toString()).build();
            }

        } catch (Exception e) {
            logger.error("Exception in /platformticket", e);
            // Any exception after authentication, including one from the hash computation or the
            // user update, ends up here and is returned as code 1 with its message, still with
            // HTTP 200.
            return Response.ok(Json.createObjectBuilder().add("code", 1).add("message", "EXCEPTION: " + e.getMessage()).build().toString()).build();
        } finally {
            // Runs on every path after authentication, including the early returns for a missing
            // or wrong security header.
            context.shutdown();
        }
    }

    /**
     * Update the users of one platform
     */
    @POST
    @Path("/synchro")
    @Consumes("application/json")
    @Produces({"application/ds-json", "application/json"})
    public Response synchro(@Context HttpServletRequest httpServletRequest) {

        logger.info("Handle synchro push request");

        // 0. Log the Content-length and Content-type headers
        logger.debug("Content-type is {}", httpServletRequest.getContentType());
        // Content-length is -1 when the client did not send the header.
        logger.debug("Content-length is {}", httpServletRequest.getContentLength());


        // 1. Get the request body and convert it to a string (it is JSON)
        ServletInputStream inputStream;
        String requestAsString = null;
        try {
            logger.debug("Get servlet input stream");
            inputStream = httpServletRequest.getInputStream();
            logger.debug("Read servlet input stream");
            StringBuilder buffer = new StringBuilder();
            try {
                String line;
                // readLine drops line terminators and the lines are appended without separators,
                // so a body "a\nb" becomes "ab". The hash below is computed over this joined
                // string. The reader uses the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
            } catch (Exception e) {
                logger.error("Unable to read request body", e);
                // Failures in /synchro are reported as HTTP 500 with an "error" field, unlike
                // /ticket, which uses HTTP 200 with a code.
                return Response.status(500).entity(Json.createObjectBuilder()
                              .add("error", "READ_BODY_ERROR: " + e.getMessage()).build().toString()).build();
            }
            requestAsString = buffer.toString();

            // 2. Check for empty request body
            if (requestAsString == null || requestAsString.isEmpty()) {
                logger.error("Request body is empty");
                return Response.status(500).entity(Json.createObjectBuilder().add("error", "BODY_EMPTY")
                                                      .build().toString()).build();
            }

            // 3. Get the security hash and check it
            String requestSecurityHash = httpServletRequest.getHeader("X-3DCOMPASS");

            // 3.1 Check for missing token
            if (requestSecurityHash == null || requestSecurityHash.isEmpty()) {
                logger.error("Request security hash in missing");
                return Response.status(500).entity(Json.createObjectBuilder().add("error", "SECURITY_MISSING")
                              .build().toString()).build();
            }
            logger.debug("Request security hash is {}", requestSecurityHash);

            // 3.2 Compute the security hash
            String hash = TaggerServices.synchroSecurity(requestAsString);
            logger.debug("Computed security hash is {}", hash);

            // 3.3 Check computed hash is equal to header hash
            if (!hash.equals(requestSecurityHash)) {
                logger.error("Security hash could not be verified (computed {} against {})", hash, requestSecurityHash);
                return Response.status(500).entity(Json.createObjectBuilder().add("error", "SECURITY_ERROR")
                              .build().toString()).build();
            }

            // 4. Parse the body as JSON
            JsonObject reqBodyJson = Json.createReader(new StringReader(requestAsString)).readObject();

            // 5. Get the platform value and check it
            String platform = reqBodyJson.getString("platform");
            if (platform == null || platform.isEmpty()) {
                logger.error("Platform is missing in data");
                return Response.status(500).entity(Json.createObjectBuilder()
                            .add("error", "DATA_MISSING_PLATFORM").build().toString()).build();
            }

            matrix.db.Context context = null;
            // Collects one result entry per input user, in input order, whether that user
            // succeeded or failed.
            JsonArrayBuilder usersBuilder = Json.createArrayBuilder();;
            try {
                context = TaggerServices.authenticateAsDBAdmin(platform);
            } catch (MatrixException e) {
                  logger.error("Authentication exception", e);
                  return Response.status(401).build();
            }
            try {
                // 6. Get the users and handle them
                JsonArray userList = reqBodyJson.getJsonArray("users");
                logger.debug("userList {}", userList);
                for (int index = 0; index < userList.size(); index++) {
                    JsonObject user = userList.getJsonObject(index);
                    String userId = user.getString("id");
                    // uid is optional and is passed to createOrupdateUser as an empty string when
                    // absent.
                    String userUID = "";
                    if (user.containsKey("uid")) {
                        userUID = user.getString("uid");
                    }
                    JsonObjectBuilder userBuilder = Json.createObjectBuilder();
                    userBuilder.add("id", userId);
                    // Only ids that isValidEmail rejects are written to the database; ids it
                    // accepts skip every database call and are reported as SUCCESS in the else
                    // branch.
                    if (!TaggerServices.isValidEmail(userId)) {
                        // Open a transaction
                        if (!context.isTransactionActive()) {
                            // Each user gets its own transaction: the commit or abort below ends
                            // it, so the next iteration starts a fresh one and one user's failure
                            // does not undo earlier users.
                            context.start(true);
                        }
                        try {
                            TaggerServices.createOrupdateUser(context, userId, userUID);
                            // Without a "state" key the value stays 0. Any state other than 1, 2
                            // or 3 only creates or updates the user; for example
                            // {"id":"u1","state":2} runs createOrupdateUser, then
                            // personInactivate, then commit.
                            Integer state = (Integer) 0;
                            if (user.containsKey("state")) {
                                state = user.getInt("state");
                            }
                            logger.debug("person state from JSON {}:", state);
                            // State 1 activates the person and, only when a "roles" array is
                            // present, replaces the licenses from it; without roles the licenses
                            // are left as they are.
                            if (state == 1) { // activate the person and update the licenses
                                TaggerServices.personActivate(context, userId);
                                logger.debug("person {} activated:", userId);
                                if (user.containsKey("roles")) { // Roles are present
                                    TaggerServices.updateLicenses(context, user.getJsonArray("roles"), userId);
                                }
                                logger.debug("Licenses of user {} updated:", userId);
                            } else if (state == 2) { // Inactivate the person
                                TaggerServices.personInactivate(context, userId);
                                logger.debug("person {} deactivated:", userId);
                            } else if (state == 3) { // Inactivate the person and remove licenses
                                TaggerServices.personInactivate(context, userId);
                                logger.debug("person {} deactivated:", userId);
                                TaggerServices.removeLicenses(context, userId);
                                logger.debug("Licenses of user {} removed:", userId);
                            }
                            // A failed commit is recorded against this user only, and the loop
                            // goes on with the next user.
                            if (context.commitWithCheck()) {
                                userBuilder.add("code", 0);
                                userBuilder.add("msg", "SUCCESS");
                            } else {
                                logger.error("Impossible to handle user {}:", userId);
                                userBuilder.add("code", 1);
                                userBuilder.add("msg", "MATRIX_ERROR");
                            }
                        } catch (MatrixException e1) {
                            logger.error("Impossible to handle user {}:", userId, userUID);
                            // Abort the transaction if active
                            if (context.isTransactionActive()) {
                                // The abort leaves no transaction active, so the next user starts
                                // a fresh one at the top of the loop.
                                context.abort();
                            }
                            userBuilder.add("code", 1);
                            userBuilder.add("msg", "MATRIX_ERROR " + e1.getMessage());
                        }
                    } else {
                      userBuilder.add("code", 0);
                      userBuilder.add("msg", "SUCCESS");
                    }
                    // Added in every branch, so the output array has exactly one entry per
                    // processed input user.
                    usersBuilder.add(userBuilder);
                }
            } finally {
                context.shutdown();
            }

            // Returns {"users":[{"id":...,"code":...,"msg":...}]} with HTTP 200 even when some
            // users failed; per-user codes are 0 for success and 1 for failure.
            return Response.ok(Json.createObjectBuilder().add("users", usersBuilder).build().toString()).build();
        } catch (Exception e) {
            logger.error("Exception in POST /synchro", e);
            return Response.status(500).entity(Json.createObjectBuilder().add("error", "ERROR: " + e.getMessage())
                            .build().toString()).build();
        }

    }
}
