/*
 * Serves the REST endpoints under /role for role catalogues, role requests and custom roles. The
 * handlers list the roles and licenses an administrator can see, create, list and settle users'
 * role requests, and create, update or delete custom roles. Each handler builds a Matrix wrapper
 * over an authenticated context, opens a transaction, checks that the caller is an administrator
 * or a granted member, does its work, and commits or aborts. Mails and compass refreshes are
 * started only after the commit. PCS laps time each step, and AuditLog records the outcome of each
 * write.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityFactory;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Notification;
import com.lanvebex.i3dx.appsmodel.model.NotificationProduct;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.AuthorizedRoleOnUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.RoleUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.LicenseComparator;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.JSONServices;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.RefreshCompassAsync;
import com.lanvebex.i3dx.appsservices.StoreRequest;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.Process;
import com.lanvebex.i3dx.appsservices.dto.ProcessList;
import com.lanvebex.i3dx.appsservices.dto.RoleRequestList;
import com.lanvebex.i3dx.appsservices.group.UsersGroupServices;
import com.lanvebex.i3dx.appsservices.mail.MailThread;
import com.lanvebex.i3dx.appsservices.roles.RoleRequestServices;
import com.lanvebex.i3dx.appsservices.roles.RoleServices;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.user.UserStatus;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.ImageUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.RoleRequestUpdate;
import com.lanvebex.i3dx.rest.appsmngttypes.User;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.domain.util.XSSUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS resource rooted at /role. It keeps no state between calls apart from the static logger;
 * every handler builds its own context, Matrix wrapper and timers.
 */
@Path("/role")
public class RoleResource extends RestService {

	static private final  Logger LOGGER = LoggerFactory.getLogger(RoleResource.class.getName());

