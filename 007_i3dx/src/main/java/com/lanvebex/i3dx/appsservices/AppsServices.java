package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The micro service Apps provides the applications and their configuration in tenant.
 */
public class AppsServices {

	/** Slf4jLogger. */
	private static final Logger logger = LoggerFactory.getLogger(AppsServices.class);
	/** URL of MyApps service */
	private String MYAPPS_URL = "";
	private String MYAPPS_RES_URL = "";
	private String MYAPPS_ICON_URL = "";
	// URL of service SWYM
	private String SWYM_URL = "";
	// URL of service IFWE
	private String IFWE_URL = "";
	// URL of service SEARCH
	private String SEARCH_URL = "";
	// URL of service GEOSERVICE
	private String GEOSERVICE_URL = "";
	// URL of service 3DSpace
	private String ENOVIA_URL = "";
	// URL of OnePart
	private String ONPART_URL = "";
	// URL of service GLOBE
	private String GLOBE_URL = "";
	// URL of 3DNotifications app
	private String NOTIF_URL = "";
	// URL of XEngineering service
	private String XEngineeringApps_URL = "";
	// on premise or SaaS or VPC
	private boolean ON_PREMISES = true;
	// URL of Issue Intelligence
	private String IssueIntelligence_URL = "";
	// URL of Change Intelligence
	private String ChangeIntelligence_URL = "";
	// URL of Project Intelligence
	private String ProjectIntelligence_URL = "";
	// URL of Self Service Analytics
	private String SelfServiceAnalytics_URL = "";
	// URL of Scientific Content
	private String ScientificContent_URL = "";
	/**
	 * Marker of Compass service existence.
	 * <p>
	 * Set to false when a required service URL cannot be found.
	 */
	private boolean COMPASS_APP = true;

	/**
	 * Reads the service URLs from the environment properties.
	 * 
	 * @param matrixContext {@code Matrix} of connection.
	 * @throws FrameworkException If the property file cannot be accessed.
	 */
	public AppsServices(Matrix matrixContext) throws FrameworkException {
		MYAPPS_URL = URLUtil.addSlashIfNeeded(EnvPropertyUtil.getMyAppsURL(matrixContext.getContext()));
		// SWYM and GEOSERVICE URLs are only read on premise; otherwise they stay empty until taken
		// from the service catalog.
		ON_PREMISES = EnvPropertyUtil.isOnPremisse(matrixContext.getContext());
		if (ON_PREMISES) {
			SWYM_URL = EnvPropertyUtil.getSwymURL(matrixContext.getContext());
			GEOSERVICE_URL = EnvPropertyUtil.getGeoServiceURL(matrixContext.getContext());
		}
		MYAPPS_RES_URL = MYAPPS_URL + "resources/AppsMngt";
		MYAPPS_ICON_URL = MYAPPS_URL + "widget/images/MyApps/";
		IFWE_URL = EnvPropertyUtil.getIFWEURL(matrixContext.getContext());
		ONPART_URL = EnvPropertyUtil.getOnePartURL(matrixContext.getContext());
		SEARCH_URL = EnvPropertyUtil.getSearchURL(matrixContext.getContext());

		ChangeIntelligence_URL = EnvPropertyUtil.getChangeIntelligenceURL(matrixContext.getContext());
		IssueIntelligence_URL = EnvPropertyUtil.getIssueIntelligenceURL(matrixContext.getContext());
		ProjectIntelligence_URL = EnvPropertyUtil.getProjectIntelligenceURL(matrixContext.getContext());
		ScientificContent_URL = EnvPropertyUtil.getScientificContentURL(matrixContext.getContext());
		SelfServiceAnalytics_URL = EnvPropertyUtil.getSelfServiceAnalyticsURL(matrixContext.getContext());

	}

