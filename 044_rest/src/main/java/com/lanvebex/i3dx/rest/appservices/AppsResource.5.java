package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.ApplicationComparator;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRich;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRichApp;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRichAppPlatform;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassWrapper;
import com.lanvebex.i3dx.rest.appsmngttypes.Quadrant;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource under /apps that builds the per-user compass (roles, apps, services) as XML from
 * the user's environments, licenses and affinities.
 */
@Path("/apps")
public class AppsResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(AppsResource.class);

	@GET
	@Path("/compassrich")
	@Produces({"application/xml"})
	public Response getCompassRich(@Context HttpServletRequest req, @DefaultValue("") @QueryParam("envid") String envid, @DefaultValue("") @QueryParam("objid") String objid,
	        @DefaultValue("") @QueryParam("objtype") String objtype, @DefaultValue("") @QueryParam("contextid") String contextidargin, @DefaultValue("") @QueryParam("webonly") String webonlyargin,
	        @DefaultValue("") @QueryParam("os") String os, @DefaultValue("") @QueryParam("processes") String processes, @DefaultValue("") @QueryParam("id") String locid,
	        @QueryParam("zip") boolean zip)
	        throws MatrixException, IOException {
		PCS pcs = new PCS("get-apps-compassrich");
		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", req.getLocale());

		matrix.db.Context ctx = getAuthenticatedContext(req, false);
		Matrix matrix = new Matrix(ctx);
		pcs.lap("authenticate");
		boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());
		boolean isMotorizedPayment = false;

		logger.info(RestUtil.dump(req, matrix));

		String launchInfos = "";
		String appConfig = "";
		// Only "true" in any case or "1" turns web-only on; any other value, including empty,
		// leaves it off.
		boolean webonly = webonlyargin.equalsIgnoreCase("true") || webonlyargin.equals("1");
		try {

			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Person p = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(p);
			// get appSection affinity
			Affinity a = AffinityUtil.fetch(matrix, p);
			JsonObject jsonSectionState = getJSONSectionState(a);
			pcs.lap("user");

			CompassRich out = new CompassRich();
			// When the caller's id still matches the stored compass id, only the id is returned
			// and everything below is skipped; the full build runs only when the compass changed.
			if (!PersonServices.compassChanged(matrix, a, locid)) {
				logger.debug("Compass id is {}", locid);
				out.setId(locid);
				logger.debug("Compass ID has not changed for user {}", p);
				return RestResponse.success(out, req, pcs, RestUtil.noCache()).build();
			}
			logger.debug("Compass ID has changed for user {}", p);

			pcs.lap("changed");

			CompassServices ls = new CompassServices();
			com.lanvebex.i3dx.rest.appsmngttypes.CompassServices eservices = null;
			com.lanvebex.i3dx.rest.appsmngttypes.CompassServices services = null;

			CompassServices.XCompany lXcomp = ls.getXCompPlatform(matrix, p);
			Map<String, Set<String>> platformsByRole = lXcomp.getPlatformsByRole();
			Map<String, Set<String>> rolesLicensed = lXcomp.getLiscensedPlatforms();
			pcs.lap("getXCompPlatform");

			logger.trace("YGD1 platformsByRole - init : {}", platformsByRole);
			logger.trace("YGD1 rolesLicensed : {}", rolesLicensed);

			AppsServices as = new AppsServices(req, matrix);
			pcs.lap("appsServices");
			boolean isInternalOrVPC = EnvPropertyUtil.isVPC(matrix);
			boolean isOnPremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());

			String contextid = "";
			// An object id is only accepted with a Swym context (it then becomes the context id
			// and objid is cleared), on premise, or with an envid; any other combination aborts
			// the request.
			if (!objid.isEmpty()) {
				if (contextidargin.equalsIgnoreCase("Swym")) {
					contextid = objid;
					objid = "";
				} else if (isOnPremise || !envid.isEmpty()) {
					contextid = "";
				} else {
					logger.error("compassrich called with envid NULL while object id is {}", objid);
					return RestResponse.abortSevere(matrix, nls);
				}

			}
			pcs.lap("object");

			String ifwe = as.getIfweURL();
			String iconurl = as.getMyappsIconURL();

			pcs.lap("urls");

			// get favorite apps
			String fav = a.getAffinity("favorite_apps");
			if (fav != null) {
				out.setFavorite(fav.replaceAll(";", ","));
			} else
				out.setFavorite("");
			pcs.lap("favorite");

			String preferredInstall = a.getAffinity("preferred_Install");

			pcs.lap("preferred-install");

			List<String> selCarolTypes = new ArrayList<String>();
			selCarolTypes.add("CEnv User Role");
			selCarolTypes.add("CEnv User State");

			List<String> selCarolPF = new ArrayList<String>();
			selCarolPF.add("Environment Name");
			selCarolPF.add("Environment Type");
			selCarolPF.add("Environment Public");
			selCarolPF.add("Environment Geo");

			List<HasMembers> members = PersonUtil.getHasMembersRelations(matrix, p, selCarolTypes, selCarolPF);
			pcs.lap("has-members-relations");

			Set<String> listEnv = new HashSet<String>();
			for (HasMembers m : members) {
				listEnv.add(m.getComputingEnvironment().getName());
			}
			AvailabilityEnvironments availabilities = AvailabilityServices.availabilityDSLS(matrix, listEnv);
			pcs.lap("availability-dsls");

			Map<String, ComputingEnvironment> nonExpiredEnv = new HashMap<String, ComputingEnvironment>();
			Map<String, ComputingEnvironment> nonExpiredAdminEnv = new HashMap<String, ComputingEnvironment>();
			Map<String, ComputingEnvironment> nonExpiredPlatformEnv = new HashMap<String, ComputingEnvironment>();
			Map<String, ComputingEnvironment> nonExpiredNonPlatformEnv = new HashMap<String, ComputingEnvironment>();

			// Inactive and expired memberships are dropped here, so every later map (all, admin,
			// platform, non-platform) holds only live environments keyed by name; a later
			// membership with the same name overwrites an earlier one.
			for (HasMembers m : members) {
				if (!m.isActive())
					continue;

				// this code prevents being "logged in" to an expired Platform
                           if (m.getComputingEnvironment().isPlatform()){
                                   // we do now check the platform license for main license
                                   boolean expired = true;
                                   // A platform counts as live only if at least one of its
                                   // licenses has a trigram in the platform license set with a
                                   // total above zero; otherwise the membership is skipped and the
                                   // platform is treated as expired everywhere below.
                                   for (Map.Entry<License, Availability> pElem : availabilities.get(m.getComputingEnvironment().getName()).get().entrySet()){
                                           License lic = pElem.getKey();
                                           if ( ProductUtil.platformLicenseSet().contains(lic.getTrigram()) && pElem.getValue().getTotal() > 0 ){
                                                   expired = false;
                                                   break;
                                           }
                                   }
                                   if (expired) {
                                           logger.info("Could not find any main license for platform {}, consider platform as expired",m.getComputingEnvironment());
                                           continue;
                                   }
                           }

				if (m.isAdmin()) {
					nonExpiredAdminEnv.put(m.getComputingEnvironment().getName(), m.getComputingEnvironment());
				}
				nonExpiredEnv.put(m.getComputingEnvironment().getName(), m.getComputingEnvironment());
				if (m.getComputingEnvironment().isPlatform()) {
					nonExpiredPlatformEnv.put(m.getComputingEnvironment().getName(), m.getComputingEnvironment());
				} else {
					nonExpiredNonPlatformEnv.put(m.getComputingEnvironment().getName(), m.getComputingEnvironment());
				}
			}
			pcs.lap("expired-environments");

			// The last flag tells the filter whether the user administers at least one live
			// environment.
			List<Application> applications = AppsServices.getFilteredApplicationsCached(matrix, isOnPremise, true, ifwe, os, !nonExpiredAdminEnv.isEmpty());
			pcs.lap("applications");
			// VPC server appends NETFEOP_AP and X3DGRAF_AP application to the list after applying the filter from cache.
			if (isInternalOrVPC) {
				Application nata = new Application("NETFEOP_AP");
				matrix.fetch(nata);
				applications.add(nata);

				Application x3dgra = new Application("X3DGRAF_AP");
				matrix.fetch(x3dgra);
				applications.add(x3dgra);
			}
			Map<String, Application> mapApps = ApplicationUtil.toMap(applications);

			PackagingServices packagingServices = new PackagingServices();
			Map<Product, Product> prerequisite = packagingServices.prerequisite();
			ProductServices.hydrateNLSTitles(prerequisite.values(), req.getLocale());
			pcs.lap("prerequesite");

			UserApplications ua;
			// On premise the processes parameter narrows the applications; otherwise it is not
			// used and the role-to-platform and licensed-platform maps are passed instead.
			if (isOnPremise) {
				ua = PersonUtil.getApplications(matrix, p.getName(), nonExpiredEnv.keySet(), Util.csvToSet(processes), prerequisite);
			} else {
				ua = PersonUtil.getApplications(matrix, p.getName(), nonExpiredEnv.keySet(), null, prerequisite, platformsByRole, rolesLicensed);
			}
			pcs.lap("user-applications");

			// For custom apps, they are not part of the product BOM
			// they as associated to custom role through role apps attribute
			// plus custom app can be given to a platform environment directly
			for (Map.Entry<String, ComputingEnvironment> entrySet : nonExpiredPlatformEnv.entrySet()) {
				ComputingEnvironment cenv = entrySet.getValue();

				List<String> selCarolApps = new ArrayList<String>();
				selCarolApps.add("App Brand");
				selCarolApps.add("App Config");
				selCarolApps.add("App Deployment");
				selCarolApps.add("App Display Name");
				selCarolApps.add("App Exe");
				selCarolApps.add("App Error");
				selCarolApps.add("App Icon");
				selCarolApps.add("App Installation");
				selCarolApps.add("App Launcher");
				selCarolApps.add("App Name");
				selCarolApps.add("App Supported OS");
				selCarolApps.add("App Quadrant");
				selCarolApps.add("App Section");
				selCarolApps.add("App Service");
				selCarolApps.add("App Source");
				selCarolApps.add("App State");
				selCarolApps.add("App Tags");
				selCarolApps.add("App Type");
				selCarolApps.add("App URL");
				selCarolApps.add("App Workbench");
				List<AuthorizedAppOn> aao = ComputingEnvironmentUtil.getPublicActiveCustomApps(matrix, cenv, selCarolApps);
				for (AuthorizedAppOn a2 : aao) {
					ua.add(a2.getApplication().getName(), cenv.getName(), "CUSTOM_APP_PUBLIC");
					if (!platformsByRole.containsKey(a2.getApplication().getName())) {
						platformsByRole.put(a2.getApplication().getName(), new HashSet<String>());
					}
					platformsByRole.get(a2.getApplication().getName()).add(cenv.getName());
				}
			}
			pcs.lap("custom-apps");
			// Map to keeps track of the role/apps relationships per environment
			Map<String, Map<String, Role>> roleAppByCenv = new HashMap<String, Map<String, Role>>();

			// roleAppByCenv gets one entry per live platform, even when it has no roles, and each
			// role's apps add that platform to platformsByRole.
			for (ComputingEnvironment cenv : nonExpiredPlatformEnv.values()) {

				Map<String, Role> rolesMap = new HashMap<String, Role>();
				roleAppByCenv.put(cenv.getName(), rolesMap);
				List<String> selCarolRole = new ArrayList<String>();
				selCarolRole.add("Role Apps");
				selCarolRole.add("Role Description");
				selCarolRole.add("Role Display Name");
				selCarolRole.add("Role Icon");
				selCarolRole.add("Role Icon Disabled");
				selCarolRole.add("Role Name");

				// get role/apps relationship for the current environment
				List<AuthorizedRoleOn> roles = ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(matrix, cenv, null, selCarolRole);

				for (AuthorizedRoleOn r : roles) {
					rolesMap.put(r.getRole().getName(), r.getRole());
					// Map role/apps to the application
					for (String ra : r.getRole().getRoleApps().split(",")) {
						if (!platformsByRole.containsKey(ra)) {
							platformsByRole.put(ra, new HashSet<String>());
						}
						// Add platform name to the set of platforms granting
						// that role application
						platformsByRole.get(ra).add(cenv.getName());
					}
				}
			}
			pcs.lap("custom-roles");
			logger.trace("YGD1 platformsByRole - apps : {}", platformsByRole);

			// extract environment name set from the application names/icons list
			Set<String> envSet = new HashSet<String>();

			envSet.addAll(ua.getEnvironments());

			// add the attaching env names for custom roles that do not contains
			// apps and also the custom apps
			envSet.addAll(nonExpiredPlatformEnv.keySet());
			pcs.lap("extract");
			// fetch service
			Set<String> serviceSelect = new HashSet<String>();
			serviceSelect.add("Service CEnv");
			serviceSelect.add("Service Name");
			serviceSelect.add("Service URL");
			serviceSelect.add("Service Version");
			serviceSelect.add("Service Credentials");

			Set<Service> serviceSet = ServiceUtil.fetchServices(matrix, envSet, serviceSelect);

			Map<String, Service> mapService = ServiceUtil.toMap(serviceSet);

			logger.trace("Fetched services [{}]", Util.dump(mapService.keySet()));
			pcs.lap("services");
			Set<Application> lmaApps = new HashSet<Application>();

			Set<String> appSet = ua.getApplications();

			// Add the apps of the custom roles granted on each environment
			for (Map.Entry<String, HashSet<String>> ea : ua.getEnvironmentsProducts().entrySet()) {
				String cenv = ea.getKey();

				HashSet<String> apps = ea.getValue();

				Map<String, Role> rolesMap = roleAppByCenv.get(cenv);
				// Skip environments without roles
				if (rolesMap == null || rolesMap.isEmpty())
					continue;

				for (String p1 : apps) {

					// Skip custom apps
					if (p1.equals("CUSTOM_APP_PUBLIC")) {
						continue;
					}
					Product product = prerequisite.get(new Product(p1));
					// Found a product with a custom role
					if (ProductUtil.isCustomRole(product)) {
						// This lookup assumes the custom role is present in the role map of the
						// same environment.
						Role r = rolesMap.get(product.getName());
						// split role apps
						Set<String> rolesSet = Util.csvToSet(r.getRoleApps());

						// Update the UserApplication instance with the new apps
						// linked to the current role
						for (String ra : rolesSet) {
							ua.add(ra, cenv, product.getName());
						}
					}
				}
			}

			Map<String, String> appNames = new HashMap<String, String>();

			List<Application> richApps = new ArrayList<Application>();
			// appSet was read before the custom-role loop above and is the live set from ua, so
			// apps added there count as granted here too.
			for (Application app : applications) {

				logger.debug("Applications from cache {}", app.getName());
				boolean isInApps = appSet.contains(app.getName());
				if (app.isCustom() && isInApps) {
					appNames.put(app.getName(), app.getAppName());
				}

				// LMA apps are collected whether or not the user holds them; they are emitted
				// separately after the main loop.
				if (app.getSection().equalsIgnoreCase("lma")) {
					lmaApps.add(app);
				}
				if (isInApps) {
					richApps.add(app);
				}
			}

			pcs.lap("prepare");
			// Sorting before the loop fixes the order in which apps appear in the response.
			Collections.sort(richApps, new ApplicationComparator(req.getLocale()));
			pcs.lap("sort");

			HashSet<String> dlsRoleWithoutApp = new HashSet<String>();
			out.setRoles(getCompassRoleSection(matrix, nls, req.getLocale(), p, members, nonExpiredNonPlatformEnv.keySet(), nonExpiredPlatformEnv.keySet(), availabilities,
			                ua, applications, nonExpiredEnv, iconurl, a, isMotorizedPayment, dlsRoleWithoutApp, nonExpiredAdminEnv, prerequisite, roleAppByCenv, zip,
			                jsonSectionState, rolesLicensed, platformsByRole, null, as.getMyappsResourceURL()));
			logger.debug("Roles without apps are {}", dlsRoleWithoutApp);
			pcs.lap("process");
			// Process the filtered application list
			for (Application app : richApps) {
				// For node aggregata specific treatment
				boolean addApp = app.getAppType().equals(Application.Type.Aggregate);
				launchInfos = "";
				appConfig = "";
				String envInfos = "";
				String shortcutLaunchInfos = "";
				boolean appPresent = false;
				String apptype = "";
				CompassRichApp richApp = new CompassRichApp();
				richApp.setSwymIntegration(app.getSwymIntegration());
				if (app.getOpenCommand() != null)
					richApp.setOpenCommand(app.getOpenCommand());
				else {
					String o = CompassConfig.getOpenCommand(app.getName());
					if (o != null)
						richApp.setOpenCommand(o);
				}

				if (!app.getAddin().isEmpty())
					richApp.getAddin().addAll(Util.csvToList(app.getAddin()));
				else {
					richApp.getAddin().addAll(CompassConfig.getAddin(app.getName()));
				}
				richApp.setId(app.getName());
				richApp.setQuadrant(getXSDQuadrant(app.getQuadrant()));
				richApp.setTitle(app.getDisplayName());

				String appTooltip = app.getAppName();
				if (appTooltip.isEmpty()) {
					appTooltip = app.getDisplayName();
				}
				richApp.setTooltip(appTooltip);

				// if zip, leave the icon url out
				richApp.setIcon(app.getIcon(zip ? "" : iconurl));

				richApp.setBrand(app.getBrand());

				
				String section;
				
				// Aggregates are always shown as widgets in the MYA section; their platforms are
				// listed only when none of the derivative apps is native or web, ignoring Search
				// quadrant items.
				if (app.getAppType().equals(Application.Type.Aggregate)) {
					section = "MYA";
					Product product = new Product(app.getName());
					product = packagingServices.product(app.getName());
					richApp.setSection(section);
					richApp.setLaunchInfos("");

					if (ua.getEnvironmentsByApplication(app.getName()) != null) {
						Set<String> listOfEnv = null;
						if (app.getTags().equalsIgnoreCase("admin")) {
							listOfEnv = nonExpiredAdminEnv.keySet();
						} else {
							listOfEnv = nonExpiredPlatformEnv.keySet();
						}

						// On cloud the candidate platforms are limited to those that grant the app
						// by role; a missing entry in platformsByRole is passed as null to the
						// intersection.
						if (isCloud) {
							listOfEnv = Util.intersect(platformsByRole.get(app.getName()), listOfEnv);
							logger.trace("YGD1 - 1 App : {} platformsByRolesize = {}", app.getName(), listOfEnv.size());
						}

						richApp.setType(Application.Type.Widget.name());

						// check if aggregata associated with spinoff offers or with widget
						List<Application> webItems = new ArrayList<Application>();
						List<Application> nativeItems = new ArrayList<Application>();
						List<Application> widgetItems = new ArrayList<Application>();
						for (String appProd : product.getDerivative()) {
							if (mapApps.containsKey(appProd)) {
								Application aa = mapApps.get(appProd);
								if (aa.getAppType().equals(Application.Type.Native) && !aa.getQuadrant().equals(Application.Quadrant.Search))
									nativeItems.add(aa);
								if (aa.getAppType().equals(Application.Type.Web) && !aa.getQuadrant().equals(Application.Quadrant.Search))
									webItems.add(aa);
								if (aa.getAppType().equals(Application.Type.Widget) && !aa.getQuadrant().equals(Application.Quadrant.Search))
									widgetItems.add(aa);
							}
						}

						boolean addApp1 = true;

						if (nativeItems.size() == 0 && webItems.size() == 0) {
							boolean first = true;

							for (String cenv : listOfEnv) {
								// The standalone url is computed from the first platform only and
								// applies to the whole app.
								if (first) {
									// first call to compute standalone url.
									Map<String, String> surl = ls.getServiceURL(matrix, cenv, isCloud);
									Map<String, Object> m = getWidgetLaunchInfos(logger, as, app, cenv, mapService, contextid, a, objid, contextidargin, surl, isInternalOrVPC);
									addApp1 = (Boolean) m.get("addApp");
									addApp = addApp || addApp1;
									if (null != m.get("appStandalone") && !((String) m.get("appStandalone")).isEmpty())
										richApp.setLaunchInfos((String) m.get("appStandalone"));
									first = false;
								}

								CompassRichAppPlatform platform = new CompassRichAppPlatform();
								boolean public_platform = cenv.equals("OnPremise");
								ComputingEnvironment env = nonExpiredPlatformEnv.get(cenv);
								if (hidePublicPlatform(env, app))
									continue;

								platform.setId(cenv);
								if (env != null) {
									platform.setName(env.getDisplayName());
								}
								if (!public_platform && env != null) {
									String preferredPlatform = a.getAffinity(app.getName());
									platform.setPreferred(false);
									if (!preferredPlatform.isEmpty() && preferredPlatform.equals(env.getName())) {
										platform.setPreferred(true);
									}
								}
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(cenv) && addApp1) {
									richApp.getPlatforms().add(platform);
								}
							}
						}
					}

				} else if (((section = app.getSection()).equals("MyApps") || section.isEmpty())
				    && (app.getQuadrant().equals(Application.Quadrant.East) || app.getQuadrant().equals(Application.Quadrant.North) || app.getQuadrant().equals(Application.Quadrant.South)
				                    || app.getQuadrant().equals(Application.Quadrant.West) || app.getQuadrant().equals(Application.Quadrant.Play))) {
					richApp.setType(app.getAppType().getType());
					section = "MYA";
					richApp.setSection(section);
					// Static or IFWE-served apps get app-level launch infos and no platform list;
					// for widgets a non-empty standalone url takes precedence over launchInfos.
					if (app.getState().equalsIgnoreCase("Static") || app.getService().equals(Application.Service.IFWE)) {

						Map<String, Object> m = getLaunchInfos(logger, as, app);
						addApp = addApp || (Boolean) m.get("addApp");
						if (null != m.get("appStandalone") && !((String) m.get("appStandalone")).isEmpty() && app.getAppType().equals(Application.Type.Widget))
							richApp.setLaunchInfos((String) m.get("appStandalone"));
						else
						if (!((String) m.get("launchInfos")).isEmpty())
							richApp.setLaunchInfos((String) m.get("launchInfos"));
						if (!((String) m.get("appConfig")).isEmpty())
							richApp.setConfig((String) m.get("appConfig"));
						logger.trace("YGD1 - XX App : {}", app.getName());

					} else if (app.getAppType().equals(Application.Type.Web)) {

						Set<String> listOfEnv = ua.getEnvironmentsByApplication(app.getName());

						if (listOfEnv == null) {
							continue;
						}

						Set<String> listOfEnv2 = new HashSet<String>();
						for (String cenv : listOfEnv) {
							if (cenv.equals("OnPremise")) {
								listOfEnv2.add(cenv);
								continue;
							}
							ComputingEnvironment env = nonExpiredEnv.get(cenv);
							// Skip hidden platforms
							if (hidePublicPlatform(env, app))
								continue;
							if (env != null) {
								// Skip non platfom
								if (!env.isPlatform())
									continue;
								listOfEnv2.add(cenv);
							}
						}

						if (isCloud) {
							listOfEnv2 = Util.intersect(platformsByRole.get(app.getName()), listOfEnv2);
							logger.trace("YGD1 - 2 App : {} platformsByRolesize = {}", app.getName(), listOfEnv2.size());
						}

						// With exactly one candidate platform the app is treated as public: its
						// launch info is set and the loop stops before the platform is added to
						// the list.
						boolean public_platform = listOfEnv2.size() == 1 ? true : false;

						for (String cenv : listOfEnv2) {

							CompassRichAppPlatform platform = new CompassRichAppPlatform();
							boolean public_platform2 = cenv.equals("OnPremise");
							ComputingEnvironment env = nonExpiredPlatformEnv.get(cenv);

							if (hidePublicPlatform(env, app))
								continue;

							platform.setId(cenv);
							if (env != null) {
								platform.setName(env.getDisplayName());
							}
							Map<String, String> surl = ls.getServiceURL(matrix, cenv, isCloud);

							Map<String, Object> m = getWebAppLaunchInfos(logger, as, app, cenv, mapService, contextid, a, objid, false, contextidargin, surl);

							boolean addApp1 = (Boolean) m.get("addApp");
							addApp = addApp || addApp1;
							if (!public_platform2 && env != null) {
								String preferredPlatform = a.getAffinity(app.getName());
								platform.setPreferred(false);
								// The preferred platform comes from the user's affinity keyed by
								// the app name; its url also becomes the app-level launch infos.
								if (preferredPlatform != null && preferredPlatform.equals(env.getName())) {
									platform.setPreferred(true);
									launchInfos = (String) m.get("appURL");
									richApp.setLaunchInfos(launchInfos);
								}
							}
							// launchInfos keeps the value of the last visited platform and is
							// copied to the app after the loop when appPresent is set.
							launchInfos = (String) m.get("appURL");
							platform.setLaunchInfos(launchInfos);
							if (public_platform) {
								break;
							}
							if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(cenv) && addApp1) {
								richApp.getPlatforms().add(platform);
							}
						}
						appPresent = public_platform || richApp.getPlatforms().size() == 1;

					} else if (app.getAppType().equals(Application.Type.Widget)) {

						// retrieve environment containing the app
						if (!ifwe.isEmpty()) {
							Set<String> listOfEnv = ua.getEnvironmentsByApplication(app.getName());
							Set<String> listOfEnv2 = null;

							if (listOfEnv == null) {
								continue;
							}

							if (app.getTags().equalsIgnoreCase("admin")) {
								listOfEnv2 = nonExpiredAdminEnv.keySet();
							} else {
								listOfEnv2 = nonExpiredPlatformEnv.keySet();
							}

							if (isCloud) {
								listOfEnv2 = Util.intersect(platformsByRole.get(app.getName()), listOfEnv2);
								logger.trace("YGD1 - 3 App : {} platformsByRolesize = {}", app.getName(), listOfEnv2.size());
							}
							boolean public_platform = listOfEnv2.size() == 1 ? true : false;

							for (String cenv : listOfEnv2) {

								CompassRichAppPlatform platform = new CompassRichAppPlatform();
								boolean public_platform2 = cenv.equals("OnPremise");
								ComputingEnvironment env = nonExpiredPlatformEnv.get(cenv);

								// Skip hidden platforms
								if (hidePublicPlatform(env, app))
									continue;

								platform.setId(cenv);
								if (env != null) {
									platform.setName(env.getDisplayName());
								}

								Map<String, String> surl = ls.getServiceURL(matrix, cenv, isCloud);

								Map<String, Object> m = getWidgetLaunchInfos(logger, as, app, cenv, mapService, contextid, a, objid, contextidargin, surl, isInternalOrVPC);
								if (!public_platform2 && env != null) {
									String preferredPlatform = a.getAffinity(app.getName());
									platform.setPreferred(false);
									if (!preferredPlatform.isEmpty() && preferredPlatform.equals(env.getName())) {
										platform.setPreferred(true);
										launchInfos = (String) m.get("appURL");
										richApp.setLaunchInfos(launchInfos);

										if (null != m.get("appConfig") && !((String) m.get("appConfig")).isEmpty()) {
											appConfig = (String) m.get("appConfig");
											richApp.setConfig(appConfig);
										}
									}
								}
								boolean addApp1 = (Boolean) m.get("addApp");
								addApp = addApp || addApp1;

								launchInfos = (String) m.get("appURL");
								platform.setLaunchInfos(launchInfos);

								if (null != m.get("appStandalone") && !((String) m.get("appStandalone")).isEmpty()) {
									launchInfos = (String) m.get("appStandalone");
									platform.setLaunchInfos(launchInfos);
								}
								// Overwritten with the standalone url, which may be null, so that
								// is what the final copy to the app uses.
								launchInfos = (String) m.get("appStandalone");

								if (null != m.get("appConfig") && !((String) m.get("appConfig")).isEmpty()) {
									appConfig = (String) m.get("appConfig");
								}
								if (public_platform) {
									break;
								}
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(cenv) && addApp1) {
									richApp.getPlatforms().add(platform);
								}
							}

							appPresent = public_platform || richApp.getPlatforms().size() == 1;
						}
					} else if (app.getAppType().equals(Application.Type.Native)) {
						// In web-only mode native apps are removed entirely.
						if (!webonly) {
							richApp.setInstall(preferredInstall);
							richApp.setExeName(app.getExe());
							richApp.setWorkbench(app.getWorkbench());
							if (!isOnPremise) {
								Set<String> listOfEnv = new HashSet<String>();
								for (Map.Entry<String, ComputingEnvironment> e1 : nonExpiredPlatformEnv.entrySet()) {
									listOfEnv.add(e1.getValue().getName());
								}

								if (isCloud) {
									listOfEnv = Util.intersect(platformsByRole.get(app.getName()), listOfEnv);
									logger.trace("YGD1 - 4 App : {} platformsByRolesize = {}", app.getName(), listOfEnv.size());
								}

								// Here public depends on the number of live platforms, not on the
								// filtered list, so a single platform is always added before
								// stopping.
								boolean public_platform = nonExpiredPlatformEnv.size() == 1 ? true : false;

								for (String cenv : listOfEnv) {
									ComputingEnvironment env = nonExpiredPlatformEnv.get(cenv);
									if (hidePublicPlatform(env, app))
										continue;
									CompassRichAppPlatform platform = new CompassRichAppPlatform();

									platform.setId(env.getName());
									platform.setName(env.getDisplayName());

									Map<String, Object> m = getNativeAppLaunchInfos(logger, matrix, as, app, null, os, objid, a, env, mapService, false, contextidargin, p, null);

									boolean addApp1 = (Boolean) m.get("addApp");
									addApp = addApp || addApp1;
									String preferredPlatform = a.getAffinity(app.getName());
									platform.setPreferred(false);
									if (preferredPlatform != null && preferredPlatform.equals(env.getName())) {
										platform.setPreferred(true);
										launchInfos = (String) m.get("launchInfos");
										richApp.setLaunchInfos(launchInfos);
										richApp.setEnvInfos((String) m.get("envInfos"));
										richApp.setShortcutLaunchInfos((String) m.get("shortcutLaunchInfos"));
									}

									launchInfos = (String) m.get("launchInfos");
									platform.setLaunchInfos(launchInfos);
									envInfos = (String) m.get("envInfos");
									platform.setEnvInfos(envInfos);
									shortcutLaunchInfos = (String) m.get("shortcutLaunchInfos");
									platform.setShortcutLaunchInfos(shortcutLaunchInfos);
									// only one platform: add it and stop
									if (public_platform) {
										richApp.getPlatforms().add(platform);
										break;
									}
									// add the platform when it grants the app
									if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(env.getName()) && addApp1) {
										richApp.getPlatforms().add(platform);
									}
								}

								appPresent = public_platform || richApp.getPlatforms().size() == 1;
							} else {
								// On premise a single OnPremise platform is built from an unnamed
								// environment and always added to the list.
								Map<String, Object> m = getNativeAppLaunchInfos(logger, matrix, as, app, null, os, objid, a, new ComputingEnvironment(""), mapService, false, contextidargin, p, null);

								richApp.setLaunchInfos((String) m.get("launchInfos"));
								richApp.setEnvInfos((String) m.get("envInfos"));

								richApp.setShortcutLaunchInfos((String) m.get("shortcutLaunchInfos"));
								boolean addApp1 = (Boolean) m.get("addApp");
								addApp = addApp || addApp1;

								CompassRichAppPlatform platform = new CompassRichAppPlatform();

								platform.setId("OnPremise");
								platform.setName("OnPremise");
								platform.setLaunchInfos((String) m.get("launchInfos"));
								platform.setEnvInfos((String) m.get("envInfos"));

								platform.setShortcutLaunchInfos((String) m.get("shortcutLaunchInfos"));

								richApp.getPlatforms().add(platform);
							}
						} else {
							addApp = false;
							continue;
						}
					} else {
						addApp = false;
						continue;
					}
				} else {
					addApp = false;
					continue;
				}
				// When exactly one platform or the public case applies, the last collected launch
				// data is copied to the app level so a client can launch without choosing.
				if (appPresent == true) {
					if (apptype != null && !apptype.isEmpty())
						richApp.setType(apptype);

					if (appConfig != null && !appConfig.isEmpty())
						richApp.setConfig(appConfig);
					if (launchInfos != null && !launchInfos.isEmpty())
						richApp.setLaunchInfos(launchInfos);

					if (envInfos != null && !envInfos.isEmpty())
						richApp.setEnvInfos(envInfos);
					if (shortcutLaunchInfos != null && !shortcutLaunchInfos.isEmpty())
						richApp.setShortcutLaunchInfos(shortcutLaunchInfos);
				}
				if (addApp == true)
					out.getApp().add(richApp);

			}
			pcs.lap("processDone");
			// lma apps: every app except those with quadrant None is listed,
			// it only gets a launch url when the user is authorized

			ComputingEnvironment anyPublic = null;
			logger.trace("[COMPASS RICH] : granted platforms {}", nonExpiredPlatformEnv.keySet());

			// A single live platform is used as the reference for authorization; with zero or
			// several it stays null.
			if (nonExpiredPlatformEnv.size() == 1) {
				anyPublic = nonExpiredPlatformEnv.values().iterator().next();
				logger.trace("[COMPASS RICH] : only platform {}, only Platform geo {}", anyPublic.getName(), anyPublic.getGeo());

			}

			// LMA apps with quadrant None are skipped; the rest are always listed but only get a
			// launch url when the user is authorized.
			for (Application app : lmaApps) {
				if (app.getQuadrant() == Application.Quadrant.None)
					continue;
				CompassRichApp richApp = new CompassRichApp();
				// Unlike other apps, the icon url prefix is added here in front of the icon value
				// and left empty for zip.
				richApp.setIcon((zip ? "" : iconurl) + app.getIcon(iconurl));
				richApp.setId(app.getName());
				String lmalaunch = "";
				if (isAutorized(matrix, anyPublic)) {
					lmalaunch = app.getUrl();
				}
				richApp.setLaunchInfos(lmalaunch);
				richApp.setTitle("");
				richApp.setType(app.getAppType().name());
				richApp.setQuadrant(getXSDQuadrant(app.getQuadrant()));
				richApp.setSection("LMA");
				out.getApp().add(richApp);
			}
			pcs.lap("lma");
			// Add eservice field
			if (isAutorized(matrix, anyPublic)) {

				// On cloud the services are fetched for the latest public platform instead of the
				// single granted one, and eservices are only built on cloud.
				if (isCloud) {
					anyPublic = ComputingEnvironmentUtil.fetchLatestPublicPlatforms(matrix);
					if (anyPublic != null) {
						services = getCompassServicesCached(matrix, jsonSectionState, nls, iconurl, ifwe, anyPublic.getName(), true);
						if (services != null) {
							out.setServices(services);
						}
						eservices = getCompassEServices(matrix, jsonSectionState, nls, iconurl, ifwe, anyPublic.getName(), p.getName());
						if (eservices != null) {
							out.setEservices(eservices);
						}
					}
				} else {
					services = getCompassServicesCached(matrix, jsonSectionState, nls, iconurl, ifwe, "OnPremisePublic", false);
					if (services != null) {
						out.setServices(services);
					}
				}
			}
			CompassWrapper wrapperRole = new CompassWrapper();
			wrapperRole.setTitle(nls.getMessage("compass.wrapper.roles"));
			wrapperRole.setClosed(isSectionClosed(jsonSectionState, "wrapperRole", false));
			out.setWrapperRole(wrapperRole);

			CompassWrapper wrapperMP = new CompassWrapper();
			wrapperMP.setTitle(nls.getMessage("compass.wrapper.mp"));
			wrapperMP.setClosed(isSectionClosed(jsonSectionState, "wrapperMP", false));
			out.setWrapperMP(wrapperMP);
			// The compass id stored here is what the early check compares on the next call to skip
			// rebuilding.
			String id = PersonServices.getCompassID(matrix, a);
			logger.debug("Compass id is {}", id);

			out.setId(id);

			matrix.commit();
			pcs.lap("commit").log();

			return RestResponse.success(out, req, pcs, RestUtil.noCache()).build();
		} catch (Exception x) {
			logger.error("Exception in /apps/compassrich", x);
			matrix.abortIfActive();
			return RestResponse.abortSevere(matrix, nls);
		} finally {
			// unregister the context
			ctx.shutdown();
		}
	}


}
