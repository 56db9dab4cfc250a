/*
 * Serves REST endpoints for reading a user's roles on a platform and for listing, updating,
 * creating and granting business experiences. The roles endpoint is guarded by a bearer token:
 * controlJwtHLIC256 splits the Authorization header, isValidJwtHeader checks the declared
 * algorithm, isValidJwt checks the token's age, and the signature segment is then compared with
 * one rebuilt from header and payload. The other endpoints use one of two guards: an authenticated
 * session context with an optional CSRF token check, or a database-admin context admitted by an
 * X-3DCOMPASS header that must equal a hash of the platform and an id string. Model work runs
 * through a Matrix object, inside a read-only or read-write transaction where the endpoint opens
 * one, and most failures are turned into 400, 403 or 500 responses by the catch blocks.
 */
package com.lanvebex.i3dx.rest.appservices.api.v1;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.business.BusinessExperienceServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.exception.RestException.errorRest;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mounts every endpoint below under /secret/api/v1. The class keeps only static constants, so
 * every endpoint method creates its own Matrix, from a fresh database-admin login or from the
 * request's authenticated context.
 */
@Path("/secret/api/v1")
public class SecretRestController extends RestService {

    /* Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(SecretRestController.class);
    /**
     * Scheme word that must come before the token in the Authorization header; it is compared with
     * equals, so the match is case-sensitive and "bearer" is refused.
     */
    private static final String AUTHORIZATION_TYPE = "Bearer";
    /**
     * Token lifetime in milliseconds, added to the iat instant with plusMillis. Example: a token
     * with iat 1000 is accepted while the current epoch millisecond is at most 31000 and refused
     * from 31001 on.
     */
    private static final int JWT_TTL = 30_000; // 30 seconds

    /**
     * Accepts only a header of the form "Bearer <token>", where the token has dot-separated
     * header, payload and signature segments. It checks the header segment, then the payload, and
     * compares the signature last, so a token with a wrong algorithm or an expired iat fails
     * before any signature work. It returns normally on success. Every check it makes itself
     * throws ForbiddenException, which getUsersRoles turns into a 403.
     */
    private void controlJwtHLIC256(String authorizationHeader) {
        LOGGER.debug("controlJwtHLIC256");
        // The caller passes an empty string when the header is absent, because of its
        // @DefaultValue(""), so the empty check covers the missing-header case.
        if (authorizationHeader == null || authorizationHeader.isEmpty()) {
            LOGGER.debug("authorizationHeader is null or empty");
            throw new ForbiddenException("header is missing");
        }

        // Splits on a single space. "Bearer abc" gives two parts, while "Bearer  abc" (two spaces)
        // gives three and is refused as unsupported.
        String[] headerParts = authorizationHeader.split(" ");
        if (headerParts.length != 2) {
            throw new ForbiddenException("header is unsupported");
        }
        LOGGER.debug("authorization header is supported");
        String type = headerParts[0];
        if (!type.equals(AUTHORIZATION_TYPE)) {
            throw new ForbiddenException("wrong type: " + type);
        }
        LOGGER.debug("type {} is OK", type);

        String jwt = headerParts[1];
        LOGGER.debug("jwt received");
        String[] jwtParts = jwt.split("\\."); // . is a special character, need to be escaped
        String header = jwtParts[0];
        String payload = jwtParts[1];
        // The header and payload segments are passed still encoded; both validators decode them
        // with the standard Base64 decoder.
        isValidJwtHeader(header);
        LOGGER.debug("header {} is valid", header);
        isValidJwt(payload);
        LOGGER.debug("payload {} is valid", payload);
        // Padding is stripped so that a padded and an unpadded encoding of the same bytes compare
        // equal. The rebuilt signature below is stripped the same way.
        String signature = jwtParts[2].replace("=", "");
        LOGGER.debug("signature received");

        // Get signature from header and payload
        byte[] encryptedData = DSLSApi.buildData(header + "." + payload);
        LOGGER.debug("encryptedData");
        // The bytes from DSLSApi.buildData are encoded with the standard Base64 alphabet, so the
        // token's signature segment must use that alphabet to match.
        String mySignature = Base64.getEncoder().encodeToString(encryptedData).replace("=", "");
        LOGGER.debug("computedSignature");

        // The comparison is between the two unpadded strings. Any difference is logged at error
        // level and the request is refused.
        if (!signature.equals(mySignature)) {
            LOGGER.error("wrong signature");
            throw new ForbiddenException("wrong signature");
        }
    }