	public AppsServices(HttpServletRequest request, Matrix matrixContext) throws FrameworkException {
		ON_PREMISES = EnvPropertyUtil.isOnPremisse(matrixContext.getContext());
		if (ON_PREMISES) {
			SWYM_URL = EnvPropertyUtil.getSwymURL(matrixContext.getContext());

			ENOVIA_URL = EnvPropertyUtil.getEnoviaURL(matrixContext.getContext());
			// if the ENOVIA_URL is not defined, the URL is rebuilt from the request
			// URL has to be
			// urlBase : ie http://localhost:8181/
			// contextPath: ie /enovia --> note the first slash
			//
			if (ENOVIA_URL.isEmpty()) {
				ENOVIA_URL = URLUtil.addSlashIfNeeded(request.getScheme() + "://" + request.getServerName() + ":"
						+ Integer.toString(request.getServerPort()) + request.getContextPath());
			} else {
				ENOVIA_URL = URLUtil.addSlashIfNeeded(URLUtil.addSlashIfNeeded(ENOVIA_URL)
						+ URLUtil.stripFirstSlash(request.getContextPath()));
			}
			// On premises, the MyApps URL is the 3DSpace URL
			MYAPPS_URL = ENOVIA_URL;
			GEOSERVICE_URL = EnvPropertyUtil.getGeoServiceURL(matrixContext.getContext());
		} else {
			MYAPPS_URL = URLUtil.addSlashIfNeeded(EnvPropertyUtil.getMyAppsURL(matrixContext.getContext()));
		}
		// Computed after the branch because MYAPPS_URL differs on premise (3DSpace URL) and
		// otherwise (configured MyApps URL).
		MYAPPS_RES_URL = MYAPPS_URL + "resources/AppsMngt";
		MYAPPS_ICON_URL = MYAPPS_URL + "widget/images/MyApps/";
		IFWE_URL = EnvPropertyUtil.getIFWEURL(matrixContext.getContext());
		ONPART_URL = EnvPropertyUtil.getOnePartURL(matrixContext.getContext());
		SEARCH_URL = EnvPropertyUtil.getSearchURL(matrixContext.getContext());
		NOTIF_URL = EnvPropertyUtil.get3DNotificationsURL(matrixContext.getContext());

		ChangeIntelligence_URL = EnvPropertyUtil.getChangeIntelligenceURL(matrixContext.getContext());
		IssueIntelligence_URL = EnvPropertyUtil.getIssueIntelligenceURL(matrixContext.getContext());
		ProjectIntelligence_URL = EnvPropertyUtil.getProjectIntelligenceURL(matrixContext.getContext());
		ScientificContent_URL = EnvPropertyUtil.getScientificContentURL(matrixContext.getContext());
		SelfServiceAnalytics_URL = EnvPropertyUtil.getSelfServiceAnalyticsURL(matrixContext.getContext());
	}

	/**
	 * Fetch and filters applications from Matrix using Cache and Java filtering.
	 * 
	 * @param matrixContext  {@code Matrix} of connection to ENOVIA.
	 * @param isOnPremise    {@code true} if the application is deployed on
	 *                       on-premise environment.
	 * @param isRichClient   {@code true} if the application is used in
	 *                       Client/Server environment.
	 * @param webAppServer   The WebAppServer URL.
	 * @param possiblePOS    the operating system possible.
	 * @param isTenantAdmin  {@code true} if the user is tenant member
	 *                       wants administrator applications.
	 * @return a list of application filtered requested by user.
	 * @throws MQLException If the database query fails.
	 */
	public static List<Application> getFilteredApplicationsCached(Matrix matrixContext, boolean isOnPremise,
			boolean isRichClient, String webAppServer, String possiblePOS, boolean isTenantAdmin)
			throws MQLException, MatrixException {
		return getFilteredApplicationsCached(matrixContext, isOnPremise, isRichClient, webAppServer, possiblePOS,
				isTenantAdmin, false);
	}

	/**
	 * Fetch and filters applications from Matrix using Cache and Java filtering.
	 * 
	 * @param matrixContext  {@code Matrix} of connection to ENOVIA.
	 * @param isOnPremise    {@code true} if the application is deployed on
	 *                       on-premise environment.
	 * @param isRichClient   {@code true} if the application is used in
	 *                       Client/Server environment.
	 * @param webAppServer   The WebAppServer URL.
	 * @param possiblePOS    the operating system possible.
	 * @param isTenantAdmin  {@code true} if the user is tenant member
	 *                       wants administrator applications.
	 * @param excludeProduct {@code true} if the products are to be excluded from
	 *                       search
	 * @return a list of application filtered requested by user.
	 * @throws MQLException If the database query fails.
	 */
	public static List<Application> getFilteredApplicationsCached(Matrix matrixContext, boolean isOnPremise,
			boolean isRichClient, String webAppServer, String possiblePOS, boolean isTenantAdmin, boolean excludeProduct)
			throws MQLException, MatrixException {
		PCS pcs = new PCS("applications-cached");
		// The cache key is built from the role, deployment, rich-client flag, OS and product
		// exclusion only, so calls that differ just in webAppServer share one cached entry; e.g.
		// "applications-member-true-false--true".
		String key = "applications-" + (isTenantAdmin ? "admin" : "member") + "-" + isOnPremise + "-" + isRichClient
				+ "-" + possiblePOS + "-" + excludeProduct;
		pcs.lap("id");
		pcs.comment(key);
		logger.debug("Name of os {}", possiblePOS);
		CacheManagerRepository repository = FactoryRepository.getInstance().getCacheManagerRepository(matrixContext);
		CacheManager manager = repository.getCacheManager(key, CacheManagerRepository.CacheTag.APPLICATION);
		// The supplier runs the full fetch and Java filtering only when the cache manager has no
		// current entry for this key.
		@SuppressWarnings("unchecked") List<Application> applications = (List<Application>) Cache.named.get(matrixContext, manager, () -> getFilteredApplicationsJava(
				matrixContext, isOnPremise, isRichClient, webAppServer, possiblePOS, isTenantAdmin, excludeProduct));
		pcs.lap("get-cached");
		pcs.lap("done").log();
		// The cached list is copied so callers can add or remove entries without altering what
		// later callers get from the cache.
		return new ArrayList<>(applications);
	}

