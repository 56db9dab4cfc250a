package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUserEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.LicenseComparator;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.ProcessList;
import com.lanvebex.i3dx.appsservices.group.UsersGroupServices;
import com.lanvebex.i3dx.appsservices.roles.RoleServices;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
public class UsersMngtResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

	@GET
	@Path("/roles")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response getRoles(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("user") String user,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("asc") @QueryParam("sort_direction") String sortDirection,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("1000") @QueryParam("limit") int limit,
			@DefaultValue("") @QueryParam("query") String query,
			@DefaultValue("") @QueryParam("os") String os,
			@DefaultValue("") @QueryParam("granted") String granted,
			@DefaultValue("true") @QueryParam("withLicenses") boolean withLicenses,
			@DefaultValue("") @QueryParam("userUid") String userUid) throws MatrixException {
		PCS pcs = new PCS("get-user-roles");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		matrix.db.Context authenticatedContext = getAuthenticatedContext(request, false);
		Matrix session = new Matrix(authenticatedContext);
		pcs.lap("authenticate");
		if (logger.isInfoEnabled()) logger.info(RestUtil.dump(request, session));

		DateFormatter dateFormatter = new DateFormatter(request.getLocale(), RestUtil.getUTCOffset(request));
		try {
			session.beginTransactionReadOnly();
			pcs.lap("transaction");
			boolean onPremisse = EnvPropertyUtil.isOnPremisse(session.getContext());
			ProcessList processes = new ProcessList();
			processes.setCount(0);
			ComputingEnvironment env = new ComputingEnvironment(platform);
			Person user3DP = BusinessObjectFactory.getInstance().getPerson(session.getUser());

			Person user3DPspace = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(session, userUid, user, env);
			pcs.lap("fetch-user");
			List<String> attrs = new ArrayList<String>();
			attrs.add("Environment Name");
			attrs.add("Linked Environment");
			attrs.add("Environment Type");
			attrs.add("CrossCompany");
			attrs.add("Environment Onlineinstance");
			session.fetch(env, attrs);
			HasMembers assignment = new HasMembers(user3DPspace, env);
			// Rejects users who are not members of the platform before any admin check, and aborts
			// the read-only transaction before returning.
			if (!session.exists(assignment)) {
				session.abort();
				return RestResponse.badRequest(catalog.getMessage("user.bad.request", new Object[] { user }));
			}
			List<String> attrs2 = new ArrayList<String>();
			attrs2.add("User Casual");
			session.fetchHasMembersAttributes(assignment, attrs2);
			pcs.lap("fetch");
			// get user environments
			if (!PersonUtil.isAdmin(session, user3DP, env)) {
				session.abort();
				return RestResponse.forbidden();
			} else {
				pcs.lap("isAdmin");
				Map<String, ComputingEnvironment> connectedEnvs = new HashMap<>();
				connectedEnvs.put(env.getName(), env);
				// A platform linked to another environment also reads that environment, so its
				// assignations and licenses are merged in.
				if (env.isPlatform() && !env.getLinkedEnvironment().isEmpty()) {
					ComputingEnvironment linkedEnv = new ComputingEnvironment(env.getLinkedEnvironment());
					session.fetch(linkedEnv, attrs);
					connectedEnvs.put(linkedEnv.getName(), linkedEnv);
				}
				pcs.lap("fetch-wu");
				Assignation envsAssignations = UserRoleUtil.getUserProducts(session, user3DPspace.getName(),
						connectedEnvs.keySet());
				pcs.lap("assignation");
				// hydrate licenses
				Map<String, Product> prerequisiteMap = new PackagingServices().prerequisite(session, env);
				pcs.lap("products-prerequisiteCached");
				LicenseUtil.hydrate(envsAssignations.getLicenses(), prerequisiteMap);
				pcs.lap("products");
				AvailabilityEnvironments licensesAvailabilityPerEnv;
				// On premises always uses the per-environment availability. In the cloud,
				// per-tenant availability is used unless granted is "true"; then availability is
				// limited to the licenses already assigned.
				if(onPremisse) {
					licensesAvailabilityPerEnv = AvailabilityServices.availability(session, connectedEnvs.keySet()); 
					pcs.lap("OLD AVAILABILITY");
				}else if (!granted.equals("true")) {
					licensesAvailabilityPerEnv = AvailabilityServices.availabilityPerTenant(session, connectedEnvs.keySet());
					pcs.lap("NEW AVAILABILITY");
				}else {
					licensesAvailabilityPerEnv = AvailabilityServices.availabilityForEnvironmentForLicenses(session,connectedEnvs.values(),envsAssignations.getLicenses());
					pcs.lap("NEW AVAILABILITY");
				}
				
				DSLSInfosUserEnvironments licensesAllocationPerUserPerEnv = DSLSApi.user(session, connectedEnvs.keySet(),
						user3DPspace.getLogin(session));
				pcs.lap("dsls-user");
				// Commits once all data is read. The loops below work only on in-memory results,
				// with the session still open for handleRole and the group lookup.
				session.commit();
				pcs.lap("commit");

				Map<License, Set<String>> licensesEnvs = new HashMap<>();
				if(!granted.equals("true")) {
					for(String connectedEnvID:connectedEnvs.keySet()) {	
						logger.trace("envid : {}",connectedEnvID);
						
						// Assumes the availability result has an entry for every connected
						// environment; a missing one makes this lookup fail and the request ends
						// in a server error.
						for (Map.Entry<License, ?> licenseEntry : licensesAvailabilityPerEnv.get(connectedEnvID).get().entrySet()) {
							License licenseMapAvailability = licenseEntry.getKey();
							licenseMapAvailability.hydrate(prerequisiteMap);
							logger.trace("License DSLS : {} {} {} -> env id {}",licenseMapAvailability.getTrigram(),licenseMapAvailability.isLicensed(),licenseMapAvailability.isRestricted(),connectedEnvID);
							
							if (licenseMapAvailability.isHydrated()&& licenseMapAvailability.isRecyclable()) {
								logger.trace("getUser {}", Util.dump(envsAssignations.getUsers(connectedEnvID, licenseMapAvailability)));
								
								if(!envsAssignations.getUsers(connectedEnvID, licenseMapAvailability).isEmpty()) {
									for (License license : envsAssignations.getLicenses()) {
										logger.trace("License : {} {} {} {} {} -> env id {}",license.getTrigram(),license.getOnlineinstance(),license.isLicensed(),license.isRestricted(),license.getGroups(),connectedEnvID);
										
										// Copies licensed, restricted and groups from the first
										// assigned license with the same trigram and casual level,
										// so the availability entry shows the user's own state.
										if(licenseMapAvailability.getTrigram().equals(license.getTrigram())
												&& licenseMapAvailability.getCasual() == license.getCasual()
												) {
											licenseMapAvailability.setLicensed(license.isLicensed());
											licenseMapAvailability.setRestricted(license.isRestricted());
											licenseMapAvailability.setGroups(license.getGroups());
											break;
										}
									}
								}
								Set<String> envs = licensesEnvs.get(licenseMapAvailability);
								if (envs == null) {
									envs = new HashSet<>();
									licensesEnvs.put(licenseMapAvailability, envs);
								}
								envs.add(connectedEnvID);
							}
						}
					}
					logger.trace("map: {}",licensesEnvs.toString());
				}
				pcs.lap("loop-dsls");
				for (Map.Entry<License, HashSet<String>> licensePerEnv : envsAssignations.getLicensesEnvironments(user3DPspace.getName())
						.entrySet()) {
					License license = licensePerEnv.getKey();
					logger.debug("license MYAPPS: {}", license.toString());
					HashSet<String> envs = licensePerEnv.getValue();
					if (license.isHydrated() && license.isRecyclable()) {
						Set<String> evs = licensesEnvs.get(license);
						if (evs == null) {
							evs = new HashSet<>();
							licensesEnvs.put(license, evs);
						}
						for (String env2 : envs) {
							logger.debug("env: {}", env2);
							// An environment is added only when the user holds no allocation of
							// the non-recyclable form of this license there. An environment
							// missing from the allocation result makes the outer get return null
							// and fail.
							if (licensesAllocationPerUserPerEnv.get(env2)
									.get(LicenseUtil.toNotRecyclable(license)) == null) {
								logger.debug("add env");
								evs.add(env2);
							}
						}
					}
				}
				pcs.lap("loop-granted");
				List<Role> grantedRoles = new ArrayList<>();
				for(AuthorizedRoleOn aro :ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(session, env)) {
					Role role = aro.getRole();
					// A role may come back from several relations; the list keeps each role once
					// and builds its product and license only once.
					if(!grantedRoles.contains(role)) {
						grantedRoles.add(role);
						Product product = new Product(role.getName());
						product.setDynamic(true);
						product.setApp(true);
						product.setTitle(role.getRoleDisplayName());
						product.addDerivative(Util.csvToSet(role.getRoleApps()));
						License license = new License(role.getName());
						license.setProduct(product);
						logger.debug("granted = "+!envsAssignations.getUsers(env.getName(), license).isEmpty());
						// With granted "true", only roles assigned to the user are kept. Otherwise
						// every role authorized on the environment is listed.
						if((!envsAssignations.getUsers(env.getName(), license).isEmpty() && granted.equals("true") )|| !granted.equals("true"))
						{
							if(!envsAssignations.getUsers(env.getName(), license).isEmpty()) {
								for(License smoothLicense: envsAssignations.getLicenses()) {
									if(license.getTrigram().equals(smoothLicense.getTrigram())) {
										license.setGroups(smoothLicense.getGroups());
										break;
									}
								}
							}
							Set<String> envs = licensesEnvs.get(license);
							if (envs == null) {
								envs = new HashSet<>();
								licensesEnvs.put(license, envs);
							}
							envs.add(env.getName());
						}
					}
				}
				pcs.lap("loop-custom-role");
				// Only in the cloud, when licenses are not wanted and not only granted roles, are
				// roles that need no license added.
				if(!onPremisse && !withLicenses && !granted.equals("true")) {
					RoleServices.addWithoutLicenses(session, env, licensesEnvs, prerequisiteMap);
					pcs.lap("loop-withLicenses-false");
				}
				
				// Any sort_direction other than "desc", ignoring case, sorts ascending.
				LicenseComparator comparator = new LicenseComparator(request.getLocale(), sortDirection.equalsIgnoreCase("desc") ? false : true);
				ProductComparator productComparator = new ProductComparator(request.getLocale(), sortDirection.equalsIgnoreCase("desc") ? false : true);
				// The TreeMap keys on the comparator, so licenses that compare equal collapse into
				// one entry.
				Map<License, Set<String>> licensesEnvsSort = new TreeMap<>(comparator);
				licensesEnvsSort.putAll(LicenseUtil.filter(licensesEnvs, StringUtil.sanitizeQuery(query)));

				pcs.lap("sort-filter");
				
				List<com.lanvebex.i3dx.appsservices.dto.Process> processesPlatform = new ArrayList<>();
				boolean disableWithLicense = false;
				List<com.lanvebex.i3dx.appsservices.dto.Process> allProcesses = new ArrayList<>();
				Map<com.lanvebex.i3dx.appsservices.dto.Process, Set<String>> processesGroups = new HashMap<>();
				for (Map.Entry<License, Set<String>> licenseMapAvailability : licensesEnvsSort.entrySet()) {
					License license = licenseMapAvailability.getKey();
					Set<String> envs = licenseMapAvailability.getValue();
					// Skips licenses whose casual level disagrees with the assignment: a casual
					// user (casual > 0) drops full licenses and a full user drops casual ones,
					// unless the product is a custom role. Custom apps are skipped too, except
					// those named with the "RAP-" prefix. Because && binds tighter than ||, the
					// custom-app test stands on its own.
					if (((assignment.getCasual() > 0 && license.getCasual() == 0) || (assignment.getCasual() == 0 && license.getCasual() > 0))&& !ProductUtil.isCustomRole(license.getProduct()) || ProductUtil.isCustomApp(license.getProduct()) && !license.getProduct().getName().startsWith("RAP-")) {
						continue;
					}
					for (String envId : envs) {						
						com.lanvebex.i3dx.appsservices.dto.Process process = new com.lanvebex.i3dx.appsservices.dto.Process();
						if(!handleRole(session,user3DPspace, process, license,connectedEnvs.get(envId), env, productComparator, licensesEnvsSort, envsAssignations, licensesAvailabilityPerEnv, licensesAllocationPerUserPerEnv,null, null, dateFormatter, catalog, grantedRoles, withLicenses, onPremisse, processesGroups)){
							logger.error("Get user {} roles on environment {}: cannot handle role {}", user3DPspace, env, license.getTrigram());
							continue;
						}
						// One locked, licensed cross-company process on a cross-company
						// environment is enough to lock every cross-company process that needs
						// licenses, in the pass after the loop.
						if(!disableWithLicense && UserRoleServices.isCrossCompany(process.getTrigram()) && env.isCrossCompany() && process.isLicensed() && process.isLocked() && process.isWithLicenses()) {
							disableWithLicense = true;
						}
						// A process is listed when granted is "true", on premises, or when its
						// withLicenses flag matches the request. Because && binds tighter than ||,
						// the custom-app, rich-client and cross-company conditions apply only to
						// the branch where withLicenses is false.
						if(granted.equals("true") || onPremisse || withLicenses && process.isWithLicenses() || (!withLicenses && !process.isWithLicenses()) && !ProductUtil.isCustomApp(license.getProduct()) && (licenseMapAvailability.getKey().getProduct().isRichClient() || UserRoleServices.isCrossCompany(licenseMapAvailability.getKey().getTrigram()))) {
							allProcesses.add(process);
							if(process.isIsPlatform()) processesPlatform.add(process);
						}
					}
				}
				// Group names are resolved in one call for all processes together, not one per
				// process.
				if(!processesGroups.isEmpty()) {
					Map<String, String> usersGroups = UsersGroupServices.getUsersGroupNameMap(session, request, platform,processesGroups.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
					processesGroups.entrySet().stream().forEach(entry -> entry.getKey().setGroups(UsersGroupServices.getUsersGroupNameList(entry.getValue(), usersGroups)));
				}

				// When exactly one platform process remains, its remove flag is cleared so the
				// user cannot lose the last platform role.
				if (processesPlatform.size() == 1) {
					processesPlatform.get(0).setRemove(false);
				}
				if(disableWithLicense) {
					for(com.lanvebex.i3dx.appsservices.dto.Process pro : allProcesses) {
						if(UserRoleServices.isCrossCompany(pro.getTrigram())) {
							if(pro.isWithLicenses()) pro.setLocked(true);
							else if(!withLicenses && !pro.isGranted()) pro.setRemove(false);
						}
					}
				}
				pcs.lap("processed");
				processes.setCount((int)allProcesses.size());
				// Pages after sorting and filtering; count keeps the full total. Offset and limit
				// are clamped to the list size, so offset 1200 with 1000 items gives an empty
				// page. Example: offset 990, limit 20 over 1000 items returns items 990 to 999. A
				// negative offset or limit would make subList throw, and offset + limit can
				// overflow int.
				processes.getData().addAll(
						allProcesses.subList(Math.min(offset, allProcesses.size()),
								Math.min(offset + limit, allProcesses.size())));

				pcs.lap("crop").log();
				return RestResponse.success(processes, request, pcs, RestUtil.noCache()).build();
			}
		} catch (Exception e) {
			logger.error("Exception in GET /user/roles", e);
			// The transaction may already be committed or aborted, so abort only if still active.
			session.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			// Always shuts the authenticated context down, on success, early return or error.
			authenticatedContext.shutdown();
		}
	}
}
