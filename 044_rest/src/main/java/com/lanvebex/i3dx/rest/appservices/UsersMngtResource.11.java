package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUser;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUserEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.ApplicationComparator;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.LicenseComparator;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.ProxyTicketServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.ProcessList;
import com.lanvebex.i3dx.appsservices.group.UsersGroupServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
public class UsersMngtResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

	@GET
	@Path("/selfexp")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response getSelfExperiences(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("user") String user,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("asc") @QueryParam("sort_direction") String direction,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("10") @QueryParam("limit") int size,
			@DefaultValue("") @QueryParam("query") String query,
			@DefaultValue("") @QueryParam("os") String os,
			@DefaultValue("") @QueryParam("userUid") String userUid) throws MatrixException {

		PCS STOPWATCH = new PCS("get-user-selfexp");
		NLSCatalog NLS = new NLSCatalog("i3DXAppsMngt", request.getLocale());

		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix db = new Matrix(context);
		STOPWATCH.lap("authenticate");

		logger.info(RestUtil.dump(request, db));
		DateFormatter formatter = new DateFormatter(request.getLocale(), RestUtil.getUTCOffset(request));

		try {
			db.beginTransactionReadOnly();
			STOPWATCH.lap("transaction");

			com.lanvebex.i3dx.rest.appsmngttypes.ProcessList list = new com.lanvebex.i3dx.rest.appsmngttypes.ProcessList();
			list.setCount(0);

			// fetch referentials
			ComputingEnvironment platformScope = new ComputingEnvironment(platform);
			Person contextPerson = BusinessObjectFactory.getInstance().getPerson(db.getUser());
			Person user2 = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(db, userUid, user, platformScope);
			STOPWATCH.lap("fetchUser");

			db.fetch(contextPerson);
			db.fetch(platformScope);
			db.fetch(new HasMembers(user2, platformScope));
			STOPWATCH.lap("fetch");

			// permission check
			if (!PersonUtil.isAdmin(db, contextPerson, platformScope)) {
				db.abort();
				return RestResponse.forbidden();
			}
			STOPWATCH.lap("permissions");

			// List platforms, start with platform context and add all WUs
			Map<String, ComputingEnvironment> environments = new HashMap<String, ComputingEnvironment>();
			environments.put(platformScope.getName(), platformScope);
			// Managed WUs are added only when the scope is a platform; for any other scope only
			// that environment itself is listed.
			if (platformScope.isPlatform()) environments.putAll(ComputingEnvironmentUtil.fetchManagedWUs(db, contextPerson));
			STOPWATCH.lap("wus");

			// list assignations
			Assignation assignation = UserRoleUtil.getUserProducts(db, user2.getName(), environments.keySet());
			STOPWATCH.lap("assignation");

			// get license from DSLS
			DSLSInfosUserEnvironments dslsUserEnvsInfos = DSLSApi.user(db, environments.keySet(), user2.getLogin(db));
			STOPWATCH.lap("dsls-user");
			DSLSInfosEnvironments dslsEnvsInfos = DSLSApi.environment(db, environments.keySet());
			STOPWATCH.lap("dsls-environment");

			// enrich product description
			Map products = new PackagingServices().prerequisite();
			ProductServices.hydrateNLSTitles(products.values(), request .getLocale());
			LicenseUtil.hydrate(assignation.getLicenses(), products);
			STOPWATCH.lap("products");

			// enrich application description
			Map<String, com.lanvebex.i3dx.appsmodel.model.Application> applications = ApplicationUtil
					.toMap(AppsServices.getFilteredApplicationsCached(db, EnvPropertyUtil.isOnPremisse(db.getContext()), false, "", os, true));
			// The read-only transaction is committed before the loops; everything after it works
			// on data already fetched, apart from the isReleasable and environment DSLS calls.
			db.commit();
			STOPWATCH.lap("commit");

			// collect the DSLS licenses of the user per environment
			Map<License, Set<String>> processes = new HashMap<License, Set<String>>();

			for (String env : environments.keySet()) {

				DSLSInfosUser dslsLicenses = dslsUserEnvsInfos.get(env);

				// Hydration attaches product descriptions to the licenses used as map keys, so it
				// must run before isHydrated is checked below.
				LicenseUtil.hydrate(dslsLicenses.map().keySet(), products);

				for (Map.Entry<License, DSLSLicenseUsage> entry : dslsLicenses.map().entrySet()) {
					License license = entry.getKey();
					// Recyclable licenses are left out; they are matched later through
					// LicenseUtil.toRecyclable when checking the assignation.
					if (license.isRecyclable()) continue; // skip recyclable
					// A license that hydrate could not match to a product has no title or
					// derivative list and would fail when the rows are built.
					if (!license.isHydrated()) continue; // skip if no license description
					Set<String> found = processes.get(license);
					if (found == null) {
						found = new HashSet<String>();
						processes.put(license, found);
					}
					found.add(env);
				}
			}
			STOPWATCH.lap("loop-dsls");

			// order / filter
			LicenseComparator comparator = new LicenseComparator(request.getLocale(), !direction.equalsIgnoreCase("desc"));
			// A TreeMap ordered by the comparator treats licenses that compare equal as one key,
			// so such licenses collapse into a single entry.
			SortedMap<License, Set<String>> filtered = new TreeMap<License, Set<String>>(comparator);
			filtered.putAll(LicenseUtil.filter(processes, StringUtil.sanitizeQuery(query)));
			STOPWATCH.lap("sort-filter");

			// pickup applications for each product
			List<com.lanvebex.i3dx.rest.appsmngttypes.Process> enrichedProcesses = new ArrayList<com.lanvebex.i3dx.rest.appsmngttypes.Process>();
			// Each license becomes one row per environment that holds it, so the same license can
			// appear several times, e.g. a license held on the platform and two WUs gives three
			// rows with the same id and different uid.
			for (Map.Entry<License, Set<String>> entry : filtered.entrySet()) {

				License license = entry.getKey();
				Set<String> platforms = entry.getValue();

				for (String env : platforms) {

					com.lanvebex.i3dx.rest.appsmngttypes.Process process = new com.lanvebex.i3dx.rest.appsmngttypes.Process();
					ComputingEnvironment environment = environments.get(env);

					// Process identifiers
					process.setId(license.getUid());
					process.setUid(environment.getName() + ":" + license.getUid());
					process.setTrigram(license.getTrigram());

					// Add Process description
					process.setName(license.getProduct().getTitle());
					process.setSelfexp(true);
					process.setCustom(false);
					process.setPlatform(environment.getName());
					// Platform display names are shown as they are, while other environments'
					// display names are used as NLS message keys.
					process.setPlatformName((environment.isPlatform()) ? environment.getDisplayName() : NLS.getMessage(environment.getDisplayName())); // nls
					process.setLabel("");
					if (environment.isWU()) {
						// The environment name suffix is only added when the license is held on
						// more than one environment, so that otherwise identical names stay
						// distinguishable. A WU holding a license alone keeps the bare product
						// title.
						process.setLabel(environment.isWU() ? (platforms.size() > 1 ? " (" + environment.getName() + ")" : "") : "");
						process.setName(process.getName() + process.getLabel());
					}

					// add Applications of this Process
					for (String appName : license.getProduct().getDerivative()) {
						com.lanvebex.i3dx.appsmodel.model.Application app = applications.get(appName);
						if (app != null) {
							com.lanvebex.i3dx.rest.appsmngttypes.Application a = new com.lanvebex.i3dx.rest.appsmngttypes.Application();
							a.setId(app.getName());
							a.setTitle(app.getDisplayName());
							process.getApplications().add(a);
						}
					}
					process.setApps(process.getApplications().size());
					process.setOption(ProductUtil.isOption(license.getProduct()));
					process.setCasual(0);

					// License details from DSLS
					process.setDsls(false);
					process.setAvailable(false);
					process.setTotal(0);
					process.setFree(0);
					process.setUsed(0);
					process.setRemove(false);
					process.setPrivate(true);
					process.setStart("");
					process.setExpire("");

					// A license in DSLS but with no assignation row under its recyclable form for
					// this environment is only logged and skipped, so the row never reaches the
					// response and the total count.
					if (assignation.getUsers(environment.getName(), LicenseUtil.toRecyclable(license)).isEmpty()) {
						logger.error("Self experience {} should be granted to usr {} on environment {} in myapps", license.getUid(), user2, environment);
						continue;
					}

					process.setGranted(true);

					// This lookup is not null-checked; it relies on the license having come from
					// this same environment's DSLS user map in the first loop.
					DSLSLicenseUsage dslsUserFeature = dslsUserEnvsInfos.get(environment.getName()).get(license);
					process.setDsls(true);
					process.setAvailable(true);
					process.setStart(formatter.getShort(dslsUserFeature.getGrant()));
					process.setStartLong(formatter.getLong(dslsUserFeature.getGrant()));
					process.setExpire(formatter.getShort(dslsUserFeature.getExpire()));
					process.setExpireLong(formatter.getLong(dslsUserFeature.getExpire()));
					process.setRemove(PersonServices.isReleasable(db, dslsUserFeature.getGrant(), user2.getLogin(db), environment.getName(), license.getTrigram()));

					// If an environment does not declare this license in DSLS, used and total stay
					// at 0 and the row is still returned.
					DSLSLicense dslsEnvFeature = dslsEnvsInfos.get(db, environment.getName()).get(license);
					if (dslsEnvFeature == null) {
						logger.error("Self experience {} should be declared in DSLS for environment {}", license.getUid(), environment);
					} else {
						process.setUsed(dslsEnvFeature.getInuse());
						process.setTotal(dslsEnvFeature.getTotal());
					}

					enrichedProcesses.add(process);
				}
			}
			STOPWATCH.lap("processed");

			// The count is the size before cropping, so clients can page; the sublist bounds are
			// clamped so that an offset past the end gives an empty page instead of an exception.
			list.setCount(enrichedProcesses.size());
			// With the default limit of 10 and offset 20 on 25 rows, this returns rows 20 to 24
			// and a count of 25.
			list.getData().addAll(enrichedProcesses.subList(Math.min(offset, enrichedProcesses.size()),
					Math.min(offset + size, enrichedProcesses.size())));
			STOPWATCH.lap("crop").log();

			return Response.ok(list).cacheControl(RestUtil.noCache()).build();

		} catch (MatrixException | MQLException | DSLSException e) {
			logger.error("Exception in GET /user/selfexp", e);
			db.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}

	@GET
	@Path("/apps")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response getThirdPartyApplications(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("user") String user,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("asc") @QueryParam("sort_direction") String direction,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("10") @QueryParam("limit") int size,
			@DefaultValue("") @QueryParam("query") String query,
			@DefaultValue("") @QueryParam("granted") String granted,
			@DefaultValue("") @QueryParam("userUid") String userUid) throws MatrixException {

		PCS STOPWATCH = new PCS("get-user-apps");
		NLSCatalog NLS = new NLSCatalog("i3DXAppsMngt", request.getLocale());

		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix db = new Matrix(context);
		STOPWATCH.lap("authenticate");

		logger.info(RestUtil.dump(request, db));

		try {
			db.beginTransactionReadOnly();
			STOPWATCH.lap("transaction");

			com.lanvebex.i3dx.rest.appsmngttypes.ProcessList list = new com.lanvebex.i3dx.rest.appsmngttypes.ProcessList();
			list.setCount(0);

			// fetch referentials
			ComputingEnvironment platformScope = new ComputingEnvironment(platform);
			Person contextPerson = BusinessObjectFactory.getInstance().getPerson(db.getUser());
			Person user2 =  PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(db, userUid, user, platformScope);
			STOPWATCH.lap("fetchUser");

			db.fetch(contextPerson);
			db.fetch(platformScope);
			db.fetch(new HasMembers(user2, platformScope));
			STOPWATCH.lap("fetch");

			// permission check
			if (!PersonUtil.isAdmin(db, contextPerson, platformScope)) {
				db.abort();
				return RestResponse.forbidden();
			}

			// fetch custom applications (applications on this environment)
			List<AuthorizedAppOn> apps = ComputingEnvironmentUtil.getAuthorizedAppOnRelations(db, platformScope, null, null);
			Map<String, AuthorizedAppOn> applications = new HashMap<String, AuthorizedAppOn>();
			for (AuthorizedAppOn app : apps) {
				applications.put(app.getApplication().getName(), app);
			}
			STOPWATCH.lap("custom-apps");
			
			// list assignations
			Set<License> assignation = UserRoleUtil.getUserProducts(db, user2.getName(), platformScope.getName());
			STOPWATCH.lap("assignation");

			// enrich product description
			LicenseUtil.hydrate(assignation, new PackagingServices().prerequisite());
			STOPWATCH.lap("products");

			// Map of assigned trigrams to licenses
			Map<String, License> assignedTrigrams = new HashMap<String, License>();
			for (License license : assignation) assignedTrigrams.put(license.getTrigram(), license);

			// order / filter
			List<Application> sort = new ArrayList<Application>();
			for (AuthorizedAppOn app : apps) sort.add(app.getApplication());
			sort = ApplicationUtil.filter(sort, StringUtil.sanitizeQuery(query));
			Collections.sort(sort, new ApplicationComparator(request.getLocale(), !direction.equalsIgnoreCase("desc")));
			STOPWATCH.lap("sort-filter");

			db.commit();

			STOPWATCH.lap("commit");
			// pickup applications for each product
			List<com.lanvebex.i3dx.rest.appsmngttypes.Process> processes = new ArrayList<com.lanvebex.i3dx.rest.appsmngttypes.Process>();
			Map<com.lanvebex.i3dx.rest.appsmngttypes.Process, Set<String>> assignedProcessGroupMap = new HashMap<>();
			for (Application app : sort) {

				com.lanvebex.i3dx.rest.appsmngttypes.Process process = new com.lanvebex.i3dx.rest.appsmngttypes.Process();

				// Process identifiers
				process.setId(app.getName());
				process.setUid(platformScope.getName() + ":" + app.getName());
				process.setTrigram(app.getName());

				// Add Process description
				process.setName(app.getDisplayName());
				process.setPlatform(platformScope.getName());
				process.setPlatformName(platformScope.getDisplayName());
				process.setLabel("");
				process.setApps(1);
				process.setOption(false);
				process.setSelfexp(false);
				process.setCasual(0);
				process.setCustom(true);
				process.setType(NLS.getMessage(app.getAppType().getDisplayName()));
				process.setTypeId(app.getAppType().getType());

				// Every sorted app comes from the same relation list that filled this map, so the
				// lookup finds an entry. Inactive apps are skipped before any field that depends
				// on assignment is set.
				AuthorizedAppOn activation = applications.get(app.getName());
				if (!activation.isActive()) continue;
				process.setPrivate(activation.isPrivate());

				// Custom applications are matched to licenses by trigram, so an app name equal to
				// a license trigram counts as granted.
				License product = assignedTrigrams.get(app.getName());
				if (product != null) {
					process.setGranted(true);
					// An assignation that came through groups cannot be removed directly; only a
					// direct assignment, with an empty groups value, is removable.
					if (!product.getGroups().isEmpty()) {
						assignedProcessGroupMap.put(process, Util.csvToSet(product.getGroups()));
						process.setRemove(false);
					}else {
						process.setRemove(true);
					}
				} else {
					process.setGranted(false);
					process.setRemove(false);
					// With granted=true, private apps not assigned to the user are hidden, while
					// public unassigned apps are still listed.
					if (granted.equals("true") && activation.isPrivate()) continue; // filter
				}

				process.setDsls(false);
				process.setTotal(0);
				process.setFree(0);
				process.setUsed(0);
				process.setStart("");
				process.setExpire("");

				processes.add(process);
			}

			// Group names are resolved in one batch for all processes after the loop, rather than
			// once per process. This happens after the commit, through the request rather than the
			// transaction.
			if(!assignedProcessGroupMap.isEmpty()) {
				Set<String> groupUids = assignedProcessGroupMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
				Map<String, String> groupMap = UsersGroupServices.getUsersGroupNameMap(db, request, platform, groupUids);
				assignedProcessGroupMap.entrySet().stream().forEach(entry ->{
					entry.getKey().setGroups(UsersGroupServices.getUsersGroupNameList(entry.getValue(), groupMap));
				});
			}
			STOPWATCH.lap("processed");
			list.setCount(processes.size());
			// Same clamped paging as the self-experience list: the count is the size before
			// cropping.
			list.getData().addAll(processes.subList(Math.min(offset, processes.size()), Math.min(offset + size, processes.size())));
			STOPWATCH.lap("crop").log();

			return Response.ok(list).cacheControl(RestUtil.noCache()).build();
		} catch (Exception e) {
			logger.error("Exception in GET /user/apps", e);
			db.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}

	@Path(value = "/proxyticket")
	@GET
	@Produces("application/json")
	public synchronized Response getProxyTicket(@Context HttpServletRequest request) {
		// On any failure the response is still 200, with an empty result string; the error is only
		// logged.
		String ticket = "";

		try {
			ticket = new ProxyTicketServices().getProxyTicket(request, "V6");

			logger.debug("proxyTicket retrieved");
		} catch (Exception e) {
			logger.error("Exception in GET /passport/proxyticket", e);
		}

		return Response.ok(Json.createObjectBuilder().add("result", ticket).build()).build();
	}

}