	/**
	 * Remove from the cache, all applications and products
	 * 
	 * @param matrixContext {@code Matrix} context
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static void clearApplicationCache(Matrix matrixContext) throws MatrixException, MQLException {
		// Products are expired together with applications, so a later call rebuilds both.
		Cache.named.expireAll(matrixContext, CacheManagerRepository.CacheTag.APPLICATION);
		Cache.named.expireAll(matrixContext, CacheManagerRepository.CacheTag.PRODUCT);
	}

	/**
	 * Fetch and filters applications from Matrix using Java filtering only
	 * 
	 * @param matrixContext  {@code Matrix} of connection to ENOVIA.
	 * @param isOnPremise    {@code true} if the application is deployed on
	 *                       on-premise environment.
	 * @param isRichClient   {@code true} if the application is used in
	 *                       Client/Server environment.
	 * @param webAppServer   The WebAppServer URL.
	 * @param possiblePOS    the operating system possible.
	 * @param isTenantAdmin  {@code true} if the user is tenant member
	 *                       wants administrator applications.
	 * @param excludeProduct {@code true} if the products are to be excluded from
	 *                       search
	 * @return a list of application filtered requested by user.
	 * @throws MQLException If the database query fails.
	 */
	private static List<Application> getFilteredApplicationsJava(Matrix matrixContext, boolean isOnPremise,
			boolean isRichClient, String webAppServer, String possiblePOS, boolean isTenantAdmin,
			boolean excludeProduct) throws MQLException, MatrixException {
		logger.debug("Get Filtered Application - Java filtering");
		// VPC is only checked when not on premise, so an on-premise deployment is never treated as
		// VPC.
		boolean isVPC = !isOnPremise && EnvPropertyUtil.isVPC(matrixContext);
		List<Application> allApplications = ApplicationUtil.fetchAll(matrixContext, excludeProduct);
		String clusterType = EnvPropertyUtil.getClusterType(matrixContext.getContext());
		// An application is kept only if it passes every filter; order does not change the result.
		List<Application> filteredApplications = allApplications.stream()
				.filter(application -> ApplicationUtil.isAvailableForDeployment(application, isOnPremise, isVPC))
				.filter(application -> ApplicationUtil.isAvailableForOs(application, possiblePOS))
				.filter(application -> ApplicationUtil.isAvailableForRichClient(application, isRichClient))
				.filter(application -> ApplicationUtil.isAvailableForAdmin(application, isTenantAdmin))
				.filter(application -> ApplicationUtil.isAvailableForOnPremise(application, isOnPremise, webAppServer))
				.filter(application -> ApplicationUtil.isAvailableForClusterType(application, clusterType))
				.collect(Collectors.toList());
		return filteredApplications;
	}

	/**
	 * Function that fetches the LMA applications for Apps administration
	 * 
	 * @param matrixcontext @getLMAApplicationsCached Cache of LMA applications has
	 *                      no filtering
	 */
	public static List<Application> getLMAApplicationsCached(Matrix matrixcontext, boolean isUserConnected2OP) {
		CacheManagerRepository repository = FactoryRepository.getInstance()
				.getCacheManagerRepository(matrixcontext);
		CacheManager manager = repository.getCacheManager("getLMAApplicationsCached",
				CacheManagerRepository.CacheTag.APPLICATION);
		// The cache key is a fixed name, so isUserConnected2OP does not separate cached entries.
		@SuppressWarnings("unchecked") List<Application> applications = (List<Application>) Cache.named.get(matrixcontext, manager,
				() -> getLMAApplications(matrixcontext, isUserConnected2OP));
		return new ArrayList<>(applications);
	}

	/**
	 * Fetches only the LMA applications
	 * @param matrixContext
	 */
	private static List<Application> getLMAApplications(Matrix matrixContext, boolean isUserConnected2OP)
			throws MQLException, MatrixException {
		List<String> whereClauses = new ArrayList<>();
		// Only applications whose App Section attribute is exactly 'LMA' are returned.
		whereClauses.add(MatrixUtil.attribute("App Section") + " == 'LMA'");
		return ApplicationUtil.fetchAll(matrixContext, whereClauses);
	}