	/**
	 * GET /role returns a paged ProcessList of the licenses and custom roles visible on a
	 * platform, or a single Process when id is given. It gathers custom roles and per-environment
	 * licenses into one map, filters and sorts it, turns each license and environment pair into a
	 * Process through RoleServices.handleRole, then applies the mutually exclusive availability,
	 * expiry or granted filters before paging.
	 */
	@GET
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response getRole(@Context HttpServletRequest contextRequest, @DefaultValue("") @QueryParam(value = "id") String id, 
			@DefaultValue("") @QueryParam(value = "platform") String platform, 
			@DefaultValue("") @QueryParam(value = "rolePlatform") String rolePlatform, 
			@DefaultValue("asc") @QueryParam(value = "sort_direction") String sortDirection, 
			@DefaultValue("0") @QueryParam(value = "offset") int offset, 
			@DefaultValue("10") @QueryParam(value = "limit") int limit, 
			@DefaultValue("") @QueryParam(value = "query") String query,
			@DefaultValue("-1") @QueryParam(value = "casual") int casual, 
			@DefaultValue("true") @QueryParam(value = "selfexp") boolean selfExp,
			@DefaultValue("true") @QueryParam(value = "apps") boolean apps, 
			@DefaultValue("true") @QueryParam(value = "withLicenses") boolean withLicenses, 
			@DefaultValue("false") @QueryParam(value = "availabilityFilter") boolean availabilityFilter, 
			@DefaultValue("false") @QueryParam(value = "expireSoonFilter") boolean expireSoonFilter, 
			@DefaultValue("false") @QueryParam(value = "grantedRolesFilter") boolean grantedRolesFilter)
					throws MatrixException, IOException {
		// PCS collects named timing laps for this request; log() at the end writes the whole
		// profile, and it is passed into the success response.
		PCS pcs = new PCS("get-role");// start time spent
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", contextRequest.getLocale());
		pcs.lap("get-role_start");
		// The formatter combines the caller's locale with the UTC offset taken from the request,
		// so the dates that handleRole puts into each Process are shown in the caller's time zone.
		DateFormatter dateFormatter = new DateFormatter(contextRequest.getLocale(),RestUtil.getUTCOffset(contextRequest));
		pcs.lap("get-role-calcul-date");
		// The single-role lookup later reads rolePlatform from the environment map. A bare id is
		// therefore refused before authentication or any database work happens.
		if (!id.isEmpty() && rolePlatform.isEmpty()) {
			LOGGER.error("rolePlatform is required with role id");
			return RestResponse.badRequest("rolePlatform argument is required with argument id");
		}
		// The context is obtained outside the try so that the finally block can shut it down on
		// every path that reaches the try, including the error path.
		matrix.db.Context context = getAuthenticatedContext(contextRequest, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		LOGGER.info(RestUtil.dump(contextRequest, matrix));
		// Any value other than "desc" (case-insensitive) sorts ascending: "DESC" gives false,
		// while "up" or an empty string give true.
		boolean ascending = !sortDirection.equalsIgnoreCase("desc");
		boolean isOnPremisse = EnvPropertyUtil.isOnPremisse(matrix.getContext());
		try {
			// The read-only transaction covers all lookups up to the commit below. Each refusal
			// inside it calls abortIfActive before returning, so no transaction is left open.
			matrix.beginTransactionReadOnly();
			pcs.lap("transaction");
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user, null);
			ComputingEnvironment environment = new ComputingEnvironment(platform);
			// Only administrators of the requested platform may list its roles; anyone else gets
			// 403.
			if (!PersonUtil.isAdmin(matrix, user, environment)) {
				matrix.abortIfActive();
				return RestResponse.forbidden();
			}
			// The same four attributes are fetched for the requested environment and for its
			// linked environment, so both entries in the map carry name, type, link and
			// cross-company data.
			List<String> environmentAttributes = new ArrayList<>();
			environmentAttributes.add("Environment Name");
			environmentAttributes.add("Environment Type");
			environmentAttributes.add("Linked Environment");
			environmentAttributes.add("CrossCompany");
			matrix.fetch(environment, environmentAttributes);
			// The map is keyed by environment name and holds at most two entries: the requested
			// environment and, when it is a platform with a non-empty linked environment, that
			// linked one. Later steps use its key set as the set of environments to scan.
			Map<String, ComputingEnvironment> environments = new HashMap<>();
			environments.put(environment.getName(), environment);
			if (environment.isPlatform() && !environment.getLinkedEnvironment().isEmpty()) {
				ComputingEnvironment linkedEnvironment = new ComputingEnvironment(environment.getLinkedEnvironment());
				matrix.fetch(linkedEnvironment, environmentAttributes);
				environments.put(linkedEnvironment.getName(), linkedEnvironment);
			}
			pcs.lap("fetch");
			// rolePlatform must name one of those environments. Otherwise the caller would be
			// reading roles of an environment they do not administer.
			if (!rolePlatform.isEmpty() && !environments.containsKey(rolePlatform)) {
				LOGGER.error("User is not admin of environment {}", rolePlatform);
				matrix.abortIfActive();
				return RestResponse.forbidden();
			}

			// get DSLS prerequistes
			Map<Product, Product> prerequisite = new PackagingServices().prerequisite();
			// A role can be reached through several AuthorizedRoleOn relations; the contains check
			// keeps each role once in the list.
			List<Role> roles = new ArrayList<>();
			List<String> attributes = new ArrayList<>();
			attributes.addAll(new Role("").getAttributes().keySet());
			for (AuthorizedRoleOn relation : ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(matrix, environment, null, attributes)) {
				Role role = relation.getRole();
				if (!roles.contains(role)) {
					roles.add(role);
				}
			}
			pcs.lap("relation");
			// The result map links each license to the names of the environments where it is
			// available. It is seeded with the custom roles, which are placed only on the
			// requested environment.
			Map<License,Set<String>> licenses = new HashMap<>();
			// Add list of custom roles
			LOGGER.debug("Add list of custom roles");
			Map<String, Product> customRoleNameProductMap = new HashMap<>();
			// Each custom role becomes a synthetic dynamic app Product named after the role,
			// titled with its display name, with derivatives parsed from its CSV application list.
			// Its License uses the same role name, so the trigram lookups below can resolve it
			// through customRoleNameProductMap.
			for (Role role : roles) {
				LOGGER.trace("Found custom role {}: {} ({})", role.getName(), role.getRoleName(), role.getRoleDisplayName());
				Product customProduct = new Product(role.getName());
				customProduct.setDynamic(true);
				customProduct.setApp(true);
				customProduct.setTitle(role.getRoleDisplayName());
				customProduct.addDerivative(Util.csvToSet(role.getRoleApps()));
				customRoleNameProductMap.put(role.getName(), customProduct);
				License customLicense = new License(role.getName());
				customLicense.setProduct(customProduct);
				Set<String> customEnvSet = new HashSet<>();
				customEnvSet.add(environment.getName());
				licenses.put(customLicense, customEnvSet);
			}
			pcs.lap("custom-role");
			// get licenses per environment
			AvailabilityFactory availabilityFactory = new AvailabilityFactory(); 
			// The custom role names are registered as extras so that the availability computation
			// also reports them.
			availabilityFactory.extra(RoleUtil.toNames(roles));
			pcs.lap("availability-extra");
			// On-premise and cloud compute availability through different factory calls, but both
			// loops fill the licenses map the same way.
			if (isOnPremisse) {
				availabilityFactory.environments(matrix, environments.keySet());
				pcs.lap("dsls+availability");
				LicenseUtil.hydrate(availabilityFactory.getAssignation().getLicenses(), prerequisite);
				AvailabilityEnvironments availabilities = availabilityFactory.getAvailabilityEnvironments();
				pcs.lap("get-availability-infos");
				for (Map.Entry<String, AvailabilityEnvironment> envEntry : availabilities.map().entrySet())  {
					String envName = envEntry.getKey();
					Set<License> envLicenses = envEntry.getValue().get().keySet();
					// For each license of each environment, the product is looked up by trigram
					// and the license is skipped when the kernel has no product for it. A license
					// seen in several environments merges into one map entry; for example, a
					// recyclable license found in A and B ends up as licenses[X] = {A, B}.
					for(License license : envLicenses) {
						Product product = prerequisite.get(new Product(license.getTrigram()));
						if (product == null) {
							LOGGER.trace("License {} is declared in DSLS for environment {} but does not exist in kernel",license.getTrigram(),envName);
							continue;
						}
						license.setProduct(product);
						// selfexp defaults to true, so non-recyclable licenses are hidden only
						// when the caller passes selfexp=false.
						if (license.isRecyclable() || selfExp) {
							Set<String> envSet = licenses.get(license);
							if (envSet == null) {
								envSet = new HashSet<>();
								licenses.put(license, envSet);
							}
							envSet.add(envName);
						} else {
							LOGGER.debug("Hide license {} since it is a self experience and selfexp is {}", license.getUid(), selfExp);
						}
					}
				}
			} else {
				pcs.lap("EnvInfos-start");
				availabilityFactory.environmentSeveralsEnv(matrix, environments.keySet());
				pcs.lap("EnvInfos-end");
				pcs.lap("dsls-availability");
				// The cloud branch works from per-environment license counts. Every environment's
				// license set is hydrated before the merge loop reads products from it.
				Map<String, Map<License, Integer>>licensesByEnv= availabilityFactory.getlicensesCountPerEnvironment();
				for (Map<License, Integer>  collectionLicenses: licensesByEnv.values()) {
					LicenseUtil.hydrate(collectionLicenses.keySet(), prerequisite);
				}
				for (Map.Entry<String, Map<License, Integer>> envEntry : licensesByEnv.entrySet())  {
					String envName = envEntry.getKey();
					Map<License, Integer> envLicenses =envEntry.getValue();
					for(License license : envLicenses.keySet()) {
						Product product = prerequisite.get(new Product(license.getTrigram()));
						if (product == null) {
							LOGGER.trace("License {} is declared in DSLS for environment {} but does not exist in kernel",license.getTrigram(),envName);
							continue;
						}
						license.setProduct(product);
						// The same recyclable-or-selfExp rule as in the on-premise branch decides
						// whether an environment is added to the license's set.
						if (license.isRecyclable() || selfExp) {
							Set<String> envSet = licenses.get(license);
							if (envSet == null) {
								envSet = new HashSet<>();
								licenses.put(license, envSet);
							}
							envSet.add(envName);
						} else {
							LOGGER.debug("Hide license {} since it is a self experience and selfexp is {}", license.getUid(), selfExp);
						}
					}
				}
				// When licenses are not wanted on cloud, RoleServices.addWithoutLicenses is
				// allowed to add entries to the same map before filtering.
				if (!withLicenses) {
					RoleServices.addWithoutLicenses(matrix, environment, licenses, prerequisite);
				}

			}
			pcs.lap("associations");
			// The application map stays empty unless apps is true; handleRole receives it either
			// way.
			Map applications = new HashMap<>();
			if (apps) {
				applications = ApplicationUtil.toMap(AppsServices.getFilteredApplicationsCached(matrix, EnvPropertyUtil.isOnPremisse(matrix.getContext()), false, "NotEmpty", "", true));
				pcs.lap("get-filtered-applications");
			}
			String myappsUri = new AppsServices(contextRequest, matrix).getMyappsIconURL();
			pcs.lap("get-url-icon");
			// The granted-platform set passed to handleRole holds only the requested environment's
			// name.
			Set<String> grantedPlatformNames = new HashSet<>();
            grantedPlatformNames.add(environment.getName());
			pcs.lap("fetch-granted-platform");
			// The read-only transaction ends here, and everything that follows works on the data
			// already gathered. The commit happens before the filtering, sorting and per-process
			// handling below.
			matrix.commit();
			pcs.lap("commit");
			// Filter
			LicenseComparator licenseComparator = new LicenseComparator(contextRequest.getLocale(),ascending);
			ProductComparator productComparator = new ProductComparator(contextRequest.getLocale(),ascending);
			// The TreeMap orders licenses with the locale-aware comparator in the chosen
			// direction, and this order becomes the order of the resulting processes unless the
			// availability sort runs later.
			TreeMap<License, Set<String>> sortedLicenses = new TreeMap<>(licenseComparator);
			// Without id, the whole map is filtered by the sanitized query. With id, at most one
			// entry is kept: the license parsed from the uid, only if it is in the map and
			// available on rolePlatform, with its environment set narrowed to that single name.
			if (id.isEmpty()) {
				sortedLicenses.putAll(LicenseUtil.filter(licenses, StringUtil.sanitizeQuery(query)));
			} else {
				License searchLicense = License.fromUid(id); 
				ComputingEnvironment searchEnv = environments.get(rolePlatform);
				Set<String> envs = licenses.get(searchLicense);
				if (envs != null) {
					// The product is resolved from the kernel prerequisites first, then from the
					// custom-role products built above, because custom roles are not in the
					// prerequisite map.
					Product searchProduct = prerequisite.get(new Product(searchLicense.getTrigram()));
					if (searchProduct == null) {
						searchProduct = customRoleNameProductMap.get(searchLicense.getTrigram());
					} 
					if (searchProduct == null) {
						LOGGER.trace("License {} is declared in DSLS for environments {} but does not exist in kernel",searchLicense.getTrigram(),Util.dump(envs));
					} else {
						searchLicense.setProduct(searchProduct);
						if (envs.contains(searchEnv.getName())) {
							Set<String> singletonEnv = new HashSet<>();
							singletonEnv.add(searchEnv.getName());
							sortedLicenses.put(searchLicense, singletonEnv);
						}
					}
				} else {
					LOGGER.error("Unable to find license {}", searchLicense);
				}
			}
			pcs.lap("filter & sort");
			List<Process> processes = new ArrayList<>();
			LOGGER.debug("Process products");
			Set<License> licensesGranted =new HashSet<>();
			// The granted-roles filter needs the licenses already assigned in the scanned
			// environments, so they are fetched only when that filter is on.
			if (grantedRolesFilter) {
				Assignation assignation = UserRoleUtil.getProductsForEnvironment(matrix, environments.keySet());
				licensesGranted =  assignation.getLicenses();
				pcs.lap("getProductsForEnvironment");
			}
			for (Map.Entry<License, Set<String>> licenseEntry : sortedLicenses.entrySet()) {
				License license = licenseEntry.getKey();
				Set<String> licenseEnvs = licenseEntry.getValue();
				// casual defaults to -1, which disables this filter. With casual=0, a non-custom
				// license whose casual value is 1 is skipped, while custom roles pass whatever
				// their casual value.
				if (casual >= 0 && license.getCasual() != casual && !ProductUtil.isCustomRole(license.getProduct())) {
					LOGGER.debug("Skip license {} (casual {}) since we want casual {}", license.getUid(), license.getCasual(), casual);
					continue;
				}
				// One Process is built per pair of license and environment, so a license available
				// in two environments can appear twice in the result.
				for (String env : licenseEnvs) {
					// Dynamic licenses are skipped, except the one with trigram InternalDS. The
					// test does not depend on env, so it skips every environment of such a
					// license.
					if (ProductUtil.isDynamicLicense(license.getProduct()) && !license.getTrigram().equals("InternalDS")) {
						LOGGER.debug("This is a dynamic license (not app), skip");
						continue;
					}
					Process process = new Process();
					LOGGER.trace("HANDLE ROLE {} PRODUCT PREREQ {}", license.getTrigram(), license.getProduct().getPrereq());
					// handleRole fills the Process from the license, its environment and the
					// gathered maps, and returns false when it cannot. In that case the pair is
					// logged and dropped. The application-detail flag it receives is true only for
					// a single-id lookup with apps on.
					if (RoleServices.handleRole(matrix, user, process, license, environments.get(env), environment, productComparator, licenses, availabilityFactory, applications,
							myappsUri, contextRequest.getLocale(),grantedPlatformNames, dateFormatter, catalog, roles, apps && !id.isEmpty(),withLicenses,isOnPremisse)) {
						// && binds tighter than ||. On-premise keeps every handled process. On
						// cloud, withLicenses=true keeps processes that carry licenses, while
						// withLicenses=false keeps license-less processes that are not custom apps
						// and are either rich client or cross-company.
						if ((isOnPremisse||withLicenses&&process.isWithLicenses()||!withLicenses&&!process.isWithLicenses()&&!ProductUtil.isCustomApp(license.getProduct())&&(license.getProduct().isRichClient()||UserRoleServices.isCrossCompany(license.getProduct().getName())))) {
							// The three filters are exclusive and checked in order: availability,
							// then expiry, then granted roles. With none set, every kept process
							// is added.
							if (availabilityFilter) {
								// The availability filter keeps non-custom processes whose used
								// percentage is known and at or above NEARLY_FULL_THRESHOLD.
								if (!process.isCustom() && process.getUsedPercentage() != null && process.getUsedPercentage() >= ComputingEnvironmentUtil.NEARLY_FULL_THRESHOLD) {
									processes.add(process);
								}
							} else if (expireSoonFilter) {
								// Expiry is parsed with the locale's short date format. If parsing
								// fails, date stays equal to now, the difference is 0, and the
								// process is excluded.
								DateFormat dateFormaterLocal = DateUtil.getShortDateFormat(contextRequest.getLocale());
								Date now = new Date();
								Date date = now;
								try {
									date = dateFormaterLocal.parse(process.getExpire());
								} catch (ParseException e) {
									LOGGER.error("Date {} cannot be parsed for process {}", process.getExpire(), process.getTrigram());
								}
								long diffInMillies = date.getTime() - now.getTime();
								// The days value is truncated, so an expiry 29.9 days away counts
								// as 29 and is kept, while one 30.5 days away counts as 30 and is
								// dropped. Past dates give a negative difference and are dropped.
								if (diffInMillies > 0 && TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS) < 30) {
									processes.add(process);

								}
							} else if (grantedRolesFilter) {
								// Granted roles are matched by rebuilding a License from the
								// process trigram and casual value.
								if (licensesGranted.contains(new License(process.getTrigram(),process.getCasual()))) {
									processes.add(process);
								}
							} else {
								processes.add(process);
							}
						}
					} else {
						LOGGER.error("Cannot handle role {} in get-roles", license.getUid());
					}
				}
			}
			LOGGER.debug("Done processing roles");

			// In list mode the count is the total after filtering, and only the page is returned.
			// For example, with 25 processes, offset 20 and limit 10, subList(20, 25) is returned
			// with count 25; with offset 30, both bounds clamp to 25 and the page is empty.
			if (id.isEmpty()) {
				ProcessList processList = new ProcessList();
				processList.setCount(processes.size());
				// Only the availability filter re-sorts by used percentage before paging; the
				// other modes keep the license order from the TreeMap.
				if (availabilityFilter) {
					 Collections.sort(processes,RoleServices.ComparatorUsedPercentage);
					List<Process> process = (processes.subList(Math.min(processes.size(), offset), Math.min(processes.size(), offset + limit)));
					processList.getData().addAll(process); 
				} else 
					processList.getData().addAll(processes.subList(Math.min(processes.size(), offset), Math.min(processes.size(), offset + limit)));
				pcs.lap("processed").log();
				return RestResponse.success(processList, contextRequest, pcs, RestUtil.noCache()).build();
			} else {
				// A single lookup must produce exactly one process, otherwise it answers 404.
				if (processes.size() == 1) {
					pcs.lap("processed").log();
					LOGGER.trace("Custom role details");
					Process process = processes.get(0);
					// For a custom role, granted is set when at least one person owns the role on
					// the process platform: on-premise through the owning persons, on cloud
					// through the per-license count being above zero.
					if (process.isCustom()) {
						if (isOnPremisse) {
							Map<String, Person> personsThatOwn = UserRoleUtil.getPersonsThatOwn(matrix, new License(process.getTrigram()), process.getPlatform());
							process.setGranted(!personsThatOwn.isEmpty());
						} else {
							int licensePerPersonProcess = FactoryRepository.getInstance().getUserRoleRepository(matrix).getCountPerLicense(process.getPlatform(), new License(process.getTrigram()));
							process.setGranted(licensePerPersonProcess > 0);
						}
					}
					return RestResponse.success(process, contextRequest, pcs, RestUtil.noCache()).build();
				} else {
					return RestResponse.notFound();
				}
			}
		} catch (Exception e) {
			LOGGER.error("Exception in GET /role", e);
			matrix.abortIfActive();
			return RestResponse.serverError(catalog) ;
		} finally {
			context.shutdown();
		}
	}


	/**
	 * GET /role/request lists role requests through RoleRequestServices, passing paging, status
	 * and query filters straight through. With id it returns the one matching request or 404. An
	 * access-denied failure maps to 403, and the listed checked exceptions map to 500.
	 */
	@GET
	@Path(value = "/request")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response getRoleRequestV2(@Context HttpServletRequest contextRequest, 
			@DefaultValue("") @QueryParam(value = "id") String notifName, 
			@DefaultValue("") @QueryParam(value = "platform") String platform, 
			@DefaultValue("0") @QueryParam(value = "offset") int offset,
			@DefaultValue("10") @QueryParam(value = "limit") int limit, 
			@DefaultValue("") @QueryParam(value = "filterbystatus") String status, 
			@DefaultValue("") @QueryParam(value = "query") String query)
					throws MatrixException {
		PCS pcs = new PCS("get-role-request");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", contextRequest.getLocale());
		// The context is closed by try-with-resources and is also shut down in the inner finally,
		// once the response has been built.
		try (matrix.db.Context context = getAuthenticatedContext(contextRequest, false);) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			LOGGER.info(RestUtil.dump(contextRequest, matrix));
			DateFormatter dateFormatter = new DateFormatter(contextRequest.getLocale(), RestUtil.getUTCOffset(contextRequest));

			try {
				RoleRequestServices services =new RoleRequestServices();
				RoleRequestList data= services.retrieveRoleRequests(matrix,  platform,  notifName,  limit,  offset,  status,  query, contextRequest, dateFormatter, catalog);
				pcs.lap("retrieve role request");
				// A lookup by name returns the request object itself instead of the list wrapper,
				// and any count other than one gives 404.
				if (!notifName.isEmpty()) {
					if( data.getData().size()==1) {
						pcs.lap("search single done").log();
						return Response.ok(data.getData().iterator().next()).cacheControl(RestUtil.noCache()).build();
					}
					else {
						pcs.lap("search single not found").log();
						return RestResponse.notFound();
					}
				}
				
				pcs.lap("done").log();
				return Response.ok(data).cacheControl(RestUtil.noCache()).build();
			} catch ( AccessDeniedException e)  {
				LOGGER.error("Access denied : ",e);
				matrix.abortIfActive();
				pcs.lap("forbidden").log();
				return RestResponse.forbidden();
			} catch (MatrixException | MQLException | DSLSException|IOException e) {
				LOGGER.error("Exception in GET /role/request", e);
				matrix.abortIfActive();
				pcs.lap("exception").log();
				return RestResponse.serverError(catalog);
			} finally {
				context.shutdown();
			}



		}
	}


	/**
	 * POST /role/request lets the caller ask for a role or product. It works out the target
	 * environments, checks membership, ownership and pending requests for each, creates one
	 * pending NotificationProduct per environment, and commits. A background thread then mails the
	 * administrators and the caller and records the successful audit event.
	 */
	@POST
	@Path(value = "/request")
	@Consumes("application/x-www-form-urlencoded")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response requestRole(@Context HttpServletRequest contextRequest, @DefaultValue("") @FormParam(value = "platform") String platform, @DefaultValue("") @FormParam(value = "process") String productTrigram) {
		PCS pcs = new PCS("post-role-request");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", contextRequest.getLocale());
		// The audit event is created first, with the raw inputs, so every refusal below can save a
		// failed REQUEST_ROLE entry.
		AuditLog auditLogEvent = new AuditLog(contextRequest, platform);

		auditLogEvent.addInput("platform", platform);
		auditLogEvent.addInput("process", productTrigram);
		try (matrix.db.Context context = getAuthenticatedContext(contextRequest, false);) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			LOGGER.info(RestUtil.dump(contextRequest, matrix));
			auditLogEvent.addCasInfo(RestCASUtil.getUserInfos(contextRequest));
			// The CSRF check runs only when the environment property enables it. A failed check
			// throws SecurityError, which is mapped to 403 at the end.
			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				SecurityCSRF.checkTokenCSRF(contextRequest, contextRequest.getHeader("X-DS-CSRFTOKEN"));
			}
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user);
			Map<Product, Product> prerequisite = new PackagingServices().prerequisite();

			// Titles are localized here because product.getTitle() is what the notification mails
			// show.
			ProductServices.hydrateNLSTitles(prerequisite.values(), contextRequest.getLocale());
			List<String> crosscompany=new ArrayList<>();
			
			Product product;
			// A custom role has no kernel product, so one is synthesized from the role.
			// crosscompany collects the names of the environments the role is authorized on, which
			// restricts where it can be requested.
			if (ProductUtil.isCustomRole(productTrigram)) {
				Role role = new Role(productTrigram);
				matrix.fetch(role);
				crosscompany = AuthorizedRoleOnUtil.getComputingEnvironmentNames(RoleUtil.getAuthorizedRoleOnRelations(matrix, role));
				product = new Product(productTrigram);
				product.setDynamic(true);
				product.setApp(true);
				product.setTitle(role.getRoleDisplayName());
			} else {
				product = prerequisite.get(new Product(productTrigram));
			}
			// On-premise the platform is forced to OnPremise, so the explicit-platform branch is
			// the one taken there.
			if (EnvPropertyUtil.isOnPremisse(matrix.getContext())){
				//on premise
                platform = "OnPremise";
			}
			ComputingEnvironment environment;
			// several marks a WU request spread over more than one linked platform; it later lets
			// an existing pending request on one of them be skipped instead of failing the whole
			// call.
			boolean several = false;
			Set<ComputingEnvironment> environments = new HashSet<>();			
			// With an explicit platform, the environment must exist, the caller must be granted on
			// it, and role requests must be enabled; each failure aborts, audits and returns 400
			// or 403.
			if (!platform.isEmpty()) {
				environment = new ComputingEnvironment(platform);
				if (!matrix.existsAndFetch(environment)) {
					LOGGER.error("Environment {} does not exist", platform);
					matrix.abort();
					auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
					return RestResponse.badRequest();
				} else if (!PersonUtil.isGranted(matrix, user, environment)) {
					LOGGER.error("Person {} is not granted on environment {}", user, environment);
					matrix.abort();
					auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
					return RestResponse.forbidden();
				} else if (!environment.isRoleRequest()) {
					LOGGER.error("Role requests are disabled for environment {}", environment);
					matrix.abort();
					auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
					return RestResponse.forbidden();
				} else if (environment.isWU()) {
					LOGGER.debug("Resquested tenant is a WU");
					Set<ComputingEnvironment> linkedPlatforms = ComputingEnvironmentUtil.retrieveLinkedPlatform(matrix, environment);
					if (linkedPlatforms.isEmpty()) {
						LOGGER.error("linkedPlatforms is empty for {}", environment);
						matrix.abort();
						auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
						return RestResponse.badRequest();
					}	
					if (linkedPlatforms.size()==1) {
						environments.add(linkedPlatforms.iterator().next());
					} else {
						LOGGER.debug("There are several linked platforms");
						several = true;
                        Map<String, ComputingEnvironment> userGrantedPlatforms = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, user);
						// This keeps the intersection of the caller's granted platforms and the
						// WU's linked platforms, relying on ComputingEnvironment equality in
						// Set.contains.
						environments.addAll(userGrantedPlatforms.values().stream().filter(p -> linkedPlatforms.contains(p)).collect(Collectors.toSet()));
					}
				} else {
					// On a plain platform, a custom role may be requested only if that platform is
					// among the environments the role is authorized on.
					if (ProductUtil.isCustomRole(product) && !crosscompany.contains(environment.getName())) {
                       LOGGER.error("Product error {}", product.getName());
                       matrix.abort();
                       auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
                       return RestResponse.badRequest();
                    }
                    environments.add(environment);
                }
                
			} else {
				// Without a platform, web products and custom roles go to the caller's first
				// granted platform that accepts role requests; for a custom role it must also be
				// in crosscompany. The break stops after the first match.
				if (!product.isRichClient()||ProductUtil.isCustomRole(product)) {
					Map<String, ComputingEnvironment> userGrantedPlatforms = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, user);
					if (userGrantedPlatforms.isEmpty()) {
	                    LOGGER.error("User {} should be granted on at least one platform", user);
	                    matrix.abort();
	                    auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
	                    return RestResponse.serverError("user must be granted on at least one platform");
	                }
	                for (Map.Entry<String, ComputingEnvironment> grantedPlatform : userGrantedPlatforms.entrySet()) {
	                	environment=grantedPlatform.getValue();
	                	if (!environment.isRoleRequest()) {
	                		// no role request on this environment
	                		continue;
	                	} else if (!ProductUtil.isCustomRole(product)) {
	                		environments.add(environment);
	                		break;
	                	} else if (crosscompany.contains(environment.getName())) {
	                		environments.add(environment);
	                		break;
	                	}
	                }
	                if (environments.isEmpty()) {
	                    LOGGER.error("Product {} is not declared on any of the following environments {}", product, userGrantedPlatforms.keySet());
	                    matrix.abort();
	                    auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
	                    return RestResponse.serverError("product is not declared on user platform");
	                } else if (environments.size() > 1) {
	                    LOGGER.error("Product {} is declared on more than one environment ({})", product, environments.size());
	                    matrix.abort();
	                    auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
	                    return RestResponse.serverError("product is declared on several platforms");
	                }
	                environment=environments.iterator().next();
	                if (!environment.isRoleRequest()) {
	                    LOGGER.error("Role requests are disabled for environment {}", environment);
	                    matrix.abort();
	                    auditLogEvent.setPlatform(environment.getName());
	                    auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
	                    return RestResponse.forbidden();
	                }
					
				} else {
					// Non-custom rich-client products without a platform are requested on every WU
					// the caller is granted on, and environment is left null.
					environment=null;
					Map<String, ComputingEnvironment> userGrantedWUs = ComputingEnvironmentUtil.fetchGrantedWUs(matrix, user);
                    if (userGrantedWUs.isEmpty()) {
                        LOGGER.error("User {} should be granted on at least one wu", user);
                        matrix.abort();
                        auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
                        return RestResponse.serverError("user must be granted on at least one wu");
                    }
                    for (Map.Entry<String, ComputingEnvironment> entry : userGrantedWUs.entrySet()) {
                        environments.add(entry.getValue());
                    }
				}
			}
			// Administrators are gathered per target environment inside the transaction so that
			// the mail thread can use them after commit.
			Map<ComputingEnvironment, Map<String, Person>> admins = new HashMap<>();
            // isWU is true only when the explicit platform was a WU. In that case the ownership
            // lookup, the pending check and the notification all use the WU name, although the
            // loop walks its linked platforms; for a WU W linked to P1 and P2, both notifications
            // record W.
            boolean isWU = environment != null && environment.isWU();
            for (ComputingEnvironment env : environments) {
               auditLogEvent.setPlatform(env.getName());
                HasMembers hasMember = new HasMembers(user, env);
                // The membership relation must exist for each target, and it is fetched because
                // its casual value decides which License counts as already owned.
                if (!matrix.exists(hasMember)) {
                    LOGGER.error("Person {} is not granted on environment {}", user, env);
                    matrix.abort();
                    auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
                    return RestResponse.forbidden();
                }
                matrix.fetch(hasMember);
                Set<License> licenses = UserRoleUtil.getUserProducts (matrix, user.getName() ,isWU?environment.getName(): env.getName());
                // Ownership compares License(product name, membership casual), so owning the same
                // product under another casual value does not block the request.
                boolean alreadyHasProduct = licenses.contains(new License(product.getName(), hasMember.getCasual()));
                if (alreadyHasProduct) {
                    LOGGER.error("User {} already owns product {} on environment {}", user, product, env);
                    matrix.abort();
                    auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
                    return RestResponse.serverError("user already owns this product");
                }
                // Active and pending members holding an administrator role of each environment
                // become the mail recipients.
                admins.put(env, ComputingEnvironmentUtil.fetchMembers(matrix, env, HasMembersUtil.getRoleSetAdmin(), HasMembersUtil.getStateSetActiveAndPending(), null));
                NotificationProduct pendingNotification = NotificationProductUtil.fetchPending(matrix, isWU?environment:env, product, user);
                // An existing pending request fails the whole call, and nothing is committed,
                // except for a WU with several linked platforms, where that platform is simply
                // skipped.
                if (pendingNotification != null) {
                    if (isWU && several) {
                        continue;
                    }
                    LOGGER.error("A pending notification already exists {}", pendingNotification);
                    matrix.abort();
                    auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
                    return RestResponse.serverError("user already requested this product");
                }
                // The notification name is a SHA-1 timestamp hash. On a collision it is re-hashed
                // from the previous name until an unused name is found.
                NotificationProduct notification = new NotificationProduct(HashUtil.sha1Timestamp());
                while (matrix.exists(notification)) {
                    LOGGER.warn("Notification role name collision detected ({}), generate another name", notification.getName());
                    notification.setName(HashUtil.sha1Timestamp(notification.getName()));
                }
                // New requests start as NEW and PENDING and are displayed; the creator is the
                // caller and the product is stored by name.
                notification.setAcceptance(Notification.Acceptance.PENDING);
                notification.setStatus(Notification.Status.NEW);
                notification.setEnvironment(isWU?environment.getName():env.getName());
                notification.setProduct(product.getName());
                notification.setCreator(user.getName());
                notification.setDisplay(true);
                matrix.create(notification);
            }
            PersonServices.refreshCompassID(matrix, BusinessObjectFactory.getInstance().getPerson(user.getName()));
           pcs.lap("compass-refresh");
            // If the commit check fails, the call returns 500 before any mail thread starts.
            if (!matrix.commitWithCheck()) {
                LOGGER.error("Unable to commit transaction");
                auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
                return RestResponse.serverError(catalog);
            }
            pcs.lap("commit"); 
            // The context opened by the try-with-resources is closed when this method returns,
            // while the thread runs later, so the thread works on a cloned context.
            new Thread(new Runnable() {
                private final Matrix mClone = new Matrix(matrix.cloneContext());

                @Override
                public void run() {
                    // For each environment, an administrator's login is collected only when the
                    // requesting user is still granted on that environment. The set removes
                    // duplicate logins within the environment and is cleared after each one; each
                    // admin-mail thread gets its own copy.
                    Set<String> adminAdmited = new HashSet<>();
                    for (Map.Entry<ComputingEnvironment, Map<String, Person>> admins_envs : admins.entrySet()) {
                        ComputingEnvironment env = admins_envs.getKey();
                        for (Map.Entry<String, Person> admin : admins_envs.getValue().entrySet()) {
                          Person person = admin.getValue();
                            if (!adminAdmited.contains(person.getLogin(mClone))) {
                               LOGGER.debug("Send request process mail to {} {} on {}", person,person.getEmailAddress(), env);
                                try {
                                    if (PersonUtil.isGranted(mClone, user, env))
                                       adminAdmited.add(person.getLogin(mClone));
                                } catch (Exception e) {
                                   LOGGER.error("Impossible to prepare request process admin mail to {} ({})",person,person.getEmailAddress());
                                  LOGGER.error("Impossible to prepare mail", e);
                                }
                            }
                        }
                        NotificationThread.NotificationThreadSendRoleRequestAdmin sendRoleRequestAdmin = new NotificationThread.NotificationThreadSendRoleRequestAdmin(mClone, env, user, product.getTitle(), new HashSet<>(adminAdmited));
                        sendRoleRequestAdmin.setName("roleRequestAdminThread");
                        sendRoleRequestAdmin.start();
                        adminAdmited.clear();
					 }
					Set<String> envNames=new HashSet<>();
                    // The break sends the confirmation mail to the requesting user for the first
                    // target environment only, so envNames, and thus the audit platform, hold a
                    // single name.
                    for (ComputingEnvironment env : environments){
                        envNames.add(env.getName());
                        Thread sendRoleRequestUser = new NotificationThread.NotificationThreadSendRoleRequestUser(mClone, env, user, product.getTitle());
                        sendRoleRequestUser.setName("roleRequestUserThread");
                        sendRoleRequestUser.start();
                        break;
                    }
                    auditLogEvent.setPlatform(String.join(";",envNames));
                    // The successful audit entry is written from the background thread after the
                    // mail threads are started, not before the response.
                    auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, true);
                }
            }).start();
           pcs.lap("done").log();
            // The response returns without waiting for the mail thread.
            return RestResponse.success(catalog.getMessage("user.request.role.request"));
        } catch (MatrixException | MQLException | NoSuchAlgorithmException e) {
           LOGGER.error("Exception in POST /role/request", e);
            auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
            return RestResponse.serverError(catalog);
        } catch (SecurityError e) {
           LOGGER.error("Exception in POST /role/request", e);
            auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
            return RestResponse.error(403, e.getMessage(), "Access forbidden");
        } catch (Exception e) {
           LOGGER.error("Exception in POST /role/request", e);
            auditLogEvent.saveLog(AuditEventType.REQUEST_ROLE, false);
            return RestResponse.serverError();
        }
    }

    /**
     * PUT /role/request lets an administrator of the request's environment act on it. The status
     * read marks it READ, accepted grants the licenses and marks it processed, and refused marks
     * it processed and refused. Self-experience requests are first approved or rejected through
     * the store endpoint.
     */
    @PUT
    @Path(value = "/request")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({"application/ds-json", "application/json", "application/xml"})
    public Response updateRequest(@Context HttpServletRequest contextRequest, @DefaultValue("") @FormParam(value = "id") String name,
            @DefaultValue("") @FormParam(value = "status") String status, @DefaultValue("") @FormParam(value = "licenses") String licensesJSON
            , @DefaultValue("") @FormParam(value = "platform") String platform
    ) {
        PCS pcs = new PCS("put-role-request");
        try (matrix.db.Context context = getAuthenticatedContext(contextRequest, false);) {
            Matrix matrix = new Matrix(context);
            pcs.lap("authenticate");
            LOGGER.info(RestUtil.dump(contextRequest, matrix));
            if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
                SecurityCSRF.checkTokenCSRF(contextRequest, contextRequest.getHeader("X-DS-CSRFTOKEN"));
            }
            NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", contextRequest.getLocale());
            DateFormatter dateFormatter = new DateFormatter(contextRequest.getLocale(), RestUtil.getUTCOffset(contextRequest));
            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");
            Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            matrix.fetch(user);
            // The request is loaded by name, and its own environment, not the platform parameter,
            // decides who may act on it.
            NotificationProduct notification = new NotificationProduct(name);
            matrix.fetch(notification);
            ComputingEnvironment environment = new ComputingEnvironment(notification.getEnvironment());
            matrix.fetch(environment);
            AuditLog logEvent = new AuditLog(contextRequest, platform);
            logEvent.addInput("id", name);
            logEvent.addInput("status", status);
            logEvent.addInput("user", user.getId());
            logEvent.addCasInfo(RestCASUtil.getUserInfos(contextRequest));
            logEvent.setContext(context);

			// Only administrators of the request's environment may change it; others get 403 with
			// a failed audit entry.
			if (!PersonUtil.isAdmin(matrix, user, environment)) {
				matrix.abortIfActive();
				logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
				return RestResponse.forbidden();
			}

			// Reading is idempotent: a request already past NEW is answered with success and its
			// current modification time, without being updated.
			if (status.equalsIgnoreCase("read")) {
				if (!notification.getStatus().equals(Notification.Status.NEW)) {
					LOGGER.debug("Notification {} has already been read (status {})", notification, notification.getStatus());
					matrix.commit();
					pcs.lap("commit").stop().log();
					RoleRequestUpdate rr = new RoleRequestUpdate();
					rr.setMessage(catalog.getMessage("success"));
					rr.setModified(dateFormatter.getLong(notification.getModified()));
					User u = new User();
					rr.setManager(u);
					u.setId(user.getName());
					u.setFirstname(user.getFirstName());
					u.setLastname(user.getLastName());
					u.setEmail(user.getEmailAddress());
					return Response.ok(rr).build();
				}
				notification.setStatus(Notification.Status.READ);
				notification.setAcceptee(user.getName());
				matrix.update(notification);
				matrix.fetch(notification);
				matrix.commit();
				pcs.lap("commit").log();
				RoleRequestUpdate rr = new RoleRequestUpdate();
				rr.setMessage(catalog.getMessage("success"));
				rr.setModified(dateFormatter.getLong(notification.getModified()));
				User u = new User();
				rr.setManager(u);
				u.setId(user.getName());
				u.setFirstname(user.getFirstName());
				u.setLastname(user.getLastName());
				u.setEmail(user.getEmailAddress());
				return Response.ok(rr).build();
			} else if (status.equalsIgnoreCase("accepted") || status.equalsIgnoreCase("refused")) {
				boolean accepted = status.equalsIgnoreCase("accepted");
				// Accept and refuse are allowed from NEW or READ; a PROCESSED request is refused
				// with 400.
				if (notification.getStatus().equals(Notification.Status.PROCESSED)) {
					LOGGER.error("Notification {} has already been processed", notification);
					matrix.abortIfActive();
					logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
					return RestResponse.badRequest("Request has already been processed");
				}
				Person creator = BusinessObjectFactory.getInstance().getPerson(notification.getCreator());
				matrix.fetch(creator);
				// Prerequisites are resolved for the request's environment, and the localized
				// product title goes into the mail.
				Map<Product, Product> prerequisite = new PackagingServices().prerequisite(matrix, environment);
				ProductServices.hydrateNLSTitles(prerequisite.values(), contextRequest.getLocale());
				Product product = prerequisite.get(new Product(notification.getProduct()));
				logEvent.addInput("userName", creator.getName());
				Thread mailthread;
				// When the request belongs to a WU and a different platform is named, the update
				// mail refers to that platform instead of the WU.
				if (environment.isWU() && !environment.getName().equals(platform)) {
					ComputingEnvironment e = new ComputingEnvironment(platform);
					matrix.fetch(e);
					mailthread = new NotificationThread.NotificationThreadSendUpdate(matrix, creator.getLogin(matrix), user, e, status, product.getTitle());
				} else {
					mailthread = new NotificationThread.NotificationThreadSendUpdate(matrix, creator.getLogin(matrix), user, environment, status, product.getTitle());
				}
				if (accepted) {
					// Acceptance stops with 500 when RoleServices reports that the product's
					// prerequisites are not met on the environment.
					if (!RoleServices.isValidPrereq(matrix, product.getName(), environment)) {
						LOGGER.error("Licenses input doesn't satisfy prerequisite");
						matrix.abortIfActive();
						logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
						return RestResponse.serverError(catalog);
					}

					// A self-experience order is approved through the store endpoint. Only a
					// successful call marks the request PROCESSED and ACCEPTED. The mail is then
					// sent with run(), so it completes in the request thread before the response.
					if (notification.isSelfExperience()) {
						String stringData = JSONServices.selfExperienceOrderID(notification.getOrderId());
						LOGGER.debug("Notification order id: {}", notification.getOrderId());
						StoreRequest request = new StoreRequest(matrix, "/integration/rest/order/approve", stringData);
						request.send(contextRequest);
						if (request.isSuccess()) {
							notification.setStatus(Notification.Status.PROCESSED);
							notification.setAcceptance(Notification.Acceptance.ACCEPTED);
							notification.setAcceptee(user.getName());
							matrix.update(notification);
							matrix.fetch(notification);
							matrix.commit();
							pcs.lap("commit").log();
							RoleRequestUpdate rr = new RoleRequestUpdate();
							rr.setMessage(catalog.getMessage("user.selfexp.accept"));
							rr.setModified(dateFormatter.getLong(notification.getModified()));
							User u = new User();
							rr.setManager(u);
							u.setId(user.getName());
							u.setFirstname(user.getFirstName());
							u.setLastname(user.getLastName());
							u.setEmail(user.getEmailAddress());
							mailthread.run();
							return Response.ok(rr).build();
						}
						// If the store call does not succeed, the request is left as it was and
						// the call answers 500.
						LOGGER.error("Got status {}", request.getStatus());
						logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
						return RestResponse.serverError(catalog);
					}

					// Licenses arrive as JSON keyed by environment name. At most two environments
					// are allowed, and only one when the request belongs to a platform.
					Map<String, Set<License>> licenses = LicenseUtil.parseLicensesJson(matrix, licensesJSON);
					if (licenses.keySet().size() > 2) {
						LOGGER.error("Licenses input contains more that two environments {}", licenses.keySet());
						matrix.abortIfActive();
						logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
						return RestResponse.serverError(catalog);
					}
					if (environment.isPlatform() && licenses.keySet().size() > 1) {
						LOGGER.error("Licenses input can only contain environment {}, contains {}", environment, licenses.keySet());
						matrix.abortIfActive();
						logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
						return RestResponse.serverError(catalog);
					}
					// The acting administrator must manage every environment named in the input,
					// and the requester must be granted on every one of them.
					Map<String, ComputingEnvironment> managedEnvironments = ComputingEnvironmentUtil.fetchManagedEnvironments(matrix, user);
					if (!managedEnvironments.keySet().containsAll(licenses.keySet())) {
						LOGGER.debug("User {} must be admin on {} but is only admin on {}", user, licenses.keySet(), managedEnvironments.keySet());
						matrix.abortIfActive();
						logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
						return RestResponse.forbidden();
					}
					Map<String, ComputingEnvironment> grantedEnvironments = ComputingEnvironmentUtil.fetchGrantedEnvironments(matrix, creator);
					if (!grantedEnvironments.keySet().containsAll(licenses.keySet())) {
						LOGGER.debug("User {} must be granted on {} but is only granted on {}", creator, licenses.keySet(), grantedEnvironments.keySet());
						matrix.abortIfActive();
						logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
						return RestResponse.serverError(catalog);
					}
					// Licenses are hydrated with their products, and the product is re-resolved
					// from the prerequisite map.
					LicenseUtil.hydrateDeep(licenses.values(), prerequisite);
					product = prerequisite.get(product);
					// A platform request grants only on that platform. A WU request grants on the
					// WU and on the other environment named in the input, which becomes the
					// platform.
					ComputingEnvironment platformEnvironment = null;
					ComputingEnvironment wuEnvironment = null;
					if (environment.isPlatform()) {
						platformEnvironment = environment;
					} else {
						wuEnvironment = environment;
						for (String e : licenses.keySet()) {
							if (!wuEnvironment.getName().equals(e)) {
								platformEnvironment = new ComputingEnvironment(e);
								matrix.fetch(platformEnvironment);
							}
						}
					}
					// A named platform missing from the input is added with an empty license set,
					// so that the assignation and availability lookups cover it.
					if (!platform.isEmpty() && !licenses.keySet().contains(platform)) {
						licenses.put(platform, new HashSet<>());
					}
					Assignation assignation;
					AvailabilityEnvironments availabilityEnvironments;
					// Cloud reads the requester's assignations from the user-role repository and
					// availability per tenant; on-premise reads the environments' product
					// assignations and derives availability from them.
					if (EnvPropertyUtil.isCloud(matrix.getContext())) {
						assignation = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserProducts(creator.getName(), licenses.keySet());
						pcs.lap("assignation");
						availabilityEnvironments  = AvailabilityServices.availabilityPerTenant(matrix, licenses.keySet());
					} else {
						assignation = ProductUtil.getProductsForEnvironment(matrix, licenses.keySet());
						pcs.lap("assignation");
						availabilityEnvironments = AvailabilityServices.availability(matrix, licenses.keySet(), assignation);
					}
					pcs.lap("availability");
					LicenseUtil.hydrate(assignation.getLicenses(), prerequisite);
					// end transaction check must success
					if (!matrix.commitWithCheck()) {
						LOGGER.error("Impossible to commit transaction on accept role request");
						logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
						return RestResponse.serverError(catalog);
					}
					// Grant Licenses
					List<String> granted = new ArrayList<>();
					if (platformEnvironment != null) {
						List<Person> users = new ArrayList<>();
						users.add(creator);
						UserStatus status_per_environment = LicensesServices.grantProcessesOnPlatform(matrix, users, platformEnvironment, licenses.get(platformEnvironment.getName()), assignation, availabilityEnvironments.get(platformEnvironment.getName())).get(creator.getLogin(matrix));
						for (Map.Entry<License, LicensesServices.LicensesGrantStatus> licenseStatus : status_per_environment.getStatus().entrySet()) {
							// Grant code 0 means granted and 1 is tolerated; any other code stops
							// with 500 and the request is not marked processed. For example, {A:
							// 0, B: 1} gives granted = [A].
							if (licenseStatus.getValue().code != 0 && licenseStatus.getValue().code != 1) {
								LOGGER.error("Unable to grant license {} on {}", licenseStatus.getKey(), platformEnvironment);
								logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
								return RestResponse.serverError(catalog);
							}
							if (licenseStatus.getValue().code == 0) {
								granted.add(licenseStatus.getKey().getTrigram());
							}
						}
						// After the platform grants, the assignation is reloaded so that the WU
						// grant works from the licenses as they stand after the platform step.
						if (wuEnvironment != null) {
							if (EnvPropertyUtil.isCloud(matrix.getContext())) {
								assignation = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserProducts(creator.getName(), licenses.keySet());	
								pcs.lap("assignation-bis");
							} else {
								assignation = ProductUtil.getProductsForEnvironment(matrix, licenses.keySet());
								pcs.lap("assignation-bis");
							}
							LicenseUtil.hydrate(assignation.getLicenses(), prerequisite);
						}
					}
					if (wuEnvironment != null) {
						Set<License> userLicenses = assignation.getLicensesByUser(creator.getName());
						// Cross-company handling for the WU grant is enabled only when a platform
						// environment exists and is flagged cross-company.
						UserStatus status_per_environment = LicensesServices.grantProcessesOnWU(matrix, creator, wuEnvironment, licenses.get(wuEnvironment.getName()), userLicenses, availabilityEnvironments.get(wuEnvironment.getName()), platformEnvironment != null && platformEnvironment.isCrossCompany());
						for (Map.Entry<License, LicensesServices.LicensesGrantStatus> licenseStatus : status_per_environment.getStatus().entrySet()) {
							if (licenseStatus.getValue().code != 0 && licenseStatus.getValue().code != 1) {
								LOGGER.error("Unable to grant license {} on {}", licenseStatus.getKey(), wuEnvironment);
								logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
								return RestResponse.serverError(catalog);
							}
							if (licenseStatus.getValue().code == 0) {
								granted.add(licenseStatus.getKey().getTrigram());
							}
						}
					}
					logEvent.addInput("licenses", granted);
					// A fresh transaction records the request as PROCESSED and ACCEPTED. The mail
					// thread starts only after that commit, and the audit entry lists the trigrams
					// actually granted.
					matrix.beginTransactionReadWrite();
					notification.setStatus(Notification.Status.PROCESSED);
					notification.setAcceptance(Notification.Acceptance.ACCEPTED);
					notification.setAcceptee(user.getName());
					matrix.update(notification);
					matrix.fetch(notification);
					matrix.commit();
					pcs.lap("commit").log();
					mailthread.start();
					pcs.lap("mail");
					RoleRequestUpdate rr = new RoleRequestUpdate();
					rr.setMessage(catalog.getMessage("user.request.role.accept"));
					rr.setModified(dateFormatter.getLong(notification.getModified()));
					User u = new User();
					rr.setManager(u);
					u.setId(user.getName());
					u.setFirstname(user.getFirstName());
					u.setLastname(user.getLastName());
					u.setEmail(user.getEmailAddress());
					logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, true);
					return Response.ok(rr).build();
				} else {
					// A self-experience refusal goes through the store reject endpoint, and only a
					// successful call marks the request refused.
					if (notification.isSelfExperience()) {
						String stringData = JSONServices.selfExperienceOrderID(notification.getOrderId());
						StoreRequest request = new StoreRequest(matrix, "/integration/rest/order/reject", stringData);
						request.send(contextRequest);
						if (request.isSuccess()) {
							notification.setStatus(Notification.Status.PROCESSED);
							notification.setAcceptance(Notification.Acceptance.REFUSED);
							notification.setAcceptee(user.getName());
							matrix.update(notification);
							matrix.fetch(notification);
							// Membership is read before the commit; the self-experience deny mail
							// is sent only when the requester is still granted on the environment.
							boolean isGranted=PersonUtil.isGranted(matrix,creator,environment);
							matrix.commit();
							pcs.lap("commit");
                            if (isGranted) {
								// Only send a mail to the user if he is still available in environment
								try {
									Thread mailThreadSelfExpDeny = new MailThread.MailSelfExpDenyThread(matrix, new InternetAddress(creator.getEmailAddress()), Locale.ENGLISH, creator, user, environment, product);
									mailThreadSelfExpDeny.start();
							} catch (MessagingException e) {
								 LOGGER.error("Impossible to prepare self experience request denied mail to {} ({})",creator,creator.getEmailAddress());
								 LOGGER.error("Impossible to prepare mail", e);
							}
							pcs.lap("mail");
                            }
							pcs.lap("done").log();
							RoleRequestUpdate rr = new RoleRequestUpdate();
							rr.setMessage(catalog.getMessage("user.selfexp.refuse"));
							rr.setModified(dateFormatter.getLong(notification.getModified()));
							User u = new User();
							rr.setManager(u);
							u.setId(user.getName());
							u.setFirstname(user.getFirstName());
							u.setLastname(user.getLastName());
							u.setEmail(user.getEmailAddress());
							// The update mail is also sent synchronously with run() here, in
							// addition to the deny mail thread.
							mailthread.run();
							return Response.ok(rr).build();
						}
						LOGGER.error("Got status {}", request.getStatus());
						logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
						return RestResponse.serverError(catalog);
					}
					// A normal refusal marks the request processed and refused, then refreshes the
					// requester's compass and last-modified data in the same transaction.
					notification.setStatus(Notification.Status.PROCESSED);
					notification.setAcceptance(Notification.Acceptance.REFUSED);
					notification.setAcceptee(user.getName());
					matrix.update(notification);
					matrix.fetch(notification);
					Person userTemporary=BusinessObjectFactory.getInstance().getPerson(notification.getCreator());
					Affinity notificationAffinity = AffinityUtil.fetch(matrix, userTemporary);
					PersonServices.refreshCompassID(matrix, notificationAffinity);
					PersonServices.updateLastModified(matrix, notificationAffinity);
					PersonUtil.updateStartupLastModified(matrix, notification.getCreator());
					matrix.commit();
					pcs.lap("commit");
                    // The update mail goes out only if the requester is still granted on the
                    // environment after the commit.
                    if (PersonUtil.isGranted(matrix, creator, environment)) {
						mailthread.start();
						pcs.lap("mail");
                    }
					pcs.lap("done").log();
					RoleRequestUpdate rr = new RoleRequestUpdate();
					rr.setMessage(catalog.getMessage("user.request.role.refuse"));
					rr.setModified(dateFormatter.getLong(notification.getModified()));
					User u = new User();
					rr.setManager(u);
					u.setId(user.getName());
					u.setFirstname(user.getFirstName());
					u.setLastname(user.getLastName());
					u.setEmail(user.getEmailAddress());
					return Response.ok(rr).build();
				}
			} else {
				// Any status other than read, accepted or refused is a 400, with a failed audit
				// entry.
				logEvent.saveLog(AuditEventType.GRANT_ROLE_APP, false);
				return RestResponse.
						badRequest("invalid status argument value");
			}
		} catch (SecurityError e) {
			LOGGER.error("Exception in PUT /role/request", e);
			return RestResponse.error(403, e.getMessage(), "Access forbidden");
		} catch (Exception e) {
			LOGGER.error("Exception in PUT /role/request", e);
			return RestResponse.serverError();
		}
	}

	/**
	 * POST /role creates a custom role on a platform the caller administers. It creates the Role,
	 * links it to the environment, creates a Product with the same generated id, expires the
	 * prerequisite cache, audits, commits, and then starts a compass refresh.
	 */
	@POST
	@Consumes("application/x-www-form-urlencoded")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response createCustomRole(@Context HttpServletRequest contextRequest, 
			@DefaultValue("") @FormParam(value = "name") String name, 
			@DefaultValue("") @FormParam(value = "description") String description,
			@DefaultValue("") @FormParam(value = "icon") String icon, 
			@DefaultValue("") @FormParam(value = "applications") String applications, 
			@DefaultValue("") @FormParam(value = "platform") String platform) {
		PCS pcs = new PCS("post-role-custom");
		try (matrix.db.Context context = getAuthenticatedContext(contextRequest, false);) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			LOGGER.info(RestUtil.dump(contextRequest, matrix));
			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				SecurityCSRF.checkTokenCSRF(contextRequest, contextRequest.getHeader("X-DS-CSRFTOKEN"));
			}
			NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", contextRequest.getLocale());
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user);
			ComputingEnvironment environment = new ComputingEnvironment(platform);
			matrix.fetch(environment);
			if (!PersonUtil.isAdmin(matrix, user, environment)) {
				matrix.abortIfActive();
				return RestResponse.forbidden();
			}
			pcs.lap("permission");
			String trimmedName = name.trim();
			// Names are trimmed and cut to 45 characters, so a 50-character name keeps its first
			// 45; descriptions are cut to 2048 characters.
			if (trimmedName.length() > 45) {
				LOGGER.debug("name length is more than 45 ({})", trimmedName.length());
				trimmedName = trimmedName.substring(0, 45);
				LOGGER.debug("name is now '{}'", trimmedName);
			}
			String trimmedDescription = description.trim();
			if (trimmedDescription.length() > 2048) {
				LOGGER.debug("description length is more than 2048 ({})", trimmedDescription.length());
				trimmedDescription = trimmedDescription.substring(0, 2048);
				LOGGER.debug("description is now '{}'", trimmedDescription);
			}
			pcs.lap("check");
			// The random id names both the Role and the Product. Update and delete rely on this,
			// since they load the product with the role id.
			String prodid = ProductUtil.randomRoleProductName(matrix);
			pcs.lap("random");
			LOGGER.debug("Generated random product id {}", prodid);
			Product product = new Product(prodid);
			// Names and descriptions are HTML-encoded before they are stored, while the icon and
			// the application list are stored as given.
			product.setTitle(XSSUtil.encodeForHTML(context, trimmedName));
			LOGGER.debug("Build product\n{}", product.dump());

			// The disabled icon is a grayscale copy; an empty icon stays empty for both.
			String grayScaleIcon = icon;
			if (!grayScaleIcon.isEmpty()) {
				grayScaleIcon = ImageUtil.grayscale(icon);
			}

			Role role = new Role(prodid);
			role.setRoleName(XSSUtil.encodeForHTML(context, trimmedName));
			role.setRoleDisplayName(XSSUtil.encodeForHTML(context, trimmedName));
			role.setRoleDescription(XSSUtil.encodeForHTML(context, trimmedDescription));
			role.setRoleIcon(icon);
			role.setRoleIconDisabled(grayScaleIcon);
			role.setRoleApps(applications);
			LOGGER.debug("id = " + role.getName());
			LOGGER.debug("name = " + role.getRoleName());
			LOGGER.debug("description = " + role.getRoleDescription());
			LOGGER.debug("icon = " + role.getRoleIcon());
			LOGGER.debug("apps = " + role.getRoleApps());
			// The role, its link to the environment and the product are all created in the same
			// read-write transaction, so an exception before the commit leaves none of them
			// committed.
			matrix.create(role);
			pcs.lap("role");
			AuthorizedRoleOn connection = new AuthorizedRoleOn(role, environment);
			matrix.connect(connection);
			pcs.lap("link");
			product.create(matrix);
			pcs.lap("product");
			PersonServices.refreshCompassID(matrix, user);
			// The compass refresh is only prepared here and started after the commit, so it runs
			// against the committed role.
			RefreshCompassAsync compassKernel = new RefreshCompassAsync(matrix);
			compassKernel.add(environment);
			CacheManagerRepository cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(matrix);
			// The cached prerequisites are expired because the product set changed; otherwise
			// readers of that cache would miss the new role.
			CacheManager cacheManager = cacheManagerRepository.getCacheManager("prerequisite", CacheManagerRepository.CacheTag.PRODUCT);
			Cache.named.expire(matrix, cacheManager);
			// Log generate create event
			AuditLog logEvent = new AuditLog(contextRequest, environment.getName());
			logEvent.setContext(context);
			logEvent.addCasInfo(RestCASUtil.getUserInfos(contextRequest));
			logEvent.addInput("customRoleName", role.getRoleName());
			// The audit entry is saved before the commit.
			logEvent.saveLog(AuditEventType.CREATE_CUSTOM_ROLE, true);
			matrix.commit();
			pcs.lap("commit").log();
			compassKernel.start();
            // Cloud answers without the generated id; on-premise appends it in parentheses.
            if (EnvPropertyUtil.isCloud(matrix.getContext())) {
                return RestResponse.success(catalog.getMessage("role.create.success"));
            } else {
            return RestResponse.success(catalog.getMessage("role.create.success") + " (" + prodid + ")");
            }
		} catch (MatrixException | MQLException | IOException e) {
			LOGGER.error("Exception in POST /role", e);
			return RestResponse.serverError(e.getMessage());
		} catch (SecurityError e) {
			LOGGER.error("Exception in POST /role", e);
			return RestResponse.error(403, e.getMessage(), "Access forbidden");
		}
	}

	/**
	 * PUT /role updates a custom role's name, description, icon and applications. The role must be
	 * linked to the given platform and the caller must administer it. The product title follows
	 * the new display name, and the prerequisite cache is expired.
	 */
	@PUT
	@Consumes("application/x-www-form-urlencoded")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response updateCustomRole(@Context HttpServletRequest contextRequest, 
			@DefaultValue("") @FormParam(value = "id") String id, 
			@DefaultValue("") @FormParam(value = "name") String name, 
			@DefaultValue("") @FormParam(value = "description") String description, 
			@DefaultValue("") @FormParam(value = "icon") String icon, 
			@DefaultValue("") @FormParam(value = "applications") String applications, 
			@DefaultValue("") @FormParam(value = "platform") String platform) {
		PCS pcs = new PCS("put-role-custom");
		try (matrix.db.Context context = getAuthenticatedContext(contextRequest, false);) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			LOGGER.info(RestUtil.dump(contextRequest, matrix));
			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				SecurityCSRF.checkTokenCSRF(contextRequest, contextRequest.getHeader("X-DS-CSRFTOKEN"));
			}
			NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", contextRequest.getLocale());
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user);
			ComputingEnvironment environment = new ComputingEnvironment(platform);
			matrix.fetch(environment);
			if (!PersonUtil.isAdmin(matrix, user, environment)) {
				matrix.abortIfActive();
				return RestResponse.forbidden();
			}
			pcs.lap("permission");
			// The same trimming and length limits as at creation apply: 45 characters for the name
			// and 2048 for the description.
			String trimmedName = name.trim();
			if (trimmedName.length() > 45) {
				LOGGER.debug("name length is more than 45 ({})", trimmedName.length());
				trimmedName = trimmedName.substring(0, 45);
				LOGGER.debug("name is now '{}'", trimmedName);
			}
			String trimmedDescription = description.trim();
			if (trimmedDescription.length() > 2048) {
				LOGGER.debug("description length is more than 2048 ({})", trimmedDescription.length());
				trimmedDescription = trimmedDescription.substring(0, 2048);
				LOGGER.debug("description is now '{}'", trimmedDescription);
			}
			pcs.lap("check");
			Role role = new Role(id);
			matrix.fetch(role);
			boolean isLinkedToEnvironment = false;
			// The role must be authorized on the named platform. Otherwise an administrator of one
			// platform could edit a role that belongs to another.
			for (AuthorizedRoleOn relation : RoleUtil.getAuthorizedRoleOnRelations(matrix, role)) {
				if (environment.getName().equals(relation.getComputingEnvironment().getName())) {
					isLinkedToEnvironment = true;
					break;
				}
			}
			if (!isLinkedToEnvironment) {
				LOGGER.error("User {} wants to update custom role {} which is not linked to environment {}", user, role, environment);
				matrix.abortIfActive();
				return RestResponse.forbidden();
			}
			// The previous name is kept so that an audit entry is written only when the role is
			// actually renamed.
			String roleNamelogEvent=role.getRoleName();
			Product product = new Product(id); //product id equal to role id
			product.fetch(matrix);
			pcs.lap("fetch");
			String grayScaleIcon = icon;
			if (!grayScaleIcon.isEmpty()) {
				grayScaleIcon = ImageUtil.grayscale(icon);
			}
			role.setRoleName(XSSUtil.encodeForHTML(context, trimmedName));
			role.setRoleDisplayName(XSSUtil.encodeForHTML(context, trimmedName));
			role.setRoleDescription(XSSUtil.encodeForHTML(context, trimmedDescription));
			role.setRoleIcon(icon);
			role.setRoleIconDisabled(grayScaleIcon);
			role.setRoleApps(applications);
			LOGGER.debug("id = " + role.getName());
			LOGGER.debug("name = " + role.getRoleName());
			LOGGER.debug("description = " + role.getRoleDescription());
			LOGGER.debug("icon = " + role.getRoleIcon());
			LOGGER.debug("apps = " + role.getRoleApps());
			matrix.update(role);
			pcs.lap("update");
			// This refresh is scoped to the platform and role id and is started only after the
			// commit.
			RefreshCompassAsync compassKernel = new RefreshCompassAsync(matrix, platform, id);
			Affinity affinity = AffinityUtil.fetch(matrix, user);
			PersonServices.refreshCompassID(matrix, affinity);
			PersonServices.updateLastModified(matrix, affinity);
			PersonUtil.updateStartupLastModified(matrix, user.getName());
			// The product title is taken from the role's already encoded display name, so both
			// show the same text.
			product.setTitle(role.getRoleDisplayName());
			product.update(matrix);
			pcs.lap("product");
			CacheManagerRepository cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(matrix);
			CacheManager cacheManager = cacheManagerRepository.getCacheManager("prerequisite", CacheManagerRepository.CacheTag.PRODUCT);
			Cache.named.expire(matrix, cacheManager);
			// No update event is logged when the name is unchanged or the previous name is null.
			if((roleNamelogEvent!=null)&&(!roleNamelogEvent.equals(role.getRoleName()))) {
				// Log generate update event
				AuditLog logEvent = new AuditLog(contextRequest, environment.getName());
				logEvent.setContext(context);
				logEvent.addCasInfo(RestCASUtil.getUserInfos(contextRequest));
				logEvent.addInput("previousCustomRoleName", roleNamelogEvent);
				logEvent.addInput("newCustomRoleName", role.getRoleName());
				logEvent.saveLog(AuditEventType.UPDATE_CUSTOM_ROLE, true);
			}
			matrix.commit();
			pcs.lap("commit").log();
			compassKernel.start();
			return RestResponse.success(catalog.getMessage("role.update.success"));
		} catch (MatrixException | MQLException | IOException e) {
			LOGGER.error("Exception in PUT /role", e);
			return RestResponse.serverError(e.getMessage());
		} catch (SecurityError e) {
			LOGGER.error("Exception in PUT /role", e);
			return RestResponse.error(403, e.getMessage(), "Access forbidden");
		}
	}

	/**
	 * DELETE /role/{roleid} takes the id from the path and delegates to the form-based delete.
	 */
	@DELETE
	@Path(value = "/{roleid}")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response deleteCustomRole0(@Context HttpServletRequest contextRequest, 
			@DefaultValue("") @PathParam(value = "roleid") String id)
					throws MatrixException, IOException {
		LOGGER.info("-----------First delete method ------------" + id);
		return deleteCustomRole(contextRequest,id);
	}

	/**
	 * DELETE /role removes a custom role. It disconnects the role from its environments, deletes
	 * the role, its product and, on cloud, the user-role records and their relations for one
	 * environment, plus its pending requests and group memberships. It then expires the
	 * prerequisite cache, audits, commits and starts a compass refresh.
	 */
	@DELETE
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response deleteCustomRole(@Context HttpServletRequest contextRequest, 
			@DefaultValue("") @FormParam(value = "id") String id) {
		PCS pcs = new PCS("delete-role-custom");
		try (matrix.db.Context context = getAuthenticatedContext(contextRequest, false);) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			LOGGER.info(RestUtil.dump(contextRequest, matrix));
			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				SecurityCSRF.checkTokenCSRF(contextRequest, contextRequest.getHeader("X-DS-CSRFTOKEN"));
			}
			NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", contextRequest.getLocale());
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			Role role = new Role(id);
			matrix.fetch(role);
			pcs.lap("fetch");
			LOGGER.debug("ID = " + role.getName());
			LOGGER.debug("Name = " + role.getRoleName());
			LOGGER.debug("DisplayName = " + role.getRoleDisplayName());
			LOGGER.debug("Description = " + role.getRoleDescription());
			LOGGER.debug("Icon = " + role.getRoleIcon());
			LOGGER.debug("Apps = " + role.getRoleApps());
			// Check if user is manager on this env			
			boolean isAuthorized = false;
			// The caller is authorized when any environment the role is linked to is among the
			// platforms they manage. envName keeps the last such environment found, and the cloud
			// cleanup, the group removal and the audit entry use it.
			Map<String, ComputingEnvironment> managedPlatforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, person);
			LOGGER.debug("managedPlatform = " + managedPlatforms.toString());
			List<AuthorizedRoleOn> relations = RoleUtil.getAuthorizedRoleOnRelations(matrix, role);
			String envName="";
			for (AuthorizedRoleOn relation : relations) {
				LOGGER.debug("relation: ce = {}", relation.getComputingEnvironment().getName());
				if (managedPlatforms.containsKey(relation.getComputingEnvironment().getName())) {
					envName = relation.getComputingEnvironment().getName();
					isAuthorized = true;
				}
			}
			if (!isAuthorized) {
				LOGGER.error("User {} wants to delete custom role {} but he is not manager on any environments to which the role is linked", person, role);
				matrix.abort();
				return RestResponse.forbidden();
			}
			pcs.lap("authorized");
			RefreshCompassAsync compassKernel = new RefreshCompassAsync(matrix);
			// Each link is disconnected, the caller's compass and last-modified data are
			// refreshed, and the environment is queued for the compass refresh that runs after the
			// commit.
			for (AuthorizedRoleOn relation : relations) {
				Affinity affinity = AffinityUtil.fetch(matrix, person);
				PersonServices.refreshCompassID(matrix, affinity);
				PersonServices.updateLastModified(matrix, affinity);
				compassKernel.add(relation.getComputingEnvironment());
				matrix.disconnect(relation);
				LOGGER.debug("Disconnect: ce = {}", relation.getComputingEnvironment().dump());
			}
			pcs.lap("compass");
			PersonUtil.updateStartupLastModified(matrix, person.getName());
			// The role is deleted before the product. If the same-id product turns out not to be a
			// custom role, the abort rolls the role deletion back and the call answers 403.
			matrix.delete(role);
			pcs.lap("delete-role");
			Product product = new Product(id); //product id equal to role id
			if (product.exists(matrix)) {
				product.fetch(matrix);
				if (!ProductUtil.isCustomRole(product)) {
					LOGGER.error("User {} wants to delete product {} which is not custom Role:\n{}", person, product, product.dump());
					matrix.abort();
					return RestResponse.forbidden();
				} else {
					product.delete(matrix);
					// On cloud, with a managed environment found, the user-role records for this
					// role in that environment are deleted after their ApplicableRoleOn relations
					// are disconnected.
					if (!EnvPropertyUtil.isOnPremisse(matrix.getContext()) && !envName.equals("")) {
						Set<String> set = new HashSet<>();
						set.add(role.getName());
						Set <UserRole> userRoles = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(envName,set);
						for (UserRole userRole : userRoles) {
							List<ApplicableRoleOn> relLicenses = FactoryRepository.getInstance().getUserRoleRepository(matrix).getApplicableRoleOnRelations(userRole);
							for (ApplicableRoleOn relLicense : relLicenses) {
								FactoryRepository.getInstance().getRelationshipRepository(matrix).disconnect(relLicense);
								LOGGER.debug("Disconnect relation isOwned true or false from UserRole:\n{}", relLicense.dump());
							}
							FactoryRepository.getInstance().getUserRoleRepository(matrix).delete(userRole);
						}
					}
					// Pending and past requests for the deleted product are removed, so they no
					// longer point to a missing product.
					final List<NotificationProduct> roleRequests = NotificationProductUtil.fetch(matrix, product);
					for (NotificationProduct notification : roleRequests) {
						LOGGER.debug("Delete notification product for role {} for user {} on environment {}", notification.getProduct(), notification.getCreator(), notification.getEnvironment());
						matrix.delete(notification);
					}
				}
			}
			pcs.lap("delete-product");
			// The role is removed from the user groups of the managed environment.
			UsersGroupServices.removeUsersGroupRole(matrix, envName, id);
			pcs.lap("removeUsersGroupRole");
			CacheManagerRepository cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(matrix);
			CacheManager cacheManager = cacheManagerRepository.getCacheManager("prerequisite", CacheManagerRepository.CacheTag.PRODUCT);
			Cache.named.expire(matrix, cacheManager);
			//log
			try
			{
				AuditLog log = new AuditLog(contextRequest,envName);
				log.setContext(context);
				log.addCasInfo(RestCASUtil.getUserInfos(contextRequest));
				log.addInput("customRoleName", role.getRoleName());
				log.saveLog(AuditEventType.REMOVE_CUSTOM_ROLE, true);

			}
			catch(Exception e)
			{
				LOGGER.error("Failed to save audite event log for the event of type: remove custom role causing by, ", e);
			}
			matrix.commit();
			pcs.lap("commit").log();
			// The queued compass refresh starts only after the commit, so it sees the role already
			// removed.
			compassKernel.start();
			return RestResponse.success(catalog.getMessage("role.delete.success"));
		} catch (MatrixException | MQLException e) {
			LOGGER.error("Exception in DELETE /role", e);
			return RestResponse.serverError(e.getMessage());
		} catch (SecurityError e) {
			LOGGER.error("Exception in DELETE /role", e);
			return RestResponse.error(403, e.getMessage(), "Access forbidden");
		}
	}

}