    /**
     * Decodes the header segment with the platform default charset and parses it as a JSON object.
     * It requires an "alg" member whose string value is exactly "HLIC256". Nothing is returned; a
     * missing member or any other value throws ForbiddenException. A non-string "alg" makes
     * getString throw ClassCastException instead.
     */
    private void isValidJwtHeader(String header) {
        String decodedHeader = new String(Base64.getDecoder().decode(header));
        // try-with-resources closes the reader whether parsing succeeds or throws.
        try (JsonReader jsonReader = Json.createReader(new StringReader(decodedHeader))) {
            JsonObject jsonObject = jsonReader.readObject();
            if (!jsonObject.containsKey("alg")) {
                throw new ForbiddenException("alg is missing: " + decodedHeader);
            }
            String alg = jsonObject.getString("alg");
            if (!"HLIC256".equals(alg)) {
                LOGGER.error("alg and expected algorithm mismatch: " + alg + "/HLIC256");
                throw new ForbiddenException("algorithm mismatch");
            }
        }
    }

    /**
     * Checks only the "iat" member of the payload; no other claim is read. iat must be a JSON
     * string holding epoch milliseconds, because it is read with getString and then Long.valueOf.
     * A JSON number makes getString throw ClassCastException, and a non-numeric string throws
     * NumberFormatException. Neither of these is a ForbiddenException.
     */
    private void isValidJwt(String jwtPayload) {
        LOGGER.debug("isValidJwt: {}", jwtPayload);
        String decodedPayload = new String(Base64.getDecoder().decode(jwtPayload));
        LOGGER.debug("decoded payload: {}", decodedPayload);
        try (JsonReader jsonReader = Json.createReader(new StringReader(decodedPayload))) {
            JsonObject jsonObject = jsonReader.readObject();
            if (!jsonObject.containsKey("iat")) {
                throw new ForbiddenException("can not find iat: " + decodedPayload);
            }
            // The value is read as milliseconds, not seconds: "5000" means five seconds after the
            // epoch.
            Instant iat = Instant.ofEpochMilli(Long.valueOf(jsonObject.getString("iat")));
            // isBefore is strict, so a token exactly JWT_TTL milliseconds old is still accepted.
            if (iat.plusMillis(JWT_TTL).isBefore(Instant.now())) {
                throw new ForbiddenException("jwt not valid anymore");
            }
        }
    }

    /**
     * Response body of getUsersRoles: the id from the path, the uuid resolved from it, and the
     * collected roles.
     */
    private record UserInformation(String id, String uuid, Set<Role> roles) { }
    /**
     * One role entry. customerId receives a license or user-role online instance, type is "WA" or
     * "WU", and commercialType is "STD" on premise or "A2X"/"ANY" otherwise. Record equality
     * covers all five components, so the HashSet collapses only fully identical entries: the same
     * id with a different type is kept twice.
     */
    private record Role(String id, int casual, String customerId, String type, String commercialType) { }