	/**
	 * Fetches the applications using MQL filter and select the mentioned fields for
	 * each app
	 * 
	 * @param matrixContext : matrix context
	 * @param isOnPremise   : true if on premise deployment
	 * @param isRichClient  : true if user is connected to 3DLive
	 * @param webAppServer  : the WebAppServer URL
	 * @param os            : OS type of user
	 * @param selectFields  : additonal fields to select
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static List<Application> getFilteredApplicationsWithSelect(Matrix matrixContext, boolean isOnPremise,
			boolean isRichClient, String webAppServer, String os, Set<String> selectFields)
			throws MQLException, MatrixException {
		StringBuilder cond;
		// Filter on deployment
		List<String> whereClauses = new ArrayList<>();
		// On premise, cloud-only apps are excluded; otherwise on-premise-only apps are excluded.
		if (isOnPremise) {
			whereClauses.add(MatrixUtil.attribute("App Deployment") + " != 'Cloud'");
		} else {
			whereClauses.add(MatrixUtil.attribute("App Deployment") + " != 'OnPremises'");
		}

		// Filter on type of app only if 3DLive is connected
		if (isRichClient) {
			// With 3DLive connected, only apps with no executable or one starting with
			// "3DEXPERIENCE" are kept.
			cond = new StringBuilder();
			cond.append(MatrixUtil.attribute("App Exe"));
			cond.append(" == '' OR ");
			cond.append(MatrixUtil.attribute("App Exe"));
			cond.append(" ~~ '3DEXPERIENCE*'");
			whereClauses.add(cond.toString());
		}

		// Filter on OS Type
		if (os.equalsIgnoreCase("ios") || os.equalsIgnoreCase("macos") || os.equalsIgnoreCase("android")) {
			// If the user is connected to one of these OS, native apps are kept only for iOS
			cond = new StringBuilder();
			cond.append(MatrixUtil.attribute("App Type"));
			cond.append(" != 'Native' OR ");
			cond.append(MatrixUtil.attribute("App Supported OS"));
			cond.append(" == 'iOS'");
			whereClauses.add(cond.toString());
		}
		// With no web app server on premise, widgets are kept only when they have a source.
		if (isOnPremise && webAppServer.isEmpty()) {
			logger.warn("OnPremise: IFWE URL is empty, filter on non widget apps");
			// Strips down all Widgets App without WebApp Server.
			cond = new StringBuilder();
			cond.append("(");
			cond.append(MatrixUtil.attribute("App Type"));
			cond.append(" != '");
			cond.append(Application.Type.Widget.toString());
			cond.append("') OR (");
			cond.append(MatrixUtil.attribute("App Type"));
			cond.append(" == '");
			cond.append(Application.Type.Widget.toString());
			cond.append("' AND ");
			cond.append(MatrixUtil.attribute("App Source"));
			cond.append(" != '' )");
			whereClauses.add(cond.toString());
		}

		return ApplicationUtil.fetchAllWithSelect(matrixContext, whereClauses, selectFields);
	}

	/**
	 * To see if the app exist in database.
	 * 
	 * @param context Matrix context.
	 * @param appId   The string representing the app.
	 * @param hash    The hash for synchro.
	 * @return A JsonObject containing a code (0: app exists, 1: app does not exist,
	 *         other: error), then a string describing the result.
	 */
	public static JsonObjectBuilder appExistence(Matrix context, String appId, String hash) throws MatrixException {
		JsonObjectBuilder joReturn = Json.createObjectBuilder();
		if (appId.isEmpty()) {
			joReturn.add("message", "You should define the parameter appid.");
			joReturn.add("code", 2);
			return joReturn;
		}

		// A "*" in the id is rejected with code 3, before the hash check and the database lookup.
		if (appId.contains("*")) {
			joReturn.add("message", "Parameter should not contain *.");
			joReturn.add("code", 3);
			return joReturn;
		}

		try {
			// An empty hash is rejected without computing the expected one; otherwise the hash
			// must equal the value derived from appId.
			if (hash.isEmpty() || !HashUtil.synchroSecurity(appId).equals(hash)) {
				joReturn.add("message", "Access denied by this service.");
				joReturn.add("code", 4);
				return joReturn;
			}
		} catch (Exception e) {
			logger.error("Exception : {}", e);
			joReturn.add("message", "Exception while the check of header.");
			joReturn.add("code", 5);
			return joReturn;
		}

		Application app = new Application(appId);
		try {
			// Code 1 is returned only when the lookup succeeds and finds no app; a database error
			// gives code 6.
			if (!context.exists(app)) {
				joReturn.add("code", 1);
				return joReturn.add("message", "This app does not exist.");
			}
		} catch (MQLException e) {
			logger.error("MQL exception : {}", e);
			joReturn.add("message", "Database exception while fetching of app.");
			joReturn.add("code", 6);
			return joReturn;
		}

		joReturn.add("code", 0);
		joReturn.add("message", "This app exist.");
		return joReturn;
	}

