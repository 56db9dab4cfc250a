package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityFactory;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.RoleUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.LicenseComparator;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.Process;
import com.lanvebex.i3dx.appsservices.dto.ProcessList;
import com.lanvebex.i3dx.appsservices.roles.RoleServices;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.share.ShareServices;
import com.lanvebex.i3dx.appsservices.share.ShareServices.RoleDTO;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.JsonServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve, update Produce in/from ds-json, json, or xml.
 * Security: must be authenticated or denied access
 */
@Path( "/platform/share/roles" )
public class ShareResource extends RestService {
	private static final String REMOVE = "remove";
	private static final String ADD = "add";
	private static final String UPDATE = "update";
	private static final Logger logger = LoggerFactory.getLogger(ShareResource.class);

	/**
	 * This Get with 8 optional query parameters to display role only for one environment
	 * Return the roles available in the given environment, flagged as granted when they are
	 * in the list of shared ones (from shareRoles)
	 * the roles are returned with the remove flag on true to indicate all even the ones we receive (not yet removed)
	 * @param os operating system
	 * @return Products as DTO
	 * @throws MatrixException 
	 */
	@GET
	@Produces( { "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public Response getRole(
			@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam(value = "id" ) String id,
			@DefaultValue("") @QueryParam(value = "platform" ) String platformId,
			@DefaultValue("0") @QueryParam(value = "offset" ) int offset, 
    		@DefaultValue("10") @QueryParam(value = "limit") int limit,
    		@DefaultValue("") @QueryParam(value = "query") String query,
    		@DefaultValue("") @QueryParam(value = "os" ) String os,
			@DefaultValue("false") @QueryParam(value = "granted") boolean granted,
			@DefaultValue("true") @QueryParam(value = "withLicenses") boolean withLicenses) throws MatrixException {
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(context);
		PCS perf = new PCS("get-shareRoles");
		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());

		try {
			matrix.beginTransactionReadOnly();
			perf.lap("transaction");

			Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			ComputingEnvironment ce = new ComputingEnvironment(platformId);

			// Admin rights are checked before anything else is fetched, and the read-only
			// transaction is aborted so a refused caller leaves no open transaction.
			if ( !PersonUtil.isAdmin(matrix, person, ce) ) {
				matrix.abort();
				return RestResponse.forbidden();
			}

			// Fetch the user, then the ce with the attributes needed
			matrix.fetch(person);
			perf.lap("fetch-user");
			List<String> ceAttributes = new ArrayList<String>();
			ceAttributes.add("Environment Name");
			ceAttributes.add("Environment Type");
			ceAttributes.add("Linked Environment");
			ceAttributes.add("Share Roles");
			ceAttributes.add("CrossCompany");
			matrix.fetch(ce, ceAttributes );
			perf.lap("fetch-ce");
			Map<String,ComputingEnvironment> ceMap = new HashMap<>();
			// Environments are keyed by name because the availability factory and the per-process
			// lookup (ceMap.get(envName)) both work on names.
			ceMap.put(ce.getName(), ce);
			// The linked environment of a platform is added to the environments to look at
			if ( ce.isPlatform() && !ce.getLinkedEnvironment().isEmpty() ) {
				// Instancing only uses name
				ComputingEnvironment lCE = new ComputingEnvironment(ce.getLinkedEnvironment());
				// Only the linked environment of a platform is added, so the map holds at most two
				// entries: the requested one and its linked one.
				matrix.fetch(lCE);
				perf.lap("fetch-wu");
				ceMap.put(lCE.getName(), lCE);
			}
			String firstPlatformLic = ProductUtil.firstPlatformLicense();
			Boolean isFirstPlatformLic = false;

			Map<License, Set<String>> licenseEnvironment = new HashMap<>();

			// Products resolved here are the reference set. Every license below is matched to a
			// product through a lookup by trigram.
			Map<Product, Product> productsFetched = new PackagingServices().prerequisite(matrix, ceMap.values());

			// resolve the NLS titles of the products
			ProductServices.hydrateNLSTitles( productsFetched.keySet(), request.getLocale() );
			perf.lap("fetch-products");

			/* shareLicense are licenses instancied from Json share Role defined on the environment
			 * So technically they exist but status (granted/remove) must be corrected
			 * otherwise granted=undefined (same as remove)
			 * They are processed at the end
			*/
			String shareRoleJson = ce.getShareRoles(); // get shareRoles on the given environment only

			logger.debug("share role : {}", shareRoleJson);
			// When the environment has no share roles, this set stays empty and no role is flagged
			// as granted from it.
			Set<License> shareLicenses = new HashSet<>();
			if (shareRoleJson != null && !shareRoleJson.isEmpty()) {
				shareLicenses.addAll(ShareServices.parseShareRoles(shareRoleJson, ce.isCrossCompany()));
				LicenseUtil.hydrate(shareLicenses, productsFetched); 
				for(License lic : shareLicenses) {
					logger.debug("License of shareLicense : {}", lic.getTrigram());
					// This records whether the first platform license is already in the shared
					// roles. In granted mode that license is reported on its own only when it is
					// not already shared.
					if( lic.getTrigram().equals(firstPlatformLic)) {
						isFirstPlatformLic = true;
					}
				}
			}
			// Get the custom roles authorized on the environment
			List<Role> customRoles = new ArrayList<Role>();
			List<String> roleBusAttributes = new ArrayList<>();
			roleBusAttributes.addAll(new Role("").getAttributes().keySet());
			List<AuthorizedRoleOn> roleUpdates = (List<AuthorizedRoleOn>) (List) ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(matrix, ce, null, roleBusAttributes);
			for (AuthorizedRoleOn roleUpdate : roleUpdates) {
				Role role = roleUpdate.getRole();
				// One role can appear in several AuthorizedRoleOn relations, so duplicates are
				// dropped and each custom role is handled once.
				if (!customRoles.contains(role)) {
					customRoles.add(role);
				}
			}
			
			boolean isOnPremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());
			// Get the DSLS license list to inject in license available
			// Use dsls result to mark existing and get the role list 
			// mark "installed" the licenses at the kernel level
			AvailabilityFactory afactory = new AvailabilityFactory();
			// Add the custom role computed in the query per environment
			afactory.extra(RoleUtil.toNames(customRoles));
			// now call the factory with the environment as provided
			if (isOnPremise) {
				afactory.environments(matrix, ceMap.keySet());
				perf.lap("dsls+availability");

				// hydrate license and prepare the map environment/license/ds-matrix ready for RoleServices
				LicenseUtil.hydrate(afactory.getAssignation().getLicenses(), productsFetched);
				for(Entry<String, AvailabilityEnvironment> environment : (Set<Entry<String, AvailabilityEnvironment>>) (Set) afactory.getAvailabilityEnvironments().map().entrySet()) {
					String key = environment.getKey();
					for (License license : (Set<License>) (Set) environment.getValue().get().keySet()) {
						// The product is looked up by trigram. A license with no matching product
						// is logged and skipped rather than shown without a product.
						Product candidate = productsFetched.get(new Product(license.getTrigram()));
						if (null == candidate) {
							// This is an error, the license is in DSLS but not present in kernel :
							// Non licensed vs non existing. Should never happen
							logger.error("License {} is declared in DSLS for environment {} but does not exist in kernel", license.getTrigram(), key);
							continue;
						}
						license.setProduct(candidate);
						// Only recyclable licenses reach the result. Others are bound to a product
						// but never listed.
						if (!license.isRecyclable()) {
							continue;
						}
						// Each license collects every environment it is available in. With a
						// platform and its linked environment, one license can map to both names.
						Set<String> envSet = licenseEnvironment.get(license);
						if (null == envSet) {
							envSet = new HashSet<>();
							licenseEnvironment.put(license, envSet);
						}
						envSet.add(key);
					}
				}   
				
			}else {
				afactory.environmentSeveralsEnv(matrix, ceMap.keySet());
				perf.lap("dsls+availability");

				// Off premise, the factory returns licenses per environment, and each map is
				// hydrated before the products are bound below.
				Map<String, Map<License, Integer>> licensesCountPerEnvironment = afactory.getlicensesCountPerEnvironment();
				for(Map<License, Integer> map : licensesCountPerEnvironment.values()) {
					LicenseUtil.hydrate(map.keySet(), productsFetched);
				}
				for(Entry<String, Map<License, Integer>> environment : licensesCountPerEnvironment.entrySet()) {
					String key = environment.getKey();
					for (License license : environment.getValue().keySet()) {
						Product candidate = productsFetched.get(new Product(license.getTrigram()));
						if (null == candidate) {
							// This is an error, the license is in DSLS but not present in kernel :
							// Non licensed vs non existing. Should never happen
							logger.trace("License {} is declared in DSLS for environment {} but does not exist in kernel", license.getTrigram(), key);
							continue;
						}
						license.setProduct(candidate);
						if (!license.isRecyclable()) {
							logger.debug("Hide license {} since it is a self experience and selfexp is {}", license.getUid());
							continue;
						}
						Set<String> envSet = licenseEnvironment.get(license);
						if (null == envSet) {
							envSet = new HashSet<>();
							licenseEnvironment.put(license, envSet);
						}
						envSet.add(key);
					}
					
				}
				
				// Cross-company environment listed without licenses
				if (ce.isCrossCompany() && !withLicenses)
					RoleServices.addWithoutLicenses(matrix, ce, licenseEnvironment, productsFetched);
			}
			// Custom roles have to be added on top of available licenses
			logger.debug("Add list of custom roles");
			for (Role role : customRoles) {
				logger.debug("Found custom role {}: {} ({})", role.getName(), role.getRoleName(), role.getRoleDisplayName());
				Product prod = productsFetched.get(new Product(role.getName()));
				prod.addDerivative(Util.csvToSet(role.getRoleApps()));
				License license = new License(role.getName());
				license.setProduct(prod);
				Set<String> environments = new HashSet<>();
				environments.add(ce.getName());
				// Custom roles are added last and tied only to the requested environment. This
				// replaces any environment set an equal license already had.
				licenseEnvironment.put(license, environments);
			}

			String baseurlIcons = new AppsServices(request, matrix).getMyappsIconURL();
			Set<String> grantedPlatformsTitle = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, person).keySet();

						
			// All kernel reads needed for the listing happen before this commit. The filtering and
			// sorting after it run on the collected maps.
			matrix.commit();
			perf.lap("commit");
	