    /**
     * Returns the roles that a user identified by id holds on a platform and its linked
     * environment. The flow is: require a non-empty platform, check the bearer token, log in as
     * database admin, fetch the computing environment, resolve the uuid through the passport
     * service, and load the Person. A membership between the user and the environment must then
     * exist and not be denied. Any missing object gives a 400 without a message, and a token
     * failure gives a 403.
     */
    @GET
    @Path("users/{id}/roles")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUsersRoles(@Context HttpServletRequest request, @PathParam("id") String id,
            @DefaultValue("") @QueryParam("platform") String tenant,
            @DefaultValue("") @HeaderParam(HttpHeaders.AUTHORIZATION) String authorization) {
        // This check runs before the token check, so a request without a platform gets a 400 even
        // when it carries no valid token.
        if (tenant.isEmpty()) {
            return RestResponse.badRequest("platform cannot be empty");
        }
        Matrix matrix = new Matrix();
        try {
            PCS pcs = new PCS("[GET] /secret/api/v1/users/" + id + "/roles?" + tenant);
            // The token is checked before authenticateAsDBAdmin, so a refused token never opens an
            // admin session.
            controlJwtHLIC256(authorization); // Will throw if not valid
            pcs.lap("authorization");
            matrix.authenticateAsDBAdmin();
            pcs.lap("authenticateAsDBAdmin");
            LOGGER.info(RestUtil.dump(request, matrix));
            ComputingEnvironment ce = new ComputingEnvironment(tenant);
            // An unknown platform name ends the request with a 400, and no transaction is aborted
            // here.
            if (!matrix.existsAndFetch(ce)) {
                return RestResponse.badRequest();
            }
            pcs.lap("computingEnvironment");
            // The Person below is looked up by this uuid, not by the id from the path, so the
            // passport lookup has to succeed before the user can be found.
            String uuid = new DSPassportServicesREST(matrix, ce).getUserDetails(id).get(CASUtil.Attribute.uuid);
            pcs.lap("passport");
            Person user = BusinessObjectFactory.getInstance().getPerson(uuid);
            if (!matrix.exists(user)) {
                return RestResponse.badRequest();
            }
            pcs.lap("user");

            // The membership object is first tested with exists and then fetched; the denied flag
            // is read only after the fetch.
            HasMembers hasMembers = new HasMembers(user, ce);
            if (!matrix.exists(hasMembers)) {
                return RestResponse.badRequest();
            }
            matrix.fetch(hasMembers);
            if (hasMembers.isDenied()) {
                return RestResponse.badRequest();
            }
            pcs.lap("hasMember");

            Set<Role> roles = new HashSet<>();
            // On premise, roles come from license products; otherwise they come from stored user
            // roles plus license coverage.
            if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
                // Call PersonUtil
                Set<License> someProductsWA =
                        PersonUtil.getProducts(matrix, user.getName(), ce.getName());
                // Products on the environment itself are tagged "WA", with the license's online
                // instance as customerId.
                for (License license : someProductsWA) {
                    roles.add(new Role(license.getTrigram(), license.getCasual(),
                            license.getOnlineinstance(), // Tenant
                            "WA", "STD"));
                }
                // Products on the linked environment are tagged "WU". Both loops use
                // commercialType "STD".
                Set<License> someProductsWU =
                        PersonUtil.getProducts(matrix, user.getName(), ce.getLinkedEnvironment());
                for (License license : someProductsWU) {
                    roles.add(new Role(license.getTrigram(), license.getCasual(),
                            license.getOnlineinstance(), // Tenant
                            "WU", "STD"));
                }
            } else {
                // Maps a role ID to the online instances where that WU role is licensed. It is
                // consulted only for WU roles marked as not licensed.
                Map<String, Set<String>> licenseCovered = new CompassServices().getLicensedWU(matrix, user);
                // Used for the per-role lookups inside the loop.
                UserRoleRepository repository = FactoryRepository.getInstance().getUserRoleRepository(matrix);

                // The query covers this one uuid across both the environment and its linked
                // environment.
                Set<String> uuids = Set.of(uuid);
                Set<String> platforms = Set.of(ce.getName(), ce.getLinkedEnvironment());
                List<UserRole> userRoles = FactoryRepository.getInstance().getUserRoleRepository(matrix)
                        .getUserRoles(uuids, platforms);
                for (UserRole userRole : userRoles) {
                    // Keeps every WU role and keeps WA roles only when they carry an online
                    // instance. For example, a WA role with an empty online instance is skipped.
                    if (userRole.isRoleWU() || (userRole.isRoleWA() && !userRole.getOnlineinstance().isEmpty())) {
                        // If a role reports both WA and WU, the ternary labels it "WA".
                        String roleType = userRole.isRoleWA() ? "WA" : "WU";
                        String condition = userRole.isA2x() ? "A2X" : "ANY";
                        // An unlicensed WU role is kept only if licenseCovered lists it. In that
                        // case its online instance is taken from the user-role data under the
                        // first covering tenant.
                        if (userRole.isRoleWU() && !userRole.isLicensed()) {
                            LOGGER.debug("{} is licensed false ({})", userRole.getRoleID(), userRole.getComputingEnvironment());
                            // get runs before containsKey, so this value is null for an uncovered
                            // role; it is used only inside the containsKey branch.
                            Set<String> onlineinstances = licenseCovered.get(userRole.getRoleID());
                            if (licenseCovered.containsKey(userRole.getRoleID())) {
                                // The first element depends on the iteration order of the set
                                // returned by getLicensedWU.
                                Optional<String> first = onlineinstances.stream().findFirst();
                                if (first.isPresent()) {
                                    String targetTenant = first.get();
                                    LOGGER.debug("Use tenant (licensed true): {}", targetTenant);
                                    // Requests only the online-instance attribute column for the
                                    // re-read user role.
                                    List<String> userRoleColumns = new ArrayList<>();
                                    userRoleColumns.add(userRole.getAttrOnlineinstance());
                                    // Re-reads this role for the user name under the target
                                    // tenant. If nothing is found, the role is not added.
                                    Set<UserRole> userroles = repository.getUserRolePCS(userRole.getRoleID(), user.getName(), targetTenant, userRoleColumns);
                                    Optional<UserRole> currUserRole = userroles.stream().findFirst();
                                    if (currUserRole.isPresent()) {
                                        UserRole currentUserRole = currUserRole.get();
                                        String onlineinstance = currentUserRole.getOnlineinstance();
                                        // An empty online instance falls back to the online
                                        // instance of the computing environment looked up by the
                                        // target tenant name.
                                        if (onlineinstance.isEmpty()) {
                                            ComputingEnvironment computingEnvironment1 = ComputingEnvironmentUtil.instanceOFSCE(matrix, targetTenant);
                                            onlineinstance = computingEnvironment1.getOnlineInstance();
                                        }
                                        LOGGER.debug("OnlineInstance: {}", onlineinstance);
                                        // The casual hour comes from the original unlicensed role,
                                        // not from the re-read one. A non-numeric value throws
                                        // NumberFormatException, which the generic catch turns
                                        // into a 500.
                                        roles.add(new Role(userRole.getRoleID(), Integer.parseInt(userRole.getCasualhour()),
                                                onlineinstance, roleType, condition));
                                    }
                                }
                            }
                        } else {
                            // Licensed WU roles and WA roles with an online instance are added as
                            // stored, with no extra lookup.
                            roles.add(new Role(userRole.getRoleID(), Integer.parseInt(userRole.getCasualhour()),
                                    userRole.getOnlineinstance(), roleType, condition));
                        }
                    }
                }
            }
            // Nothing here writes to the model, so any open transaction is rolled back rather than
            // committed.
            if (matrix.isTransactionActive()) {
                matrix.abort();
            }
            // Timings are logged only on the success path; the early 400 returns above skip this.
            pcs.lap("roles").log();
            return Response.ok(new UserInformation(id, uuid, roles)).build();
        } catch (FrameworkException e) {
            // FrameworkException is rethrown unchecked, so it escapes this method instead of
            // becoming a response here.
            throw new RuntimeException(e);
        } catch (ForbiddenException e) {
            // The log keeps the path, id and tenant, while the 403 response carries no detail.
            LOGGER.error("Forbidden in GET /secret/api/v1/users/" + id + "/roles?" + tenant, e);
            return RestResponse.forbidden();
        } catch (Exception e) {
            LOGGER.error("Exception in GET /secret/api/v1/users/" + id + "/roles?" + tenant, e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Lists the users of one business experience on a platform, with search, sorting, paging and a
     * granted filter. The caller must be authenticated, must be an admin of that computing
     * environment, and the environment must be a platform. The page itself is built by
     * BusinessExperienceServices and returned as a string with no-cache headers.
     */
    @GET
    @Path("/{platform}/{businessExperienceID}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listUsersOnBusinessExperince(@Context HttpServletRequest request,
            @PathParam("platform") String platformIds,
            @PathParam("businessExperienceID") String businessExperienceId,
            @DefaultValue("") @QueryParam("query") String search,
            @DefaultValue("Last Name") @QueryParam("sort") String sortMode,
            @DefaultValue("asc") @QueryParam("sort_direction") String sortDirection,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("10") @QueryParam("limit") int limit,
            @DefaultValue("false") @QueryParam("granted") boolean granted
            ) {
        PCS pcs = new PCS("[GET] /api/v1/business-experience/" + platformIds + "/" + businessExperienceId);
        // The authenticated context is closed by try-with-resources after the response has been
        // built or an error response chosen.
        try(matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            LOGGER.info(RestUtil.dump(request, matrix));
            if (platformIds.isEmpty()) {
                LOGGER.error("platform is empty");
                return RestResponse.badRequest("platform is required");
            }
            if (businessExperienceId.isEmpty()) {
                LOGGER.error("Business Experience uuid is empty");
                return RestResponse.badRequest("Business Experience is required");
            }
            // Only these three exact, case-sensitive labels are accepted for sort. sort_direction,
            // offset and limit are passed on without checks here.
            if (!Arrays.asList("Last Name", "First Name", "Email Address").contains(sortMode)) {
                LOGGER.error("sort field [{}] is invalid", sortMode);
                return RestResponse.badRequest("sort is invalid"); 
            }

            // The transaction opens only after the argument checks, so the early 400 returns have
            // nothing to abort.
            matrix.beginTransactionReadOnly();

            pcs.lap("getAuthenticatedContext");
            ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformIds);
            if (!matrix.existsAndFetch(computingEnvironment)) {
                // The catch blocks do not abort, so every throw after beginTransactionReadOnly is
                // preceded by its own abort.
                matrix.abort();
                throw new RestException("argument platform has wrong value", errorRest.BadRequest);
            }
            pcs.lap("platform-exists");
            
            Person contextUser = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            // The admin check comes before the platform check, so a non-admin gets a 403 even for
            // an environment that is not a platform.
            if (!PersonUtil.isAdmin(matrix, contextUser, computingEnvironment)) {
                matrix.abort();
                throw new RestException(errorRest.Forbidden);
            }
            pcs.lap("is-authorized");

            if (!computingEnvironment.isPlatform()) {
                matrix.abort();
                throw new RestException("Environment must be a platform", errorRest.BadRequest);
            }

            // Compute Response of payLoad using matrix as a service
            String payLoadStr = BusinessExperienceServices.getUserForBusinessExperienceOnPlatform(matrix, request, platformIds,
                    businessExperienceId, search, offset, limit, granted, sortMode, sortDirection);
            // Ends the read-only transaction before the response is built.
            matrix.abortIfActive();
            pcs.lap("end").log();
            // Pairs the timings with the payload string; the response is built from its getters.
            PCSResponse pcsResponse = new PCSResponse(pcs, payLoadStr);
            return RestResponse.success(pcsResponse.getResponse(), request, pcsResponse.getPcs(),
                    null, RestUtil.noCache())
                .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                .build();
        } catch (RestException exp) {
            LOGGER.error("Exception in GET /api/v1/business-experience/{platform}/{businessExperienceID}", exp);
            // The RestException category picks the status: BadRequest gives a 400 with the
            // message, Forbidden a 403 without it, and anything else a 500 with the message.
            if (exp.getErrorRest().equals(errorRest.BadRequest)) {
                return RestResponse.badRequest(exp.getMessage());
            } else if (exp.getErrorRest().equals(errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(exp.getMessage());
            }
        } catch (Exception exp) {
            LOGGER.error("Exception in GET /api/v1/business-experience/{platform}/{businessExperienceID}", exp);
            return RestResponse.serverError(exp.getMessage());
        }
    }

    /**
     * Returns the business experiences visible to the authenticated user, within a read-only
     * transaction. Every Exception raised inside the try becomes a 500 with its message.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listForUser(@Context HttpServletRequest request) throws IOException, MatrixException {
        PCS pcs = new PCS("[GET] /api/v1/business-experience");
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            LOGGER.info(RestUtil.dump(request, matrix));
            
            // The service call runs inside this transaction, and abortIfActive ends it afterwards.
            matrix.beginTransactionReadOnly();

            pcs.lap("getAuthenticatedContext");
            String payLoadStr = BusinessExperienceServices.getBusinessExperienceForUser(matrix);
            
            matrix.abortIfActive();
            pcs.lap("end").log();
            PCSResponse pcsResponse = new PCSResponse(pcs, payLoadStr);
            return RestResponse.success(pcsResponse.getResponse(), request, pcsResponse.getPcs(),
                    null, RestUtil.noCache())
                .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                .build();
        } catch (Exception e) {
            LOGGER.error("Exception in GET /api/v1/business-experience", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Updates a business experience's title, logo and description for a given id and version. id
     * and version are required; the other fields default to empty strings and are passed on as
     * they are. The update runs in a read-write transaction that is committed with
     * commitWithCheck.
     */
    @PUT
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateBusinessExperience(
            @DefaultValue("") @FormParam("id") String id,
            @DefaultValue("") @FormParam("version") String version,
            @DefaultValue("") @FormParam("title") String title,
            @DefaultValue("") @FormParam("logo") String logo,
            @DefaultValue("") @FormParam("description") String description,
            @Context HttpServletRequest request
        ) throws IOException, MatrixException {
        // Nothing is ever added to this builder, so a successful call returns the empty JSON
        // object "{}".
        JsonObjectBuilder response = Json.createObjectBuilder();
        // Checked before any context is opened, so a missing id or version never triggers
        // authentication.
        if (id.isEmpty() || version.isEmpty()) {
            return RestResponse.badRequest("id/version is required");
        }
        try(matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            LOGGER.info(RestUtil.dump(request, matrix));
            // The CSRF token is read from the X-DS-CSRFTOKEN header only when protection is
            // activated for this context. A failure raises SecurityError, which becomes a 403.
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                String DSCSRF = request.getHeader("X-DS-CSRFTOKEN");
                SecurityCSRF.checkTokenCSRF(request, DSCSRF);
            }
            matrix.beginTransactionReadWrite();
            BusinessExperienceServices.updateBusinessExperience(matrix, id, version, title, logo, description);
            // The success response below is reached only after this commit returns.
            matrix.commitWithCheck();
        } catch (SecurityError e) {
            LOGGER.error("Exception in PUT /api/v1/business-experience", e);
            return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
        } catch (Exception exp) {
            LOGGER.error("Authentication failed : ", exp);
            return RestResponse.serverError(exp.getMessage());
        }
        return Response.status(Response.Status.OK).entity(response.build().toString())
            .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
            .cacheControl(RestUtil.noCache()).build();
    }

    /**
     * Adds a business experience (id and version) to a platform. It requires non-empty form fields
     * and platform, a CSRF token when protection is active, an existing computing environment that
     * is a platform, and an admin caller on it. Here the platform check precedes the admin check,
     * the reverse of listUsersOnBusinessExperince.
     */
    @PUT
    @Path("/{platform}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response grantOnPlatform(@DefaultValue("") @FormParam("id") String id,
            @DefaultValue("") @FormParam("version") String version,
            @PathParam("platform") String platformStr,
            @Context HttpServletRequest request
        ) throws IOException, MatrixException {
        PCS pcs = new PCS("[PUT] /api/v1/business-experience/" + platformStr);
        JsonObjectBuilder response = Json.createObjectBuilder();
        if (id.isEmpty() || version.isEmpty()) {
            return RestResponse.badRequest("id/version is required");
        }
        if (platformStr.isEmpty()) {
            LOGGER.error("platform is empty");
            return RestResponse.badRequest("platform is required");
        }
        try(matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            LOGGER.info(RestUtil.dump(request, matrix));
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                String DSCSRF = request.getHeader("X-DS-CSRFTOKEN");
                SecurityCSRF.checkTokenCSRF(request, DSCSRF);
            }
            // The read-write transaction starts before the lookups, so each refusal below aborts
            // it before throwing.
            matrix.beginTransactionReadWrite();
            
            pcs.lap("getAuthenticatedContext");
            ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformStr);
            if (!matrix.existsAndFetch(computingEnvironment)) {
                matrix.abort();
                throw new RestException("argument platform has wrong value", errorRest.BadRequest);
            }
            pcs.lap("platform-exists");
            
            if (!computingEnvironment.isPlatform()) {
                matrix.abort();
                throw new RestException("Environment must be a platform", errorRest.BadRequest);
            }
            Person contextUser = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            if (!PersonUtil.isAdmin(matrix, contextUser, computingEnvironment)) {
                matrix.abort();
                throw new RestException(errorRest.Forbidden);
            }
            pcs.lap("is-authorized");

            // The change is committed only after every check has passed; a failure in
            // addToPlatform skips the commit and reaches the generic catch.
            BusinessExperienceServices.addToPlatform(matrix, id, version, computingEnvironment);
            matrix.commitWithCheck();
        } catch (RestException exp) {
            LOGGER.error("Exception in PUT /api/v1/business-experience/{platform}", exp);
            if (exp.getErrorRest().equals(errorRest.BadRequest)) {
                return RestResponse.badRequest(exp.getMessage());
            } else if (exp.getErrorRest().equals(errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(exp.getMessage());
            }
        } catch (SecurityError e) {
            LOGGER.error("Exception in PUT /api/v1/business-experience/{platform}", e);
            return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
        } catch (Exception exp) {
            LOGGER.error("Exception in PUT /api/v1/business-experience/{platform}", exp);
            return RestResponse.serverError(exp.getMessage());
        }
        // As in updateBusinessExperience, the body is the empty JSON object "{}".
        return Response.status(Response.Status.OK).entity(response.build().toString())
            .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
            .cacheControl(RestUtil.noCache()).build();
    }