	/**
	 * To get apps available for user after the Hasmember selection.
	 * 
	 * @param ctx         : contexte of user.
	 * @param myApps      : AppsServices of user and context need to be fetched
	 * @param person      : The person fetched.
	 * @param listMembers : The list of hasmembers selected
	 * @return set of applications available
	 */
	public static Set<Application> appsAvailable(Matrix ctx, AppsServices myApps, Person person, List<HasMembers> listMembers) throws Exception {
		PCS chrono = new PCS("appsAvailableForUser");
		// All following reads run inside a read-only transaction opened here.
		ctx.beginTransactionReadOnly();
		Set<String> setEnv = new HashSet<>();
		Set<String> setEnvAdmin = new HashSet<>();
		boolean isAdminInEnv = false;

		for (HasMembers hasMembers : listMembers) {
			setEnv.add(hasMembers.getComputingEnvironment().getName());
			if (hasMembers.isAdmin()) {
				setEnvAdmin.add(hasMembers.getComputingEnvironment().getName());
				isAdminInEnv = true;
			}
		}
		logger.debug("set of environments : {}", setEnv);
		logger.debug("set of admin environments : {}", setEnvAdmin);

		// Step get roleslicensed
		CompassServices Compass = new CompassServices();
		CompassServices.XCompany userXCompany = Compass.getXCompPlatform(ctx, person);
		Map rolesLicensed = userXCompany.getPlatformsByRole();
		Map platformLicensed = userXCompany.getLiscensedPlatforms();
		logger.debug("rolesLicensed : {}", platformLicensed);
		chrono.lap("roles-Licensed");

		// Step get all applications in the DB.
		List<Application> allApps = getFilteredApplicationsCached(ctx, myApps.isOnPremises(), false, myApps.getIfweURL(),
				"", isAdminInEnv);
		logger.debug("List of all applications in database  : {}", allApps);
		chrono.lap("all-apps-user");

		// Step get all products
		PackagingServices pkg = new PackagingServices();
		Map products = pkg.prerequisite();
		logger.debug("Map products  : {}", products);
		chrono.lap("products-user");

		// Step get applications of user
		UserApplications userApps = PersonUtil.getApplications(ctx, person.getName(), setEnv, null, products,
				rolesLicensed, platformLicensed);
		chrono.lap("apps-of-user");

		Set<String> appsUser = userApps.getApplications();
		logger.debug("SET applications user  : {}", appsUser);

		Set<Application> Apps = appsUserAfterSelection(allApps, appsUser);
		chrono.lap("apps-of-user-after-selection");

		// Step get admin applications.
		List<String> where = new ArrayList<>();
		where.add(MatrixUtil.attribute("App Tags") + " == 'admin'");
		List<Application> myAdminApps = ApplicationUtil.fetchAll(ctx, where);
		logger.debug("list of admin apps : {}", myAdminApps);
		chrono.lap("admin-apps");
		// Admin-tagged applications are added whatever the user selected; the set removes
		// duplicates already present.
		Apps.addAll(myAdminApps);
		return Apps;
	}

	public static JsonObjectBuilder appsAvailableForUser(Matrix ctx, HttpServletRequest request)
			throws MatrixException, MQLException {
		List<String> listHasMemberToSelect = new ArrayList<>();
		listHasMemberToSelect.add("CEnv User Role");
		List<String> listCEnvToSelect = new ArrayList<>();
		listCEnvToSelect.add("Environment Name");
		List<HasMembers> listMembers = PersonUtil.getHasMembersRelations(ctx,
				BusinessObjectFactory.getInstance().getPerson(ctx.getUser()), listHasMemberToSelect, listCEnvToSelect);
		return appsAvailableForUser(ctx, request, listMembers);
	}

