package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.collections.MultiMap;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.PODUtil;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.Compass;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassLicenses;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassLicensesAbout;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassLicensesEntry;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassLicensesEnv;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassSection;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassService;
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/apps")
public class AppsResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(AppsResource.class);
	private final PackagingServices packagingServices = new PackagingServices();

	@GET
	@Path("/licenses")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response getCompassLicenses(
		@Context HttpServletRequest request,
		@DefaultValue("") @QueryParam("os") String os
	) throws MatrixException, IOException {
		PCS pcs = new PCS("get-apps-licenses");
		NLSCatalog catalogs = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, matrix));
		try {
			// Reads run inside a read-write transaction that is committed at the end; any
			// exception aborts it through abortSevere, and the context is shut down in every case.
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user);
			pcs.lap("user");
			CompassLicenses licenses = new CompassLicenses();
			licenses.setCloud(!EnvPropertyUtil.isOnPremisse(matrix.getContext()));
			// Envs
			Map<String, ComputingEnvironment> allEnvs = ComputingEnvironmentUtil.fetchGrantedEnvironments(matrix, user);
			Map<String, ComputingEnvironment> wuEnvs = ComputingEnvironmentUtil.filter(allEnvs, ComputingEnvironment.Type.WU);
			Map<String, ComputingEnvironment> waEnvs = ComputingEnvironmentUtil.filter(allEnvs, ComputingEnvironment.Type.Platform);
			pcs.lap("environments");
			// Linux clients get the Linux folder and every other os value, including the default
			// empty string, gets the generic folder. Empty folders are skipped, so an environment
			// may add no path.
			for (ComputingEnvironment e : waEnvs.values()) {
				if (os.equals("linux")) {
					if (!e.getFolderLinux().isEmpty()) {
						licenses.getInstallationPaths().add(e.getFolderLinux());
					}
				} else {
					if (!e.getFolder().isEmpty()) {
						licenses.getInstallationPaths().add(e.getFolder());
					}
				}
			}
			// Apps
			UserApplications wuApps = PersonServices.getApplications(matrix, user.getName(), wuEnvs.keySet());
			pcs.lap("applications_wu");
			UserApplications waApps = PersonServices.getApplications(matrix, user.getName(), waEnvs.keySet());
			pcs.lap("applications_wa");
			// Licences databases
			Map<Product, Product> prerequsites = this.packagingServices.prerequisite();
			pcs.lap("ProductUtil.fetchCached");
			List<Application> allApps = ApplicationUtil.fetchAllCached(matrix);
			Map<String, Application> allAppMap = ApplicationUtil.toMap(allApps);
			pcs.lap("applications_all");
			// Groups the catalogued applications by their non-empty installation value; apps with
			// an empty installation are left out of both maps. On duplicate names, the later
			// application replaces the earlier one in allAppsTitleMap.
			Map<String, List<Application>> inventionsApps = new HashMap<>();
			Map<String, Application> allAppsTitleMap = new HashMap<>();
			for (Application app : allApps) {
				if (!app.getInstallation().isEmpty()) {
					// The put below runs on every iteration, so creating the list here is enough
					// for the first app of an installation.
					List<Application> installationApps = inventionsApps.get(app.getInstallation());
					if (installationApps == null) {
						installationApps = new ArrayList<>();
					}
					installationApps.add(app);
					inventionsApps.put(app.getInstallation(), installationApps);
					allAppsTitleMap.put(app.getName(), app);
				}
			}
			pcs.lap("applications_infos");
			// WU licenses
			for (String installPath : wuApps.getEnvironments()) {
				MultiMap<String, String> licencesApps = wuApps.getProductsApplications(installPath);
				CompassLicensesEnv licencesEnv = new CompassLicensesEnv();
				licencesEnv.setId(installPath);
				// An environment is added to the response only if at least one entry was produced
				// for it; the ignored-products list alone also sets the flag.
				boolean atLeastOne = false;
				Set<String> installedProduct = wuApps.getApplicationsByEnvironment(installPath);
				Set<String> invKeys = allAppsTitleMap.keySet();
				Map<String, Set<String>> productsMapApps = new HashMap<>();
				// Only applications that carry an installation appear in allAppsTitleMap, so other
				// installed apps are skipped here and handled, by product, in the loop below.
				for (String app : installedProduct) {
					if (invKeys.contains(app)) {// is an invention app
						if (productsMapApps.keySet().contains(allAppsTitleMap.get(app).getInstallation())) {
							Set<String> appsSet = productsMapApps.get(allAppsTitleMap.get(app).getInstallation());
							appsSet.add(app);
						} else {
							Set<String> appsSet = new HashSet<>();
							appsSet.add(app);
							productsMapApps.put(allAppsTitleMap.get(app).getInstallation(), appsSet);
						}
						atLeastOne = true;
					}
				}
				for (String installation : productsMapApps.keySet()) {
					CompassLicensesEntry licence = new CompassLicensesEntry();
					licence.setId(installation);
					// Products with no prerequisite mapping get an empty title rather than null.
					if (prerequsites.containsKey(new Product(installation))) {
						Product product = prerequsites.get(new Product(installation)); 
						licence.setTitle(product.getTitle());
					} else {
						licence.setTitle("");
					}
					for (String appInstalled : productsMapApps.get(installation)) {
						// allAppMap is keyed differently from allAppsTitleMap; if an installed app
						// name has no entry in allAppMap this throws and the whole request aborts.
						licence.getApps().add(allAppMap.get(appInstalled).getAppName());
					}
					licencesEnv.getLicenses().add(licence);
				}
				Set<String> igProducts = new HashSet<>();
				// Second pass over the environment's products. A product is kept as its own entry
				// only when at least one of its apps is a known application that is not an
				// installation key; otherwise it goes to igProducts and is listed later with an
				// empty title and no apps.
				for (Map.Entry<String, Set<String>> productEntry : licencesApps.entrySet()) {
					String key = productEntry.getKey();
					boolean found = true;
					Set<String> apps = productEntry.getValue();
					for (String app : apps) {
						// An app name that is neither an installation key nor a known application
						// leaves found unchanged, so a product whose apps are all unknown still
						// counts as found.
						if (!inventionsApps.keySet().contains(app)) {
							if (allAppMap.containsKey(app)) {
								found = false;
							}
						}
					}
					if (found == false) {
						atLeastOne = true;
						CompassLicensesEntry licence = new CompassLicensesEntry();
						licence.setId(key);
						if (prerequsites.containsKey(new Product(key))) {
							Product product = prerequsites.get(new Product(key)); 
							licence.setTitle(product.getTitle());
						} else {
							licence.setTitle("");
						}
						for (String app : apps) {
							if (allAppMap.containsKey(app)) {
								licence.getApps().add(allAppMap.get(app).getAppName());
							}
						}
						licencesEnv.getLicenses().add(licence);
					} else {
						logger.debug("Product" + key);
						igProducts.add(key);
					}
					// RGA needs additional App_X3DRGAC_AP
					if (key.equals("RGA")) {
						atLeastOne = true;
						Application rgacApp = new Application("X3DRGAC_AP"); // App_X3DRGAC_AP
						matrix.fetch(rgacApp);
						CompassLicensesEntry licence = new CompassLicensesEntry();
						licence.setId(rgacApp.getInstallation());
						// The title is looked up by "RGA", not by the installation id set above.
						if (prerequsites.containsKey(new Product(key))) {
							Product product = prerequsites.get(new Product(key)); 
							licence.setTitle(product.getTitle());
						} else {
							licence.setTitle("");
						}
						for (String app : apps) {
							if (allAppMap.containsKey(app)) {
								licence.getApps().add(allAppMap.get(app).getAppName());
							}
						}
						licence.getApps().add(rgacApp.getAppName());
						licencesEnv.getLicenses().add(licence);
					}
				}
				for (String installation : igProducts) {
					atLeastOne = true;
					CompassLicensesEntry licence2 = new CompassLicensesEntry();
					licence2.setId(installation);
					licence2.setTitle("");
					licencesEnv.getLicenses().add(licence2);
				}
				if (atLeastOne) {
					licenses.getEnv().add(licencesEnv);
				}
			}
			pcs.lap("wu");
			// WA licenses
			for (String installPath : waApps.getEnvironments()) {
				CompassLicensesEnv licencesEnv = new CompassLicensesEnv();
				licencesEnv.setId(installPath);
				Set<String> installedProduct = waApps.getApplicationsByEnvironment(installPath);
				Set<String> invKeys = allAppsTitleMap.keySet();
				Map<String, Set<String>> productsMapApps = new HashMap<>();
				boolean atLeastOne = false;
				for (String app : installedProduct) {
					// Same grouping as the WU loop, but here an environment with no catalogued
					// application is dropped entirely, since the entries and the environment are
					// added only when atLeastOne is set.
					if (invKeys.contains(app)) {// is an invention app
						if (productsMapApps.keySet().contains(allAppsTitleMap.get(app).getInstallation())) {
							Set<String> appsSet = productsMapApps.get(allAppsTitleMap.get(app).getInstallation());
							appsSet.add(app);
						} else {
							Set<String> appsSet = new HashSet<>();
							appsSet.add(app);
							productsMapApps.put(allAppsTitleMap.get(app).getInstallation(), appsSet);
						}
						atLeastOne = true;
					}
				}
				if (atLeastOne) {
					for (String installation : productsMapApps.keySet()) {
						CompassLicensesEntry licence = new CompassLicensesEntry();
						licence.setId(installation);
						if (prerequsites.containsKey(new Product(installation))) {
							Product product = prerequsites.get(new Product(installation)); 
							licence.setTitle(product.getTitle());
						} else {
							licence.setTitle("");
						}
						for (String appInstalled : productsMapApps.get(installation)) {
							licence.getApps().add(allAppMap.get(appInstalled).getAppName());
						}
						licencesEnv.getLicenses().add(licence);
					}
					licenses.getEnv().add(licencesEnv);
					// The environment is already in the response list, so these two fixed entries
					// still appear in it; every WA environment that is kept always carries
					// "OW5_RP" and "WXX_RP" after its grouped entries.
					CompassLicensesEntry licence = new CompassLicensesEntry();
					licence.setId("OW5_RP");
					licence.setTitle("");
					licencesEnv.getLicenses().add(licence);
					CompassLicensesEntry licence2 = new CompassLicensesEntry();
					licence2.setId("WXX_RP");
					licence2.setTitle("");
					licencesEnv.getLicenses().add(licence2);
				}
			}
			pcs.lap("wa");
			// About
			Map<String, String> flagfile = PODUtil.about();
			for (Map.Entry<String, String> entry : flagfile.entrySet()) {
				CompassLicensesAbout about = new CompassLicensesAbout();
				about.setKey(entry.getKey());
				about.setValue(entry.getValue());
				licenses.getAbout().add(about);
			}
			pcs.lap("file");
			matrix.commit();
			pcs.lap("commit").log();
			return RestResponse.success(licenses, request, pcs, RestUtil.noCache()).build();
		} catch (Exception e) {
			logger.error("Exception in GET /apps/licenses", e);
			return RestResponse.abortSevere(matrix, catalogs);
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Cache accessor: returns the cached services of the tenant, computing and caching them when missing.
	 */
	private com.lanvebex.i3dx.rest.appsmngttypes.CompassServices getCompassServicesCached(Matrix matrix, JsonObject meta, NLSCatalog catalogs, String imagePrefix, String reqSpecials, String tenant, boolean publicServices) throws MatrixException, MQLException {
		PCS pcs = new PCS("services-cached");
		// The cache key ignores publicServices, imagePrefix and the locale, so whichever call
		// fills the cache first decides what later calls get for this tenant. The title is reset
		// on every call because it depends on the caller's locale.
		String id = tenant + "-" + "public-services";
		pcs.lap("id");
		pcs.comment(id);
		com.lanvebex.i3dx.rest.appsmngttypes.CompassServices services = (com.lanvebex.i3dx.rest.appsmngttypes.CompassServices) Cache.spread.get(id, matrix);
		pcs.lap("get-cached");
		// getCompassServices returns null when the list is empty; that null is passed to the cache
		// and setTitle is then called on it.
		if (services == null) {
			services = getCompassServices(matrix, meta, catalogs, imagePrefix, reqSpecials, tenant, publicServices);
			pcs.lap("compute");
			Cache.spread.put(id, services);
			pcs.lap("put-cache");
		}
		pcs.lap("done").log();
		services.setTitle(catalogs.getMessage("compass.services.title"));
		return services;
	}

	/**
	 * Loader: list the available services
	 * 
	 * @param matrix - DB context
	 * @param meta   - metadata, if any
	 * @return the computed list of services, or null when there is none
	 */
	private com.lanvebex.i3dx.rest.appsmngttypes.CompassServices getCompassServices(Matrix matrix, JsonObject meta, NLSCatalog catalogs, String imagePrefix, String reqSpecials, String tenant, boolean publicServices) throws MatrixException, MQLException {
		CompassServices eUtil = new CompassServices();
		List<Map<String, String>> list = eUtil.getCompassServices(matrix, publicServices);
		if (!list.isEmpty()) {
			com.lanvebex.i3dx.rest.appsmngttypes.CompassServices services = new com.lanvebex.i3dx.rest.appsmngttypes.CompassServices();
			services.setClosed(meta == null ? false : isSectionClosed(meta, "services", false));
			for (Map<String, String> m : list) {
				CompassService service = new CompassService();
				// The App OpenCommand attribute wins; when it is empty the configured command for
				// the service name is used, and a null from the config leaves the command unset.
				String openCommand = m.get("App OpenCommand").isEmpty() ? CompassConfig.getOpenCommand(m.get("name")) : m.get("App OpenCommand");
				if (openCommand != null) {					
					service.setOpenCommand(openCommand);
				}
				String icon = m.get("name");
				String launchIcon = imagePrefix + icon + "_AppIcon.svg";
				String service2 = m.get("App Service");
				String title = m.get("App Display Name");
				service.setIcon(launchIcon);
				service.setId(icon);
				String base = "";
				logger.debug("getCompassServices : service {}, tenant {} ", service2, tenant);
				// A base URL is looked up only when both the service and the tenant are non-empty;
				// otherwise base stays empty and the service is dropped below.
				if (service2 != null && !service2.isEmpty() && tenant != null && !tenant.isEmpty()) {
					Map<String, String> urlByServices = URLServices.getServiceURLOLD(matrix, tenant, true);
					String serviceName = eUtil.getServiceName(service2);
					logger.trace("getCompassServices : Url by services  : {}", urlByServices);
					if (urlByServices.containsKey(serviceName)) {
						base = urlByServices.get(serviceName);
					}
				}
				// Skip services without a base URL
				if (!base.isEmpty()) {
					String url = m.get("App URL");
					if (EnvPropertyUtil.isCloud(matrix.getContext()) && (!url.endsWith("?connect"))) {
						url += "?connect";
						service.setLaunchUrl(base + "?connect");
					} else {
						service.setLaunchUrl(base);
					}
					String launchUrl = base + url;
					logger.debug("getCompassServices : Url for service {}[{}] => {} on tenant {}, icon => {}", icon, title, launchUrl, tenant, launchIcon);
					service.setUrl(launchUrl);
					service.setTitle(title);
					service.setType(m.get("App Type"));
					if (m.get("App Type").equalsIgnoreCase("widget")) {
						String security = null;
						// A failed checksum is ignored, and the widget is still emitted with a
						// null checksum.
						try {
							security = HashUtil.widgetSecurity(icon, launchUrl, "1");
						} catch (Exception e) {
						}
						service.setLaunchInfos(launchUrl);
						service.setChecksum(security);
						service.setTrusted(true);
						service.setIsolationLevel(1);
						service.setTenantAware(false);
					}
					services.getData().add(service);
				}
			}
			return services;
		}
		return null;
	}
	
	private com.lanvebex.i3dx.rest.appsmngttypes.CompassServices getCompassEServices(Matrix matrix, JsonObject meta, NLSCatalog catalogs, String imagePrefix, String reqSpecials, String tenant, String allowedDomain) throws MatrixException, MQLException, IOException {
		CompassServices eUtil = new CompassServices();
		List<Map<String, String>> list = BusinessMngtServices.getPMPApp(matrix, allowedDomain);
		if (!list.isEmpty()) {
			com.lanvebex.i3dx.rest.appsmngttypes.CompassServices services = new com.lanvebex.i3dx.rest.appsmngttypes.CompassServices();
			services.setTitle(catalogs.getMessage("compass.eservices.title"));
			services.setClosed(meta == null ? false : isSectionClosed(meta, "eservices", false));
			for (Map<String, String> m : list) {
				CompassService service = new CompassService();
				String icon = m.get("name");
				String launchIcon = m.get("App Icon");
				String appTags = m.get("App Tags");
				// When no icon is given, one is derived from the tags: "EPA" gives
				// X3DPSLY_AP_AppIcon.svg and anything else gives X3DPRIN_AP_AppIcon.svg.
				if (launchIcon == null || launchIcon.isEmpty()) {
					launchIcon = imagePrefix + getAppModel(appTags) + "_AppIcon.svg";
				}
				String service2 = m.get("App Service");
				String title = m.get("App Display Name");
				service.setIcon(launchIcon);
				service.setId(icon);
				String base = "";
				logger.debug("getCompassServices : service {}, tenant {} ", service2, tenant);
				if (service2 != null && !service2.isEmpty() && tenant != null && !tenant.isEmpty()) {
					Map<String, String> urlByServices = eUtil.getServiceURL(matrix, tenant, true);
					String serviceName = eUtil.getServiceName(service2);
					logger.trace("getCompassServices : Url by services  : {}", urlByServices);
					if (urlByServices.containsKey(serviceName)) {
						base = urlByServices.get(serviceName);
					}
				}
				// Unlike the public services, e-services with no base URL are kept, and their URL
				// is the bare App URL.
				String url = base + m.get("App URL");
				logger.debug("getCompassServices : Url for service {}[{}] => {} on tenant{}, icon => {}", icon, title, url, tenant, launchIcon);
				service.setUrl(url);
				service.setTitle(title);
				services.getData().add(service);
			}
			return services;
		}
		return null;
	}
	
	private String getAppModel(String appTags) {
		// A null appTags throws here, because a switch on a String calls hashCode.
		switch(appTags) {
		case "EPA" : return "X3DPSLY_AP";
		default : return "X3DPRIN_AP";
		}
	}

	/**
	 * Search and MultiWidget both map to OTHER; None maps to null, so callers must handle a
	 * missing quadrant.
	 */
	private static Quadrant getXSDQuadrant(Application.Quadrant quadrant) {
		switch (quadrant) {
		case North:
			return Quadrant.NORTH;
		case East:
			return Quadrant.EAST;
		case South:
			return Quadrant.SOUTH;
		case West:
			return Quadrant.WEST;
		case Play:
			return Quadrant.PLAY;
		case Search:
			return Quadrant.OTHER;
		case MultiWidget:
			return Quadrant.OTHER;
		case None:
			return null;
		}
		return null;
	}

	/**
	 * A null quadrant throws NullPointerException in the switch.
	 */
	private static List<CompassSection> getSection(Quadrant quadrant, Compass compass) {
		switch (quadrant) {
		case NORTH:
			return compass.getNorth();
		case EAST:
			return compass.getEast();
		case SOUTH:
			return compass.getSouth();
		case WEST:
			return compass.getWest();
		case PLAY:
			return compass.getPlay();
		case OTHER:
			return compass.getOther();
		}
		return null;
	}

	private Map<String, Object> getLaunchInfos(Logger logger, AppsServices services, Application app) throws UnsupportedEncodingException {
		return getLaunchInfos(logger, services, app, false, (String) null);
	}

	/**
	 * The widgetOnly argument is not passed on; false is always forwarded.
	 */
	private Map<String, Object> getLaunchInfos(Logger logger, AppsServices services, Application app, boolean widgetOnly, String base) throws UnsupportedEncodingException {
		return getLaunchInfos(logger, services, app, false, base, null, true);
	}
}