    /**
     * Creates a business experience on a platform without a user session. It logs in as database
     * admin and admits the call only when X-3DCOMPASS equals
     * HashUtil.businessExperienceServicesSecurity(platform, id). id, version, title and platform
     * must be non-empty, while data may be empty.
     */
    @POST
    @Path("/public")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createBusinessExperience(
            @DefaultValue("") @FormParam("id") String id,
            @DefaultValue("") @FormParam("version") String version,
            @DefaultValue("") @FormParam("title") String title,
            @DefaultValue("") @FormParam("platform") String platform,
            @DefaultValue("") @FormParam("data") String data,
            @DefaultValue("") @HeaderParam("X-3DCOMPASS") String securityHeader,
            @Context HttpServletRequest request) {
        Matrix matrix = new Matrix();
        try {
            // The admin login happens before the argument and header checks, so a refused request
            // still opens an admin session.
            matrix.authenticateAsDBAdmin();
            LOGGER.info(RestUtil.dump(request, matrix));
            // The || chain short-circuits, so the hash is computed only when every required field
            // and the header are non-empty. One message covers every failed check.
            if (id.isEmpty() || version.isEmpty() || title.isEmpty() || platform.isEmpty() || securityHeader.isEmpty() ||
                    !HashUtil.businessExperienceServicesSecurity(platform, id).equals(securityHeader)) {
                LOGGER.error("platform/version/title/id/securityHeader is empty or ko");
                return RestResponse.badRequest("platform version id securityHeader and title are required");
            }
            // The service returns the payload and timings already paired; the request locale is
            // passed through.
            PCSResponse pcsResponse = BusinessExperienceServices.createBusinessExperienceOnPlatform(matrix, platform, id, title, version, data, request.getLocale());

            return RestResponse.success(pcsResponse.getResponse(), request, pcsResponse.getPcs(),
                    null, RestUtil.noCache())
                .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                .build();
        } catch (MatrixException exp) {
            LOGGER.error("Exception in POST /api/v1/business-experience/", exp);
            return RestResponse.serverError(exp.getMessage());
        } catch (Exception exp) {
            LOGGER.error("Exception in POST /api/v1/business-experience/", exp);
            return RestResponse.serverError(exp.getMessage());
        }
    }