	/**
	 * To get apps available for user.
	 * 
	 * @param ctx         : contexte of user.
	 * @param request     : the HTTP request.
	 * @param listMembers : The list of hasmembers selected
	 * @return JsonObjectBuilder of message.
	 */
	public static JsonObjectBuilder appsAvailableForUser(Matrix ctx, HttpServletRequest request,
			List<HasMembers> listMembers) throws MatrixException {
		JsonObjectBuilder joReturn = Json.createObjectBuilder();
		PCS chrono = new PCS("appsAvailableForUser");

		// Step get the datas of user.
		Person person = BusinessObjectFactory.getInstance().getPerson(ctx.getUser());
		logger.debug("Name of user : {}", person);
		try {
			ctx.fetch(person);
			chrono.lap("fetch-user-information");
		} catch (MQLException e) {
			logger.error("MQLException : {}", e);
			// The transaction is aborted before returning the error code 2.
			ctx.abort();
			joReturn.add("message", "Database exception while the retrieving of user.");
			joReturn.add("code", 2);
			return joReturn;
		}

		Set<String> setEnv = new HashSet<>();
		Set<String> setEnvAdmin = new HashSet<>();
		boolean isAdminInEnv = false;

		for (HasMembers hasMembers : listMembers) {
			setEnv.add(hasMembers.getComputingEnvironment().getName());
			if (hasMembers.isAdmin()) {
				setEnvAdmin.add(hasMembers.getComputingEnvironment().getName());
				isAdminInEnv = true;
			}
		}
		logger.debug("set of environments : {}", setEnv);
		logger.debug("set of admin environments : {}", setEnvAdmin);

		// Step get roleslicensed
		CompassServices Compass = new CompassServices();
		CompassServices.XCompany userXCompany = Compass.getXCompPlatform(ctx, person);
		Map rolesLicensed = userXCompany.getPlatformsByRole();
		Map platformLicensed = userXCompany.getLiscensedPlatforms();
		logger.debug("rolesLicensed : {}", platformLicensed);
		chrono.lap("roles-Licensed");

		// Step get all applications in the DB.
		AppsServices myApps = new AppsServices(request, ctx);
		String webAppServer = myApps.getIfweURL();
		List<Application> allApps = null;
		try {
			// Products are excluded here, unlike the call in appsAvailable.
			allApps = getFilteredApplicationsCached(ctx, myApps.isOnPremises(), false,
					webAppServer, "", isAdminInEnv, true);
			logger.debug("List of all applications in database  : {}", allApps);
			chrono.lap("all-apps-user");
		} catch (MQLException e) {
			logger.error("MQLException : {}", e);
			joReturn.add("message", "Database exception while the retrieving of all aplications in database.");
			joReturn.add("code", 4);
			return joReturn;
		}

		// Step get all products
		PackagingServices pkg = new PackagingServices();
		Map products = pkg.prerequisite();
		logger.debug("Map products  : {}", products);
		chrono.lap("products-user");

		// Step get applications of user
		UserApplications UserApplication = null;
		try {
			UserApplication = PersonUtil.getApplications(ctx, person.getName(), setEnv, null, products,
					rolesLicensed, platformLicensed);
			chrono.lap("apps-of-user");
		} catch (Exception e) {
			logger.error("MQLException : {}", e);
			joReturn.add("message", "Exception while the retrieving of applications of user.");
			joReturn.add("code", 6);
			return joReturn;
		}
		// Reached only when getApplications succeeded, so UserApplication is set.
		Set<String> appsUser = UserApplication.getApplications();
		logger.debug("SET applications user  : {}", appsUser);
		Set<Application> Apps = appsUserAfterSelection(allApps, appsUser);
		chrono.lap("apps-of-user-after-selection");

		// Step get admin applications.
		List<String> where = new ArrayList<>();
		List<Application> myAdminApps = new ArrayList<>();
		where.add(MatrixUtil.attribute("App Tags") + " == 'admin'");
		try {
			myAdminApps = ApplicationUtil.fetchAll(ctx, where);
			logger.debug("list of admin apps : {}", myAdminApps);
			chrono.lap("admin-apps");
		} catch (MQLException e) {
			logger.error("MQLException : {}", e);
			joReturn.add("message", "Exception while the retrieving of admin applications.");
			joReturn.add("code", 7);
			return joReturn;
		}
		// Admin apps are merged after selection so appsAndEnvForUser can restrict their platforms
		// to admin environments.
		Apps.addAll(myAdminApps);
		JsonArrayBuilder jaBuilder = Json.createArrayBuilder();
		jaBuilder = appsAndEnvForUser(myAdminApps, Apps, UserApplication, setEnvAdmin, jaBuilder);
		chrono.lap("retrieve-Env&Apps-Final");
		joReturn.add("code", 0);
		joReturn.add("username", person.getName());
		joReturn.add("applist", jaBuilder);
		return joReturn;
	}

	/**
	 * To keep only application that user select on "my apps" page.
	 * 
	 * @param allApps        : The list of all applications.
	 * @param appsUserNeeded : The set with the name of apps selected by user.
	 * @return set of apps after selection for user.
	 */
	public static Set<Application> appsUserAfterSelection(List<Application> allApps,
			Set<String> appsUserNeeded) throws MatrixException {
		Set<Application> appsNeededSETApp = new HashSet<>();
		Set<Application> appsLmaNeeded = new HashSet<>();
		for (Application appli : allApps) {
			boolean isAppNeededForUser = appsUserNeeded.contains(appli.getName());
			// LMA and service applications are gathered regardless of selection, so they are
			// removed even when the user selected them.
			if (appli.getSection().equalsIgnoreCase("lma") || appli.getSection().equalsIgnoreCase("service")) {
				appsLmaNeeded.add(appli);
			}
			if (isAppNeededForUser) {
				appsNeededSETApp.add(appli);
			}
		}
		logger.debug("Set of appsUser  : {}", appsNeededSETApp);

		// user will not see lma or service apps from widget list
		if (!appsLmaNeeded.isEmpty()) {
			// Removal relies on Application equality; the same object taken from allApps always
			// matches.
			appsNeededSETApp.removeAll(appsLmaNeeded);
			logger.debug("appsUser After Delete  : {}", appsNeededSETApp);
		}
		return appsNeededSETApp;
	}