			//sort data
			LicenseComparator comparator = new LicenseComparator( request.getLocale(), true );
			ProductComparator pComparator = new ProductComparator( request.getLocale(), true );
			SortedMap<License,Set<String>> sortData = new TreeMap<>(comparator);
			// Filtering by the query runs before the sorted insert, so only matching licenses are
			// ordered by the locale-aware comparator.
			sortData.putAll(LicenseUtil.filter(licenseEnvironment, StringUtil.sanitizeQuery(query)));
			perf.lap("filter & sort");

			
			List<Process> data = new ArrayList<>();
			
			// Both flags default to true. They keep that value when the environment is not
			// cross-company or when no cross-company license is among the shared roles.
			boolean crossCompany_isLicenced = true;
			boolean crossCompany_isRestricted = true;
			if(ce.isCrossCompany()) {
				for(License license:shareLicenses) {
					if(UserRoleServices.isCrossCompany(license.getTrigram())) {
						crossCompany_isLicenced = license.isLicensed();
						crossCompany_isRestricted = license.isRestricted();
						break;
					}
				}
			}
			logger.debug("Process products");
			for (Entry<License,Set<String>> entry : sortData.entrySet()) {
				License license = entry.getKey();
				Set<String> entries = entry.getValue();
				// Casual licenses are skipped, except for custom roles
				if ((license.getCasual() != 0) && !ProductUtil.isCustomRole(license.getProduct())) {
					continue;
				}
				for (String envName : entries) {
						// Skip dynamic licenses other than InternalDS
						if (ProductUtil.isDynamicLicense(license.getProduct()) &&
								!license.getTrigram().equals("InternalDS")) {
							logger.debug("This is a dynamic license (not app), skip");
							continue;
						}
						Process process = new Process();

						Map<String, com.lanvebex.i3dx.appsmodel.model.Application> map = new HashMap<>();
						// A role that handleRole cannot build is logged and left out, and the rest
						// of the listing goes on.
						if (!RoleServices.handleRole(matrix, person, process, license, ceMap.get(envName), 
								ce, pComparator, licenseEnvironment, afactory, map, baseurlIcons, request.getLocale(), grantedPlatformsTitle,
								new DateFormatter(request.getLocale(), RestUtil.getUTCOffset(request)), nls, customRoles, false,withLicenses, isOnPremise)) {
							logger.error("Cannot handle role {} in get-roles", license.getUid());
							continue;
						}
						logger.debug("handle Role true for: {}",  process.getTrigram());
						// Off premise, filter the roles on the license mode and the kind of application
						if (!isOnPremise && (!withLicenses || !process.isWithLicenses())
								&& (withLicenses || process.isWithLicenses() || ProductUtil.isCustomApp(license.getProduct())
								|| !license.getProduct().isRichClient() && !UserRoleServices.isCrossCompany(license.getProduct().getName()))) {
							continue;
						}

							
						boolean currentLicensedCC = UserRoleServices.isCrossCompany(process.getTrigram());// current share work with copy role cc or role cc 
						// Every role starts flagged as removable and unlocked. The share-role
						// match below turns removable off only for the first platform license.
						process.setRemove(true);
						process.setLocked(false);
						// In a cross-company environment, a cross-company role takes the flags of
						// the shared cross-company license. A role explicitly marked as not
						// cross-company is forced to licensed and restricted.
						if(ce.isCrossCompany()) {
							if(currentLicensedCC){
								process.setLicensed(crossCompany_isLicenced); 
								process.setRestricted(crossCompany_isRestricted);
							}else {
								if(null!=process.isCrossCompany() && !process.isCrossCompany()) {				
									process.setLicensed(true);
									process.setRestricted(true);
								}									
							}
						}								
						// With granted=true, only the first platform license is added here, and
						// only when it is not already shared. Every other role is added only if it
						// matches a shared role below. With granted=false every role is added now.
						if (granted) {
							if(!isFirstPlatformLic && 
									process.getTrigram().equals(firstPlatformLic)) {
								process.setGranted(true);
								process.setRemove(false);
								data.add(process);// Treat here, Because if report granted we don't treat shareRole
								logger.debug("License added for the return: {}", process.getTrigram());
							}								
						}else {							
							data.add(process);// add the true, we'll process it as granted after
							logger.debug("License added for the return: {}", process.getTrigram());
						}

						// A shared role matches a process only on the same trigram, platform and
						// casual value, so one app can be shared per platform and casual mode
						// separately.
						shareLicenses.stream().
						// same app, role must be the same
						filter( license1 -> process.getTrigram().equals(license1.getTrigram())  &&
								process.getPlatform().equals(license1.getOnlineinstance()) && 
								process.getCasual()==(license1.getCasual()) ) 
						.forEach(license1 -> {
							logger.debug("Share role {}: licensed {} - restricted {}", license1.getTrigram(),license1.isLicensed(), license1.isRestricted());
							if(granted) {
								data.add(process); // report after
								logger.debug("License added for the return: {}", process.getTrigram());
							}							
							process.setGranted(true);								
							// The first platform license can never be flagged removable once it is
							// shared.
							if(process.getTrigram().equals(firstPlatformLic) ) {
								process.setRemove(false);
							}
							// A cross-company role that is unlicensed in this environment takes
							// its licensed and restricted flags from the share-role entry.
							if(ce.isCrossCompany() && null!=process.isCrossCompany() && process.isCrossCompany() && !currentLicensedCC) {
								// element is a true cc in shareRole, but in this env is non licensed
								process.setLicensed(license1.isLicensed()); 
								process.setRestricted(license1.isRestricted());
							}								
						});

						perf.lap("process-granted-true/false");
					} 
			}
			logger.debug("Done processing roles");

