package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.AuthorizedAppOnUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.RefreshCompassAsync;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.WidgetApp;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ("/apps")
public class AppsResource extends RestService {
    private static final Logger logger = LoggerFactory.getLogger(AppsResource.class);
    private final PackagingServices packagingServices = new PackagingServices();

    /**
     * Removes a custom app
     *
     * @param request the http request
     * @param id the app id
     * @throws MatrixException if an infrastructure exception occurs
     */
    @DELETE
    @Produces ({"application/ds-json", "application/json", "application/xml"})
    public Response removeApp(@Context HttpServletRequest request, @DefaultValue("") @FormParam ("id") String id)
            throws MatrixException {
         PCS pcs = new PCS("DELETE /apps");
         NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
         Matrix matrix = new Matrix();
         try {
             try {
                 matrix.setContext(authenticate(request));
             } catch (IOException e) {
                 logger.error("Authentication exception", e);
                 return Response.status(Response.Status.UNAUTHORIZED).build();
             }
             pcs.lap("authenticate");
             logger.info(RestUtil.dump(request, matrix));
             try {
                 // get user and open a transaction immediately
                 Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
                 matrix.beginTransactionReadWrite();
                 pcs.lap("transaction");
                 // declare app and compass async call
                 Application application = new Application(id);
                 RefreshCompassAsync async = new RefreshCompassAsync(matrix);
                 // check if exists
                 if (!matrix.exists(application)) {
                     logger.error("Unable to delete application {} because it does not exist", application);
                     return RestResponse.abortSevere(matrix, catalog);
                 }
                 pcs.lap("exists");
                 logger.debug("Application {} exists", application);
                 // fetch it
                 matrix.fetch(application);
                 pcs.lap("fetch");
                 logger.debug("Fetched application {}", application);
                 // check brand
                 if (!application.isCustom()) {
                     logger.error("User {} tried to delete app {} which has brand {}", person, application,
                             application.getBrand());
                     logger.debug(application.dump());
                     matrix.abort();
                     return RestResponse.forbidden();
                 }
                 logger.debug("This application has brand CUSTOM so it can be deleted");
                 // check rights
                 boolean manager = false;
                 // the current user must be a manager of at least one environment to which the application is linked
                 Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, person);
                 List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(matrix, application, AuthorizedAppOnUtil.getPrivateAndPublicSet(),
                         AuthorizedAppOnUtil.getActiveAndInactiveSet());
                 for (AuthorizedAppOn relation : relations) {
                     logger.debug("Application {} is linked to environment {}", application, relation.getComputingEnvironment());
                     if (platforms.containsKey(relation.getComputingEnvironment().getName())) {
                         logger.debug("User {} is manager of environment {} so he is allowed to delete app", person, relation.getComputingEnvironment());
                         manager = true;
                     } else {
                         logger.debug("User {} is not manager of environment {}", person, relation.getComputingEnvironment());
                     }
                 }
                 if (!manager) {
                     logger.warn("User {} wants to delete custom application {} but he is not manager on any environments to which the application is linked", person, application);
                     matrix.abort();
                     return RestResponse.forbidden();
                 }
                 pcs.lap("authorized");
                 // compass async call
                 for (AuthorizedAppOn authorizedAppOn : relations) {
                     async.add(authorizedAppOn.getComputingEnvironment());
                 }
                 pcs.lap("compass");
                 // delete the app
                 matrix.delete(application);
                 pcs.lap("delete");
                 logger.debug("Application {} deleted", application);
                 // delete the product only if it is a custom app or a dynamic app
                 Product product = new Product(id);
                 if (product.exists(matrix)) {
                     pcs.lap("pexist");
                     logger.debug("Product {} exists", product);
                     product.fetch(matrix);
                     pcs.lap("pfetch");
                     logger.debug("Fetched product {}", product);
                     if (!ProductUtil.isCustomApp(product)) {
                         logger.error("User {} wants to delete product {} which is not app nor dynamic:\n{}", person,
                                 product, product.dump());
                         matrix.abort();
                         return RestResponse.forbidden();
                     }
                     product.delete(matrix);
                     pcs.lap("pdelete");
                     logger.debug("Product {} deleted", product);
                 } else {
                     logger.debug("Product {} does not exist", product);
                 }
                 // commit after cleaning cache
                 AppsServices.clearApplicationCache(matrix);
                 if (matrix.commitWithCheck()) {
                     pcs.lap("commit").log();
                     async.start();
                     return RestResponse.success(catalog.getMessage("app.delete.success"));
                 }
                 logger.error("DELETE /apps commit FAILED when it should have worked. Please check mql errors and java exceptions.");
                 return RestResponse.serverError(catalog);
             } catch (MatrixException | MQLException e) {
                 logger.error("Exception in DELETE /apps", e);
                 return RestResponse.abortSevere(matrix, catalog);
             }
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * Get an application
     *
     * @param request the http request
     * @param id the app id
     * @throws MatrixException if an infrastructure exception occurs
     * @throws IOException if a stream problem occurs
     */
    @GET
    @Produces ({"application/ds-json", "application/json", "application/xml"})
    public Response getApplication(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("id") String id)
            throws MatrixException, IOException {
        PCS pcs = new PCS("get-apps");
        matrix.db.Context authenticatedContext = getAuthenticatedContext(request,false);
        Matrix matrix = new Matrix(authenticatedContext);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, matrix));
        if (id.isEmpty()) {
            return RestResponse.badRequest("id cannot be empty");
        }
        try {
            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");
            AppsServices appsServices = new AppsServices(request, matrix);

            Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            Application application = new Application(id);
            if(matrix.exists(application)) {
                matrix.fetch(application);
            } else {
                return RestResponse.forbidden();
            }
            pcs.lap("fetch");
            // strip the leading slash from url and config
            if(application.getUrl().startsWith("/")) {
                application.setUrl(application.getUrl().substring(1));
            }
            if(application.getConfig().startsWith("/")) {
                application.setConfig(application.getConfig().substring(1));
            }
            List<String> resourceParams = new ArrayList<>();
            resourceParams.add("CEnv User Role");
            resourceParams.add("CEnv User State");
            resourceParams.add("CEnv User Visibility");
            List<String> platformspParams = new ArrayList<>();
            platformspParams.add("Environment Name");
            platformspParams.add("Environment Type");
            platformspParams.add("Linked Environment");
            List<HasMembers> hasMembers = PersonUtil.getHasMembersRelations(matrix,person,resourceParams,platformspParams);
            Map<String, ComputingEnvironment> accessibleResources = HasMembersUtil.toComputingEnvironmentMap(hasMembers);
            Map<String, ComputingEnvironment> platforms = new HashMap<>();
            boolean isAdminOnAPlatform = false;
            for (HasMembers item : hasMembers) {
                if(item.isActive() && item.isGranted() && item.getComputingEnvironment().isPlatform()) {
                    if(item.isAdmin()) {
                        isAdminOnAPlatform = true;
                    }
                    platforms.put(item.getComputingEnvironment().getName(), item.getComputingEnvironment());
                }
            }

            if(application.isCustom()) {
                // compute accessibility
                boolean isAccessibleTmp = false;

                // check by role
                List<AuthorizedAppOn> authorizedAppOnRelations =
                        ApplicationUtil.getAuthorizedAppOnRelations(matrix, application, null, null);
                for (AuthorizedAppOn authorizedAppOnRelation : authorizedAppOnRelations) {
                    if (authorizedAppOnRelation.isPublic() && platforms.get(authorizedAppOnRelation.getComputingEnvironment().getName()) != null) {
                        isAccessibleTmp = true;
                    }
                }

                // check by ownership
                if(!isAccessibleTmp && !PersonServices.getApplications(matrix, person.getName(),
                        accessibleResources.keySet()).getApplications().contains(application.getName())) {
                    logger.error("User {} does not own application {}", person.getName(), application.getName());
                    return RestResponse.forbidden();
                }
            } else {
                // compute accessibility
                boolean isAccessibleTmp = false;
                List<Application> existingAppsInEnvironment = AppsServices.getFilteredApplicationsCached(matrix, appsServices.isOnPremises(),
                        false, appsServices.getIfweURL(), "", isAdminOnAPlatform);
                Map<String, Application> visibleAppsMap = ApplicationUtil.toMap(existingAppsInEnvironment);
                if (visibleAppsMap.containsKey(application.getName())) {
                    UserApplications userAppsResult = PersonServices.getApplications(matrix, person.getName(),
                            accessibleResources.keySet());
                    if (userAppsResult.getApplications().contains(application.getName())) {
                        isAccessibleTmp = true;
                    } else {
                        // check derivative
                        for (String userAppName : userAppsResult.getApplications()) {
                            Application userApp = visibleAppsMap.get(userAppName);
                            if (userApp != null && userApp.getAppType().equals(Application.Type.Aggregate)) {
                                if (packagingServices.product(userAppName).getDerivative().contains(application.getName())) {
                                    isAccessibleTmp = true;
                                }
                            }
                        }

                    }
                }
                // the app is visible but not in user apps nor in aggregate apps
                if (!isAccessibleTmp &&
                        !"none".equalsIgnoreCase(application.getQuadrant().toString()) &&
                        !"NETFEOP_AP".equalsIgnoreCase(application.getName()) &&
                        !"X3DGRAF_AP".equalsIgnoreCase(application.getName()) &&
                        !"NETMIOP_AP".equalsIgnoreCase(application.getName())) {
                    logger.error("User {} does not own application {}", person.getName(), application.getName());
                    return RestResponse.forbidden();
                }
            }

            WidgetApp appResult = new WidgetApp();
            boolean onCloud = EnvPropertyUtil.isCloud(matrix.getContext());
            appResult.setIcon(application.getIcon(appsServices.getMyappsIconURL()));
            appResult.setId(application.getName());
            String title = application.getDisplayName().isEmpty() ? application.getName() : application.getDisplayName();
            appResult.setTitle(application.isCustom() ? title : StringUtil.unescape(title));

            if(application.getState().equalsIgnoreCase("Static") || application.isCustom()) {
                logger.debug("Application {} is a static or custom application", application);
                appResult.setLaunchInfos(application.getUrl());
                if(null != application.getConfig() && !application.getConfig().isEmpty()) {
                    appResult.setConfig(application.getConfig());
                }
            } else {
                logger.debug("Application {} is NOT a static or custom application", application);
                logger.debug("Application {} has service {}", application, application.getService());
                if(application.getTags().equals("admin") && !isAdminOnAPlatform) {
                    logger.warn("User is not manager of platform a platform so he cannot get app");
                    matrix.abort();
                    return RestResponse.forbidden();
                }
                if (application.getService().equals(Application.Service.IFWE)) {
                    String ifweURL = URLUtil.addSlashIfNeeded(appsServices.getIfweURL());
                    appResult.setLaunchInfos(ifweURL+application.getUrl());
                    if(!application.getConfig().isEmpty()) {
                        appResult.setConfig(ifweURL+application.getConfig());
                    }
                    Map<String, Object> wapLaunchInfos = getLaunchInfos(logger, appsServices, application);
                    appResult.setChecksum((String) wapLaunchInfos.get("appSecurity"));
                } else {
                    logger.debug("Platforms [{}]", Util.dump(platforms.keySet()));
                    Map<String, Service> servicesMap = new HashMap<>();
                    if (!appsServices.isOnPremises()) {
                        Set<String> serviceParams = new HashSet<>();
                        serviceParams.add("Service CEnv");
                        serviceParams.add("Service Name");
                        serviceParams.add("Service URL");
                        serviceParams.add("Service Version");
                        serviceParams.add("Service Credentials");
                        List<Service> services = ServiceUtil.fetchServices(matrix, platforms.keySet(), serviceParams);
                        servicesMap = ServiceUtil.toMap(services);
                        logger.debug("Fetched services [{}]", Util.dump(servicesMap.keySet()));
                    }
                    // stop at the first environment on which the app can be added
                    for (Map.Entry<String, ComputingEnvironment> entry : platforms.entrySet()) {
                        ComputingEnvironment environment = entry.getValue();
                        Map serviceUrls = URLServices.getServiceURL(matrix, environment.getName(), onCloud);
                        Map<String, Object> appLaunchInfos = getWidgetLaunchInfos(
                                logger,
                                appsServices,
                                application,
                                environment.getName(),
                                servicesMap,
                                "",
                                null,
                                "",
                                "",
                                serviceUrls,
                                onCloud);
                        appResult.setConfig((String) appLaunchInfos.get("appConfig"));
                        appResult.setChecksum((String) appLaunchInfos.get("appSecurity"));
                        appResult.setLaunchInfos((String) appLaunchInfos.get("appURL"));
                        boolean addApp = (boolean) appLaunchInfos.get("addApp");
                        if (addApp) {
                            break;
                        }
                    }
                }
            }
            appResult.setTrusted(true);
            appResult.setIsolationLevel(application.getIsolationLevel());
            matrix.commit();
            pcs.lap("commit").log();
            return RestResponse.success(appResult, request, pcs, RestUtil.noCache()).build();
        } catch (Exception e) {
            logger.error("Exception in GET /apps", e);
            matrix.abortIfActive();
            return RestResponse.serverError(e.getMessage());
        } finally {
            authenticatedContext.shutdown();
        }
    }

    /**
     * Get application launch infos
     *
     * @param request the http request
     * @param id the app id
     * @param os the user os
     * @param objectId the object id for param
     * @param contextId the context id or empty for a native app
     * @param envId the environment id
     * @throws MatrixException if an infrastructure exception occurs
     * @throws IOException if a stream problem occurs
     */
    @GET
    @Path ("/launch")
    @Produces ("text/plain")
    public Response getApplicationLaunchInfos(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("id") String id,
                                              @DefaultValue("") @QueryParam ("os") String os, @DefaultValue("") @QueryParam ("objid") String objectId, @DefaultValue("") @QueryParam ("contextid") String contextId,
                                              @DefaultValue("") @QueryParam ("envid") String envId)
            throws MatrixException, IOException {
        PCS pcs = new PCS("get-apps-launch");
        try (matrix.db.Context authenticatedContext = getAuthenticatedContext(request,false)) {
            Matrix matrix = new Matrix(authenticatedContext);
            pcs.lap("authenticate");
            logger.info(RestUtil.dump(request, matrix));
            // check id
            if (id.isEmpty()) {
                return RestResponse.badRequest("id is required");
            }
            // check envid
            if (envId.isEmpty()) {
                return RestResponse.badRequest("envid is required");
            }
            try {
                // start a transaction
                matrix.beginTransactionReadWrite();
                pcs.lap("transaction");
                // declare
                Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
                matrix.existsAndFetch(person);
                AppsServices appsServices = new AppsServices(request, matrix);
                Application application = new Application(id);
                matrix.fetch(application);
                // declare the compute launchinfos environment
                ComputingEnvironment computingEnvironment = new ComputingEnvironment(envId);
                matrix.fetch(computingEnvironment);
                pcs.lap("fetch");
                // check if it is a WU
                if (computingEnvironment.isWU()) {
                    logger.error("Cannot compute launch infos on a WU {}", computingEnvironment);
                    matrix.abort();
                    return RestResponse.badRequest("launchinfos cannot be computed on a WU");
                }
                String launchInfos;
                if(application.getState().equalsIgnoreCase("Static") || application.isCustom()) {
                    launchInfos = application.getUrl();
                } else {
                    Affinity affinity = AffinityUtil.fetch(matrix, person);
                    Set<String> environments = new HashSet<>();
                    environments.add(envId);
                    Set<String> services = new HashSet<>();
                    services.add("Service CEnv");
                    services.add("Service Name");
                    services.add("Service URL");
                    services.add("Service Version");
                    services.add("Service Credentials");
                    List<Service> servicesList = ServiceUtil.fetchServices(matrix, environments, services);
                    Map<String, Service> servicesMap = ServiceUtil.toMap(servicesList);
                    logger.debug("Fetched services [{}]", Util.dump(servicesMap.keySet()));
                    Map<String, Object> nativeAppLaunchInfosResult = getNativeAppLaunchInfos(
                            logger,
                            matrix,
                            appsServices,
                            application,
                            null,
                            os,
                            objectId,
                            affinity,
                            computingEnvironment,
                            servicesMap,
                            false,
                            contextId,
                            person,
                            null);
                    String appLaunchInfos = (String) nativeAppLaunchInfosResult.get("launchInfos");
                    String appExe = application.getExe();
                    if (!application.getExe().endsWith(".exe")) {
                        appExe = appExe + ".exe";
                    }
                    launchInfos = appExe +  " " + appLaunchInfos ;
                }
                pcs.lap("launchinfos");
                // commit
                matrix.commit();
                pcs.lap("commit").log();
                return RestResponse.success(launchInfos, request, pcs, RestUtil.noCache()).build();
            } catch (MatrixException | MQLException e) {
                logger.error("Exception in GET /apps/launch", e);
                return RestResponse.serverError(e.getMessage());
            }
        }
    }

    /**
     * Check if this app is updated when following a tenant change
     *
     * @param application the application object
     * @return true if it is updated, false otherwise
     */
    private boolean isTenantAware(Application application) {
        boolean result = true;
        if (application.getState().equalsIgnoreCase("Static") || (application.getService().equals(Application.Service.IFWE) && !application.isTenantDependant())) {
            result = false;
        }
        return result;
    }
}