	/**
	 * To filter the platform for Admin Application.
	 * 
	 * @param myAdminApps : List of admin Application.
	 * @param Apps        : Set of Application needed by user.
	 * @param UserApps    : Object UserApplication find for the user.
	 * @param setEnvAdmin : Set of the env where user is admin.
	 * @param jaBuilder   : JsonArrayBuilder array that contains the app with the
	 *                    platforms for the user.
	 */
	public static JsonArrayBuilder appsAndEnvForUser(List<Application> myAdminApps, Set<Application> Apps,
			UserApplications UserApps, Set<String> setEnvAdmin, JsonArrayBuilder jaBuilder) throws MatrixException {
		for (Application appliUser : Apps) {
			logger.debug("appliUser : {}", appliUser);
			// Platforms (environment names) under which this application is granted to the user.
			Set<String> setPlat = UserApps.getYZ(appliUser.getName()).keySet();
			Set<String> platformAndAdminPlat = new HashSet<>();
			// For admin applications only, platforms where the user is not an administrator are
			// dropped, so the app is listed only for environments where the user has admin rights.
			if (myAdminApps.contains(appliUser)) {
				for (String plaformAdminEnv : setPlat) {
					logger.debug("plaformAdmin : {}", plaformAdminEnv);
					if (!setEnvAdmin.contains(plaformAdminEnv)) {
						platformAndAdminPlat.add(plaformAdminEnv);
					}
				}
				logger.debug("platform to remove : {}", platformAndAdminPlat);
				setPlat.removeAll(platformAndAdminPlat);
			}

			// An application with no remaining platform is left out of the output entirely.
			if (!setPlat.isEmpty()) {
				JsonArrayBuilder jsonarrayP = Json.createArrayBuilder();
				for (String platform : setPlat) {
					jsonarrayP.add(platform);
				}
				JsonObjectBuilder myApps = Json.createObjectBuilder();
				// This application is listed under a fixed id instead of its own name.
				if (appliUser.getName().equals("ENOUSWT_AP")) {
					// ENOUSWT_AP is published under a fixed id
					myApps.add("id", "MAP-AAAPBYSWX");
				} else {
					myApps.add("id", appliUser.getName());
				}
				myApps.add("platforms", jsonarrayP);
				jaBuilder.add(myApps);
			}
		}
		return jaBuilder;
	}

	/**
	 * Outside on-premise, the URL comes from the service catalog of the given environment; a
	 * missing entry keeps the previous value and clears COMPASS_APP.
	 */
	public String getSwymURL(Map<String, Service> servcat, String computingEnvironmentName) {
		if (!ON_PREMISES) {
			Service service = servcat
					.get(Service.buildName(new ComputingEnvironment(computingEnvironmentName), AppsMngtConstants.ServiceName.SWYM.name()));
			if (service != null) {
				SWYM_URL = service.getUrl();
			}else{
				logger.warn("Service Swym for env {} cannot be found", computingEnvironmentName);
				COMPASS_APP = false;
			}
		} else {
			// On premise the URL read at construction is used; an empty one clears COMPASS_APP.
			if (SWYM_URL.isEmpty()) {
				COMPASS_APP = false;
			}
		}
		return SWYM_URL;
	}

	public String getEnoviaURL(Map<String, Service> servcat, String computingEnvironmentName) {
		if (!ON_PREMISES) {
			Service service = servcat
					.get(Service.buildName(new ComputingEnvironment(computingEnvironmentName), AppsMngtConstants.ServiceName.SPACE.name()));
			if (service != null) {
				ENOVIA_URL = service.getUrl();
			}else{
				logger.warn("Service Enovia for env {} cannot be found", computingEnvironmentName);
				COMPASS_APP = false;
			}
		} else {
			// On premise, a non-empty URL sets COMPASS_APP back to true, so the final flag depends
			// on the order in which these getters are called.
			if (!ENOVIA_URL.isEmpty()) {
				COMPASS_APP = true;
			}
		}
		return ENOVIA_URL;
	}

	/**
	 * Unlike the other service getters, this one always reads the catalog, even on premise.
	 */
	public String getGeoServiceURL(Map<String, Service> servcat, String computingEnvironmentName) {
		Service service = servcat.get(Service.buildName(new ComputingEnvironment(computingEnvironmentName),
				AppsMngtConstants.ServiceName.GEOSERVICE.name()));
		if (service != null) {
			GEOSERVICE_URL = service.getUrl();
		}else{
			logger.warn("Service GEOSERVICE for env {} cannot be found", computingEnvironmentName);
			COMPASS_APP = false;
		}
		return GEOSERVICE_URL;
	}