    /**
     * Grants business experiences to users on a platform under the same admin login and header
     * scheme as createBusinessExperience. Here the hash is computed over platform and the
     * businessExperiences string; users is not part of it. users and businessExperiences are
     * handed to the service as raw strings.
     */
    @POST
    @Path("/user")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response grantBusinessExperience(@Context HttpServletRequest request,
            @DefaultValue("") @FormParam("users") String users,
            @DefaultValue("") @FormParam("businessExperiences") String businessExperiences,
            @DefaultValue("") @HeaderParam("X-3DCOMPASS") String securityHeader,
            @DefaultValue("") @FormParam("platform") String platform) {
        Matrix matrix = new Matrix();
        try {
            matrix.authenticateAsDBAdmin();
            LOGGER.info(RestUtil.dump(request, matrix));
            if (users.isEmpty() || businessExperiences.isEmpty() ||
                    platform.isEmpty() || securityHeader.isEmpty() ||
                    !HashUtil.businessExperienceServicesSecurity(platform, businessExperiences).equals(securityHeader)) {
                LOGGER.error("users/businessExperiences/platform/securityHeader is empty or ko");
                return RestResponse.badRequest("arguments users, businessExperiences, securityHeader and platform are required");
            }
            // null is passed where ungrantBusinessExperience passes an AuditLog.
            PCSResponse pcsResponse = BusinessExperienceServices.grantBusinessExperience(matrix, platform,
                    users, businessExperiences, request.getLocale(), null);
            return RestResponse.success(pcsResponse.getResponse(), request, pcsResponse.getPcs(),
                    null, RestUtil.noCache())
                .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                .build();
        } catch (MatrixException exp) {
            LOGGER.error("Exception in POST /api/v1/business-experience/user", exp);
            return RestResponse.serverError(exp.getMessage());
        } catch (Exception exp) {
            LOGGER.error("Exception in POST /api/v1/business-experience/user", exp);
            return RestResponse.serverError(exp.getMessage());
        }
    }