			// With no id the result is paged, and count is the total before paging. For example,
			// with 25 entries, offset 20 and limit 10, entries 20 to 24 are returned and count is
			// 25. An offset past the end gives an empty page.
			if (!id.isEmpty()) {
				data.removeIf(p -> !id.equals(p.getId()));
			}
			if (id.isEmpty()) {
				ProcessList list = new ProcessList();
				list.setCount(data.size());
				list.getData().addAll(data.subList(Math.min(data.size(), offset), Math.min(data.size(), offset+limit)));
				perf.lap("processed").log();
				return Response.ok(list)
						.cacheControl(RestUtil.noCache())
						.cacheControl(RestUtil.noCache())
						.build();
			} else if (data.size() == 1) {
				perf.lap("processed").log();
				return Response.ok(data.get(0))
						.cacheControl(RestUtil.noCache())
						.cacheControl(RestUtil.noCache())
						.build();
			} else {
				return RestResponse.notFound();
			}
		}
		catch(Exception e)
		{
			LoggerFactory.getLogger( RoleResource.class ).error("Exception in GET /platform/share/roles", e);
			// The transaction is aborted only if it is still open, so failures after the commit do
			// not abort twice.
			matrix.abortIfActive();
			return RestResponse.serverError(nls);
		} finally {
			// The context is shut down on every path, including the forbidden and not-found
			// returns.
			context.shutdown();
		}
	}

	/**
	 * The PUT share role
	 * Applies the add, update and remove sections of the given share roles
	 * to the share roles of the given environment
	 * 
	 *  @param request Class of type HttpServletRequest for requested URL
	 *  @param roleid  corresponds to the Role name
	 *  @param platformId  corresponds to the Computing environment name
	 *  @param shareRoleJson  corresponds to the shareRole Json format
	 *  @param os Operating system
	 *  @return an empty OK response
	 */

	@PUT
	@Produces( { "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public Response putRole(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam(value = "roleid") String roleid,
			@DefaultValue("") @FormParam(value = "id") String platformId,
			@DefaultValue("") @FormParam(value = "shareRoles") String shareRoleJson,
			@DefaultValue("") @FormParam(value = "os" ) String os) {

		PCS perf = new PCS("put-share-role");


		try (matrix.db.Context context = getAuthenticatedContext(request, false)){
			// The CSRF token is checked before any read or write when protection is active. A
			// failure lands in the SecurityError branch and becomes 403.
			if( EnvPropertyUtil.isCsrfProtectionActivated(context) ){
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}

			Matrix matrix = new Matrix(context);
			perf.lap("authenticate");
			// Required arguments are checked before the transaction starts, so this early return
			// has nothing to abort.
			if ( platformId.isEmpty() || shareRoleJson.isEmpty()) {
				return RestResponse.badRequest("arguments platformid, shareRoles are required");
			}
			matrix.beginTransactionReadWrite();
			perf.lap("transaction");

			Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser()) ;
			matrix.fetch(person,null);
			ComputingEnvironment ce = new ComputingEnvironment(platformId);
			// Fetch the ce
			List<String> attributes = new ArrayList<String>();
			attributes.add("Environment Name");
			attributes.add("Environment Type");
			attributes.add("Linked Environment");
			attributes.add("Share Roles");		
			matrix.fetch(ce, attributes);
			logger.debug("ce fetch {}",ce.getName());
			perf.lap("fetch-ce");

			// Unlike GET, the admin check here runs after the environment is fetched. The
			// read-write transaction is aborted before the refusal.
			if ( !PersonUtil.isAdmin(matrix, person, ce) ) {
				matrix.abort();
				return RestResponse.forbidden();
			}

			JsonObject enviroJsonObj = null;
			JsonObject jsonObject = null;

			String currentSR = ce.getShareRoles();
			logger.debug("============ currentSR : {} ", currentSR);
			// An environment with no share roles yet starts from one default entry, "<environment
			// name>:IFW", licensed and restricted. The changes are applied on top of it.
			if (currentSR == null || currentSR.isEmpty()) {
				enviroJsonObj = JsonServices.jsonFactory.createObjectBuilder()
						.add("share",  JsonServices.jsonFactory.createArrayBuilder()
								.add(JsonServices.jsonFactory.createObjectBuilder()
										.add("uid", String.format("%s:IFW", ce.getName()))
										.add("licensed", true)
										.add("restricted", true)
										)
								).build();
			}else {
				try (JsonReader reader = Json.createReader(new StringReader(currentSR))) {
					enviroJsonObj = reader.readObject();
				}
			}		

			try (JsonReader reader = Json.createReader(new StringReader(shareRoleJson))) {
				jsonObject = reader.readObject();
			}
			// create the 2 sets to compare
			ShareServices ss = new ShareServices();
			// Each section becomes a set, so entries that RoleDTO considers equal collapse into
			// one. A missing "share", "add", "update" or "remove" array yields null from
			// getJsonArray, which fails here and is answered as a server error.
			Set<RoleDTO> oldRoles = enviroJsonObj.getJsonArray("share")
					.getValuesAs(JsonObject.class)
					.stream()
					.map(RoleDTO::new)
					.collect(Collectors.toSet());
			// added from the add section
			Set<RoleDTO> additionnalRoles = jsonObject.getJsonArray("add")
					.getValuesAs(JsonObject.class)
					.stream()
					.map(RoleDTO::new)
					.collect(Collectors.toSet());
			// modified  from the update section
			Set<RoleDTO> modifiedRoles = jsonObject.getJsonArray("update")
					.getValuesAs(JsonObject.class)
					.stream()
					.map(RoleDTO::new)
					.collect(Collectors.toSet());
			// removed from the remove section
			Set<RoleDTO> sharedRoles = jsonObject.getJsonArray("remove")
					.getValuesAs(JsonObject.class)
					.stream()
					.map(RoleDTO::new)
					.collect(Collectors.toSet());
			Map<String, Set<RoleDTO>> roleChanges = new HashMap<>();
			roleChanges.put("add", additionnalRoles);
			roleChanges.put("update",modifiedRoles);
			roleChanges.put("remove", sharedRoles);
			JsonObjectBuilder builder = JsonServices.jsonFactory.createObjectBuilder();
			JsonArrayBuilder arrayBuilder = JsonServices.jsonFactory.createArrayBuilder();
			// updateRoles applies all three sections to the current roles and returns them keyed,
			// so the rebuilt list holds each key once.
			Map<RoleDTO, RoleDTO> result = ss.updateRoles(oldRoles, roleChanges);
			result.values().stream().forEach(role -> arrayBuilder.add(role.toJson()));

			// we build to the environment one flat json
			builder.add("share", arrayBuilder);
			// The whole share-roles value is replaced by one flat "share" array; no earlier
			// content is kept outside it.
			ce.setShareRoles(builder.build().toString());
			matrix.update(ce);

			matrix.commit();
			perf.lap("commit");

			return Response.status(Response.Status.OK).build();
		} catch (SecurityError e) {
			logger.error("Exception in PUT /platform/share/roles", e);
			return RestResponse.error(Response.Status.FORBIDDEN.getStatusCode(), e.getMessage(), "Access forbidden");
		} catch (Exception e) {
			logger.error("Exception in PUT /platform/share/roles", e);
			JsonObject json = Json.createObjectBuilder()
					.add("error", "Server error: " + e.getMessage())
					.build();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(json.toString())
					.header("Content-Type",MediaType.APPLICATION_JSON)
					.cacheControl(RestUtil.noCache())
					.build();
		}
	}
}