	public String getGlobeURL(Map<String, Service> servcat, String computingEnvironmentName) {
		if (!ON_PREMISES) {
			String serviceName = Service.buildName(new ComputingEnvironment(computingEnvironmentName),
					AppsMngtConstants.ServiceName.GLOBE.name());
			logger.debug("Service Globe for env {} = {}", computingEnvironmentName, serviceName);
			Service service = servcat.get(serviceName);
			if (service != null) {
				logger.debug("GLOBE URL = {}", service.getUrl());
				GLOBE_URL = service.getUrl();
			}else{
				logger.warn("Service GLOBE for env {} cannot be found", computingEnvironmentName);
				COMPASS_APP = false;
			}
		} else {
			if (GLOBE_URL.isEmpty()) {
				COMPASS_APP = false;
			}
		}
		return GLOBE_URL;
	}

	public String getSearchURL(Map<String, Service> servcat, String computingEnvironmentName) {
		// Search has no catalog entry of its own; its URL is derived from the 3DSpace service URL
		// of the environment.
		if (!ON_PREMISES) {
			Service service = servcat
					.get(Service.buildName(new ComputingEnvironment(computingEnvironmentName), AppsMngtConstants.ServiceName.SPACE.name()));
			if (service != null) {
				SEARCH_URL = URLUtil.enoviaToSearch(service.getUrl());
			}else{
				logger.warn("Service Enovia for env {} cannot be found", computingEnvironmentName);
				COMPASS_APP = false;
			}
		} else {
			// On premise, a non-empty URL sets COMPASS_APP back to true.
			if (!SEARCH_URL.isEmpty()) {
				COMPASS_APP = true;
			}
		}

		return SEARCH_URL;
	}

	public String getEngineeringAppsURL(Map<String, Service> servcat, String computingEnvironmentName) {
		if (!ON_PREMISES) {
			Service service = servcat
					.get(Service.buildName(new ComputingEnvironment(computingEnvironmentName), "3DXEngineeringApps"));
			if (service != null) {
				XEngineeringApps_URL = service.getUrl();
			}else{
				logger.warn("Service XEngineeringApps_URL  for env {} cannot be found", computingEnvironmentName);
				COMPASS_APP = false;
			}
		} else {
			// On premise, a non-empty URL sets COMPASS_APP back to true.
			if (!XEngineeringApps_URL.isEmpty()) {
				COMPASS_APP = true;
			}
		}

		return XEngineeringApps_URL;
	}

	/**
	 * Retrieves the URL to connect to a particular service
	 * 
	 * @param service
	 * @param serviceCatalog
	 * @param computingEnvironmentName
	 * @return URL as string
	 */
	public String getURLForService(Application.Service service, Map<String, Service> serviceCatalog,
			String computingEnvironmentName) {
		// The name "3DNotification" is mapped to Notification before the switch so both names
		// return NOTIF_URL.
		if (service.toString().equals("3DNotification")) {
			service = Application.Service.Notification;
		}

		switch (service) {
			case IFWE: {
				// the 3DDASHBOARD service of the environment takes precedence over IFWE_URL
				Service srv3DSpace = serviceCatalog.get(
						Service.buildName(new ComputingEnvironment(computingEnvironmentName), "3DDASHBOARD"));
				if (srv3DSpace != null && !srv3DSpace.getUrl().isEmpty()) {
					return srv3DSpace.getUrl();
				} else {
					return getIfweURL();
				}
			}
			case Notification: {
				return NOTIF_URL;
			}
			case MyApps: {
				return MYAPPS_URL;
			}
			case Search: {
				return getSearchURL(serviceCatalog, computingEnvironmentName);
			}
			case OnePart: {
				return ONPART_URL;
			}
			case Globe:
				return getGlobeURL(serviceCatalog, computingEnvironmentName);
			case CollaborativePlatform:
				return getEnoviaURL(serviceCatalog, computingEnvironmentName);
			case Swym:
				return getSwymURL(serviceCatalog, computingEnvironmentName);
			case GEOService:
				return getGeoServiceURL(serviceCatalog, computingEnvironmentName);
			case XEngineeringApps:
				return getEngineeringAppsURL(serviceCatalog, computingEnvironmentName);
			// Remote apps have no service URL.
			case RemoteApps: {
				return "";
			}
			case IssueIntelligence: {
				return IssueIntelligence_URL;
			}
			case ChangeIntelligence: {
				return ChangeIntelligence_URL;
			}
			case ProjectIntelligence: {
				return ProjectIntelligence_URL;
			}
			case ScientificContent: {
				return ScientificContent_URL;
			}
			case SelfServiceAnalytics: {
				return SelfServiceAnalytics_URL;
			}
			case Unknown:
			default:
				return "";
		}
	}

	public String getIfweURL() {
		return IFWE_URL;
	}

	public boolean getCompassApp() {
		return COMPASS_APP;
	}

	public String getMyappsIconURL() {
		return MYAPPS_ICON_URL;
	}

	public String getMyappsResourceURL() {
		return MYAPPS_RES_URL;
	}

	public boolean isOnPremises() {
		return ON_PREMISES;
	}
}
