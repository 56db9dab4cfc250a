/*
 * Serves GET endpoints under /media that gather downloadable media entries from a download
 * platform and return them as a JSON object whose "result" array holds every entry found. getMedia
 * takes roles from a comma-separated query parameter and searches one process, filtered by
 * application and OS. getMediaOnPlatform derives roles from the licenses DSLS declares for a
 * platform environment and its linked environment, adds installation roles of derived
 * applications, then searches up to three processes in turn. Both use the build transaction ID and
 * cluster ID, check codeLevelStatus, then call findAll once per level from parseCodeLevelTest.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.DownloadPlatformAPI;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.DownloadPlatformLevelDto;
import com.lanvebex.i3dx.appsservices.util.PODUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RestService for managing the Media Resources
 */
@Path("/media")
public class MediaResources extends RestService {

    /**
     * Shared by both endpoints; request dumps are guarded by isInfoEnabled because the
     * RestUtil.dump argument would otherwise be built on every call, even with info logging off.
     */
    private static final Logger logger = LoggerFactory.getLogger(MediaResources.class);

    /**
     * REST call that returns Media for specified Application.
     *
     * @param request     the see {@link HttpServletRequest}
     * @param application a reference toward the application
     * @param envName     the operating system for which the media shall be found
     * @param rolesCompass   the roles of Compass
     * @return a {@link Response}
     */
    @GET
    @Path("/{selectedApp}")
    @Produces({"application/ds-json", "application/json"})
    public Response getMedia(@Context HttpServletRequest request,
                             @DefaultValue("")
                             @PathParam("selectedApp") String application,
                             @DefaultValue("macos")
                             @QueryParam("os") String envName,
                             @DefaultValue("rolesCompass")
                             @QueryParam("rolesCompass") String rolesCompass) throws MatrixException, IOException {
        PCS pcs = new PCS("get-media");
        // try-with-resources closes the authenticated context on every exit, including the early
        // serverError returns inside the loop.
        try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(context);
            pcs.lap("authenticate");
            if (logger.isInfoEnabled()) {
                logger.info(RestUtil.dump(request, matrix));
            }

            // The build transaction ID is used as the code level version for both the status check
            // and level parsing below.
            Map idsVarRelease = PODUtil.about();
            String codeLevelVersion = (String) idsVarRelease.get("BuildTransactionID");
            idsVarRelease.get("DeployID");
            pcs.lap("about");
            String clusterId = EnvPropertyUtil.getClusterID(matrix.getContext());
            logger.debug("The id of cluster : {}", clusterId);
            // The header value is passed through as sent, or null when the header is absent, to
            // every download platform call.
            String clientIP = request.getHeader("X-Forwarded-For");
            DownloadPlatformAPI downloadPlatformAPI = new DownloadPlatformAPI(matrix);
            Set<String> roles = new HashSet<>();
            // The default for rolesCompass is the literal text "rolesCompass", so a request
            // without the parameter still sends that one role, and only an explicit empty value
            // yields no roles. Splitting does not trim: "A, B" gives {"A", " B"}, while "A,A"
            // collapses to one entry in the set.
            if (!rolesCompass.isEmpty()) {
                String[] divRoles = rolesCompass.split(",");
                roles.addAll(Arrays.asList(divRoles));
            }
            // Accumulates entries from every level; if a later level fails, the partly filled
            // array is dropped and a server error is returned instead.
            JsonArrayBuilder jArrayBuilder = Json.createArrayBuilder();
            String process = "CODE";
            // Levels are parsed and searched only when this check returns true; false ends the
            // request with a server error after logging what getError reports.
            var statusOfCodeLevelTestingOfBuild = downloadPlatformAPI.codeLevelStatus(clusterId, codeLevelVersion, roles, clientIP, process);
            if (statusOfCodeLevelTestingOfBuild) {
                pcs.lap("request: codeLevelTest");
                // Each DTO carries its own release, code level and process, and those values, not
                // the local "CODE" literal, are what findAll receives along with the requested
                // application and OS.
                Map<String, DownloadPlatformLevelDto> levels = downloadPlatformAPI.parseCodeLevelTest(codeLevelVersion);
                for (var result : levels.entrySet()) {
                    var downloadPlatformLevelDto = result.getValue();
                    if (downloadPlatformAPI.findAll(clusterId, downloadPlatformLevelDto.getRelease(), downloadPlatformLevelDto.getCodeLevel(),
                            downloadPlatformLevelDto.getProcess(), clientIP, application, envName)) {
                        // getResult, getStatus and getError are read from the API object right
                        // after findAll returns, so each reflects that level's call before the
                        // next iteration reuses the same instance.
                        downloadPlatformAPI.getResult().forEach(jArrayBuilder::add);
                        pcs.comment("download platform ok " + downloadPlatformAPI.getStatus());
                        pcs.lap("findAll:" + downloadPlatformLevelDto.getCodeLevel());
                    } else {
                        logger.error("Error returned by the Download Platform: {}", downloadPlatformAPI.getError());
                        // One failing level aborts the whole request, discarding entries already
                        // added for earlier levels.
                        return RestResponse.serverError();
                    }
                }
            } else {
                logger.error("CodeLevel::test error: {}", downloadPlatformAPI.getError());
                return RestResponse.serverError();
            }
            // The body has the form {"result":[...]}; if parseCodeLevelTest returns no levels the
            // array is empty and the response is still 200.
            String return_value = Json.createObjectBuilder().add("result", jArrayBuilder).build().toString();
            pcs.lap("build").log();
            return Response.ok()
                    .entity(return_value)
                    .cacheControl(RestUtil.noCache())
                    .build();
        } catch (URISyntaxException e) {
            // Only URISyntaxException is turned into a 500 with its message here; MatrixException
            // and IOException propagate out of the method as declared.
            logger.error("Exception in GET /media", e);
            return RestResponse.serverError(e.getMessage());
        }

    }

    /**
     * REST call that returns Media for the specified platform.
     *
     * @param request  the see {@link HttpServletRequest}
     * @param platform a reference toward the platform
     * @return a {@link Response}
     */
    @GET
    @Produces({"application/ds-json", "application/json"})
    public Response getMediaOnPlatform(@Context HttpServletRequest request,
                                       @DefaultValue("")
                                       @QueryParam("platform") String platform) throws MatrixException, IOException {
        // Unlike getMedia, the context is not opened in try-with-resources; the finally block's
        // shutdown releases it on every return below.
        PCS pcs = new PCS("get-media-platform");
        matrix.db.Context context = getAuthenticatedContext(request, false);
        Matrix matrix = new Matrix(context);
        pcs.lap("authenticate");
        if (logger.isInfoEnabled()) {
            logger.info(RestUtil.dump(request, matrix));
        }
        try {

            // Reads run inside a read-only transaction; validation failures abort it before
            // returning, and the catch uses abortIfActive because the exception may occur before
            // the transaction has started.
            matrix.beginTransactionReadOnly();
            pcs.lap("transaction");
            // The caller's Person is needed only for the admin check on the platform.
            Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            ComputingEnvironment env = new ComputingEnvironment(platform);
            List<String> select = new ArrayList<>();
            select.add("Environment Type");
            select.add("Linked Environment");
            // A name with no matching environment gets a 400 "Platform does not exist" from the
            // else branch.
            if (matrix.exists(env)) {
                // Populate attributes of the environment
                matrix.fetch(env, select);
                pcs.lap("platform");
                // Runs after the fetch, so the environment's selected attributes are loaded before
                // the platform test; non-platforms get a 400.
                if (!env.isPlatform()) {
                    matrix.abort();
                    return RestResponse.badRequest("Environment must be a platform");
                }
                // Check if the User is an admin for this environment
                if (!PersonUtil.isAdmin(matrix, person, env)) {
                    matrix.abort();
                    return RestResponse.forbidden();
                }

                pcs.lap("credentials");
                // Find the role of the environment declared in the DSLS server
                Set<String> environmentName = new HashSet<>();
                // Holds the platform name and, when non-empty, its linked environment; if both
                // names are equal the set has one entry, so each distinct name is looked up once.
                environmentName.add(env.getName());
                if (env.getLinkedEnvironment() != null && !env.getLinkedEnvironment().isEmpty()) {
                    environmentName.add(env.getLinkedEnvironment());
                }
                pcs.lap("wus");
                // One DSLS call covers all names; the loop then reads each environment's license
                // map and keeps only each license's trigram, so licenses sharing a trigram add one
                // role.
                DSLSInfosEnvironments infos = DSLSApi.environment(matrix, environmentName);
                pcs.lap("dsls");
                Set<String> roles = new HashSet<>();
                for (String envName : environmentName) {
                    var licensesInfosInfos = infos.get(matrix, envName);
                    Map<License, ?> informations = licensesInfosInfos.map();
                    for (Map.Entry<License, ?> entry : informations.entrySet()) {
                        roles.add(entry.getKey().getTrigram());
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("All roles declared in DSLS on environments [{}] are [{}]", Util.dump(environmentName), Util.dump(roles));
                }
                pcs.lap("roles");
                // Both maps are built once per request and consulted for every role in the loop
                // below.
                Map<Product, Product> productMap = new PackagingServices().prerequisite();
                Map<String, Application> applicationMap = ApplicationUtil.toMap(ApplicationUtil.fetchAllCached(matrix));
                // Add the installation roles of the applications derived from the declared roles
                Set<String> rolesInstallation = new HashSet<>();
                // Example: if role "R" maps to a prerequisite whose derivatives include "App", and
                // application "App" has installation "I", then "I" is collected. Roles with no
                // prerequisite, null derivatives, unknown application names or blank installation
                // add nothing.
                for (String role : roles) {
                    Product product = new Product(role);
                    Product prerequisite = productMap.get(product);
                    if (prerequisite != null) {
                        Set<String> derivative = prerequisite.getDerivative();
                        if (derivative != null) {
                            for (String derivativeName : derivative) {
                                if (applicationMap.containsKey(derivativeName)) {
                                    Application application = applicationMap.get(derivativeName);
                                    if (application.getInstallation() != null && !application.getInstallation().isEmpty()) {
                                        rolesInstallation.add(application.getInstallation());
                                    }
                                }
                            }
                        }
                    }
                }
                // Installation roles are gathered in a separate set and merged after the loop,
                // since adding to roles while iterating it would throw
                // ConcurrentModificationException; the merge happens once, so installation roles
                // never derive further roles.
                roles.addAll(rolesInstallation);
                pcs.lap("rolesInstallation");

                // This role is added whatever licenses DSLS reported, so the role set is never
                // empty here.
                roles.add("TECCEF_TP");

                Map idsVarRelease = PODUtil.about();
                String codeLevelVersion = (String) idsVarRelease.get("BuildTransactionID");
                idsVarRelease.get("DeployID");
                pcs.lap("about");
                String clusterId = EnvPropertyUtil.getClusterID(matrix.getContext());
                logger.debug("The id of cluster : {}", clusterId);
                String clientIP = request.getHeader("X-Forwarded-For");
                DownloadPlatformAPI downloadPlatformAPI = new DownloadPlatformAPI(matrix);
                // Test CodeLevel status
                String cdprocess = "CODE";
                String envprocess = "CNT";
                String caaprocess = "CAA";
                JsonArrayBuilder jArrayBuilder = Json.createArrayBuilder();
                // Entries from all three processes share one array, wrapped under "result" in this
                // object when the response is built.
                JsonObjectBuilder jObjectBuilder = Json.createObjectBuilder();

                pcs.lap("request before - CODE: codeLevelStatus");
                // Processes are searched in the order CODE, CNT, then CAA on the same API
                // instance. A CODE status failure returns 500, a CNT or CAA status failure is only
                // logged and the entries found so far are kept, and a findAll failure in any
                // process returns 500.
                if (downloadPlatformAPI.codeLevelStatus(clusterId, codeLevelVersion, roles, clientIP, cdprocess)) {
                    pcs.lap("request after - CODE: codeLevelStatus");
                    Map<String, DownloadPlatformLevelDto> levels = downloadPlatformAPI.parseCodeLevelTest(codeLevelVersion);
                    for (var result : levels.entrySet()) {
                        var downloadPlatformLevelDto = result.getValue();
                        // Unlike getMedia, findAll gets no application or OS here; the process
                        // literal is passed as its last argument.
                        if (downloadPlatformAPI.findAll(clusterId, downloadPlatformLevelDto.getRelease(), downloadPlatformLevelDto.getCodeLevel(),
                                downloadPlatformLevelDto.getProcess(), clientIP, cdprocess)) {
                            downloadPlatformAPI.getResult().forEach(jArrayBuilder::add);
                            pcs.comment("download platform ok " + downloadPlatformAPI.getStatus());
                            pcs.lap("findAll - CODE:" + downloadPlatformLevelDto.getCodeLevel());
                        } else {
                            logger.error("Error returned by the Download Platform: {}", downloadPlatformAPI.getError());
                            return RestResponse.serverError();
                        }
                    }
                    pcs.lap("request before - CNT: codeLevelStatus");
                    if (downloadPlatformAPI.codeLevelStatus(clusterId, codeLevelVersion, roles, clientIP, envprocess)) {
                        pcs.lap("request after - CNT: codeLevelStatus");
                        Map<String, DownloadPlatformLevelDto> datas = downloadPlatformAPI.parseCodeLevelTest(codeLevelVersion);
                        for (var result : datas.entrySet()) {
                            var downloadPlatformLevelDto = result.getValue();
                            if (downloadPlatformAPI.findAll(clusterId, downloadPlatformLevelDto.getRelease(), downloadPlatformLevelDto.getCodeLevel(),
                                    downloadPlatformLevelDto.getProcess(), clientIP, envprocess)) {
                                downloadPlatformAPI.getResult().forEach(jArrayBuilder::add);
                                pcs.comment("download platform ok " + downloadPlatformAPI.getStatus());
                                pcs.lap("findAll - CNT:" + downloadPlatformLevelDto.getCodeLevel());
                            } else {
                                logger.error("Error returned by the Download Platform: {}", downloadPlatformAPI.getError());
                                return RestResponse.serverError();
                            }
                        }
                    } else {
                        logger.error("CodeLevel::test error: {}", downloadPlatformAPI.getError());
                    }
                    // CAA media are requested only when the role set, after installation roles
                    // were merged, contains "SDV".
                    if (roles.contains("SDV")) {
                        pcs.lap("request before - CAA: codeLevelStatus");
                        if (downloadPlatformAPI.codeLevelStatus(clusterId, codeLevelVersion, roles, clientIP, caaprocess)) {
                            pcs.lap("request after - CAA: codeLevelStatus");
                            Map<String, DownloadPlatformLevelDto> datas = downloadPlatformAPI.parseCodeLevelTest(codeLevelVersion);
                            for (var result : datas.entrySet()) {
                                var downloadPlatformLevelDto = result.getValue();
                                if (downloadPlatformAPI.findAll(clusterId, downloadPlatformLevelDto.getRelease(), downloadPlatformLevelDto.getCodeLevel(),
                                        downloadPlatformLevelDto.getProcess(), clientIP, caaprocess)) {
                                    downloadPlatformAPI.getResult().forEach(jArrayBuilder::add);
                                    pcs.comment("download platform ok " + downloadPlatformAPI.getStatus());
                                    pcs.lap("findAll - CAA:" + downloadPlatformLevelDto.getCodeLevel());
                                } else {
                                    logger.error("Error returned by the Download Platform: {}", downloadPlatformAPI.getError());
                                    return RestResponse.serverError();
                                }
                            }
                        } else {
                            logger.error("CodeLevel::test error: {}", downloadPlatformAPI.getError());
                        }
                    }


                } else {
                    logger.error("CodeLevel::test error: {}", downloadPlatformAPI.getError());
                    return RestResponse.serverError();
                }
                // Reached only after CODE succeeded; for example, two CODE entries followed by a
                // failed CNT status check still returns 200 with those two entries.
                pcs.log();
                return Response.ok()
                        .entity(jObjectBuilder.add("result", jArrayBuilder).build().toString())
                        .cacheControl(RestUtil.noCache())
                        .build();
            } else {
                matrix.abort();
                return RestResponse.badRequest("Platform does not exist");
            }
        } catch (MatrixException | MQLException | URISyntaxException | DSLSException e) {
            // Matrix, MQL, DSLS and URI failures become a 500 carrying the exception message;
            // IOException is not caught here and propagates after the finally block runs.
            logger.error("Exception in GET /media", e);
            matrix.abortIfActive();
            return RestResponse.serverError(e.getMessage());
        } finally {
            // Runs on every exit, including early returns and propagated exceptions, releasing the
            // context opened at the top of the method.
            context.shutdown();
        }

    }

}