    /**
     * Removes business experiences from users under the same admin login and X-3DCOMPASS hash
     * check as grantBusinessExperience, and passes an AuditLog to the service. SecurityError
     * becomes a 403 with its message; a RestException that is neither BadRequest nor Forbidden
     * becomes a 500 without a message.
     */
    @DELETE
    @Path("/user")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response ungrantBusinessExperience(@Context HttpServletRequest request,
            @DefaultValue("") @FormParam("users") String users,
            @DefaultValue("") @FormParam("businessExperiences") String businessExperiences,
            @DefaultValue("") @HeaderParam("X-3DCOMPASS") String securityHeader,
            @DefaultValue("") @FormParam("platform") String platform) {
        // Created before the try from the request and the platform form value, which may still be
        // empty at this point.
        AuditLog log = new AuditLog(request, platform);
        Matrix matrix = new Matrix();
        try {
            matrix.authenticateAsDBAdmin();
            LOGGER.info(RestUtil.dump(request, matrix));
            if (users.isEmpty() || businessExperiences.isEmpty() ||
                    platform.isEmpty() || securityHeader.isEmpty() ||
                    !HashUtil.businessExperienceServicesSecurity(platform, businessExperiences).equals(securityHeader)) {
                LOGGER.error("users/businessExperiences/platform/securityHeader is empty or ko");
                return RestResponse.badRequest("arguments users, businessExperiences, securityHeader and platform are required");
            }
            PCSResponse pcsResponse = BusinessExperienceServices.ungrantBusinessExperience(matrix, platform,
                    users, businessExperiences, request.getLocale(), log);
            return RestResponse.success(pcsResponse.getResponse(), request, pcsResponse.getPcs(),
                    null, RestUtil.noCache())
                .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                .build();
        } catch (SecurityError e) {
            LOGGER.error("Exception in DELETE /api/v1/business-experience/user", e);
            return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
        } catch (RestException exp) {
            LOGGER.error("Exception in DELETE /api/v1/business-experience/user", exp);
            if (exp.getErrorRest().equals(errorRest.BadRequest)) {
                return RestResponse.badRequest(exp.getMessage());
            } else if (exp.getErrorRest().equals(errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError();
            }
        } catch (Exception exp) {
            LOGGER.error("Exception in DELETE /api/v1/business-experience/user", exp);
            return RestResponse.serverError(exp.getMessage());
        }
    }

    /**
     * Grants business-experience authorization to users on a platform for an authenticated caller,
     * with a CSRF check when protection is active. An audit log event
     * GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION is saved with false on the validation failure and in
     * every catch. On success, no saveLog call is made here and the log is handed to the service.
     */
    @POST
    @Path("/authorization")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response grantBusinessExperienceAuthorization(@Context HttpServletRequest request,
            @DefaultValue("") @FormParam("users") String users,
            @DefaultValue("") @FormParam("businessExperiences") String businessExperiences,
            @DefaultValue("") @FormParam("platform") String platform) {
        // The log is declared outside the try so that the catch blocks can save it. They may do so
        // before setContext and addCasInfo have run, for example when authentication or the CSRF
        // check fails.
        AuditLog log = new AuditLog(request, platform);
        try(matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            LOGGER.info(RestUtil.dump(request, matrix));
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                String DSCSRF = request.getHeader("X-DS-CSRFTOKEN");
                SecurityCSRF.checkTokenCSRF(request, DSCSRF);
            }
            // Context and CAS user details are attached before validation, so a failed argument
            // check is saved with them.
            log.setContext(ctx);
            log.addCasInfo(RestCASUtil.getUserInfos(request));
            // Unlike the X-3DCOMPASS endpoints, there is no hash header here; the session context
            // and CSRF token are the guards.
            if (users.isEmpty() || businessExperiences.isEmpty() ||
                    platform.isEmpty()) {
                LOGGER.error("users/businessExperiences/platform is empty");
                log.saveLog(AuditEventType.GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
                    return RestResponse.badRequest("arguments users, businessExperiences and platform are required");
            }
            // The service receives the log and the request locale; users and businessExperiences
            // are passed as raw strings.
            PCSResponse pcsResponse = BusinessExperienceServices.grantBusinessExperienceAuthorization(matrix, platform,
                    users, businessExperiences, request.getLocale(), log);
            return RestResponse.success(pcsResponse.getResponse(), request, pcsResponse.getPcs(),
                    null, RestUtil.noCache())
                .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                .build();
        } catch (SecurityError e) {
            LOGGER.error("Exception in POST /api/v1/business-experience/authorization", e);
            // A SecurityError from the CSRF check is recorded as a failed event before the 403 is
            // returned.
            log.saveLog(AuditEventType.GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
            return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
        } catch (RestException exp) {
            LOGGER.error("Exception in POST /api/v1/business-experience/authorization", exp);
            // RestExceptions raised by the service are recorded as failed before their category is
            // mapped to a status.
            log.saveLog(AuditEventType.GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
            if (exp.getErrorRest().equals(errorRest.BadRequest)) {
                return RestResponse.badRequest(exp.getMessage());
            } else if (exp.getErrorRest().equals(errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError();
            }
        } catch (Exception exp) {
            LOGGER.error("Exception in POST /api/v1/business-experience/authorization", exp);
            log.saveLog(AuditEventType.GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
            return RestResponse.serverError(exp.getMessage());
        }
    }

    /**
     * Mirror of grantBusinessExperienceAuthorization that removes the authorization instead. It
     * uses the same guards and validation, and saves UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION
     * with false on every failure path handled here.
     */
    @DELETE
    @Path("/authorization")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response ungrantBusinessExperienceAuthorization(@Context HttpServletRequest request,
            @DefaultValue("") @FormParam("users") String users,
            @DefaultValue("") @FormParam("businessExperiences") String businessExperiences,
            @DefaultValue("") @FormParam("platform") String platform) {
        // As in the grant variant, the log exists before authentication so that every catch can
        // save it.
        AuditLog log = new AuditLog(request, platform);
        try(matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            LOGGER.info(RestUtil.dump(request, matrix));
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                String DSCSRF = request.getHeader("X-DS-CSRFTOKEN");
                SecurityCSRF.checkTokenCSRF(request, DSCSRF);
            }
            // Context and CAS details are attached before the argument check, so that check's
            // failure record includes them.
            log.setContext(ctx);
            log.addCasInfo(RestCASUtil.getUserInfos(request));
            if (users.isEmpty() || businessExperiences.isEmpty() ||
                    platform.isEmpty()) {
                LOGGER.error("users/businessExperiences/platform is empty");
                log.saveLog(AuditEventType.UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
                return RestResponse.badRequest("arguments users, businessExperiences and platform are required");
            }
            // On success, the log is passed to the service and no save call is made in this
            // method.
            PCSResponse pcsResponse = BusinessExperienceServices.ungrantBusinessExperienceAuthorization(matrix, platform,
                    users, businessExperiences, request.getLocale(), log);
            return RestResponse.success(pcsResponse.getResponse(), request, pcsResponse.getPcs(),
                    null, RestUtil.noCache())
                .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                .build();
        } catch (SecurityError e) {
            LOGGER.error("Exception in DELETE /api/v1/business-experience/authorization", e);
            log.saveLog(AuditEventType.UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
            return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
        } catch (RestException exp) {
            LOGGER.error("Exception in DELETE /api/v1/business-experience/authorization", exp);
            log.saveLog(AuditEventType.UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
            if (exp.getErrorRest().equals(errorRest.BadRequest)) {
                return RestResponse.badRequest(exp.getMessage());
            } else if (exp.getErrorRest().equals(errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError();
            }
        } catch (Exception exp) {
            LOGGER.error("Exception in DELETE /api/v1/business-experience/authorization", exp);
            // Any other exception is recorded as a failed ungrant and returned as a 500 with its
            // message.
            log.saveLog(AuditEventType.UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
            return RestResponse.serverError(exp.getMessage());
        }
    }

}
