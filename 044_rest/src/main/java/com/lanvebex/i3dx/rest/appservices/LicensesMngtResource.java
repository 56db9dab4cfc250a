/*
 * Exposes a JAX-RS resource under /licenses that reports where a user's licenses are in use and
 * grants, updates and revokes licenses for users on a platform. Each endpoint builds its own
 * Matrix around a context authenticated from the request. The mutating endpoints check the CSRF
 * token when protection is activated, validate their form parameters, then delegate to
 * LicensesServices or CrossCompanyServices and turn the outcome and any exceptions into
 * RestResponse results. The grant and revoke endpoints record AuditLog events. The GET endpoint
 * runs inside a read-only transaction and returns plain text made of Wuid=, LicenseList= and
 * optional LicenseURL= lines.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.collections.MultiMap;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.federation.UserRoleSynchronizationThread;
import com.lanvebex.i3dx.appsservices.platform.CrossCompanyServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.appsmngttypes.UpdateLicense;
import com.lanvebex.i3dx.rest.appsmngttypes.UpdateLicenseEnv;
import com.lanvebex.i3dx.rest.appsmngttypes.UpdateLicenseUser;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.domain.util.PropertyUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state in fields; every endpoint creates its own context and Matrix, so
 * concurrent calls share only the static logger.
 */
@Path("/licenses")
public class LicensesMngtResource extends RestService
{
	/** LOG **/
	private static final Logger logger = LoggerFactory.getLogger(LicensesMngtResource.class);
	
	/**
	 * get Licensed Products Info
	 * 
	 * @param request
	 *            the HttpServletRequest of the request
	 * @param platform
	 * 			   the platform name ( or cloudinstanceid on cloud)
	 * @return the text response with the where used workspaces, licenses and license URL
	 */
	@GET
	@Path("/whereused")
	@Produces("text/plain")
	public Response getWhereUsedLicenses(
			@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("platform") String platform)
					throws MatrixException
	{
		// Laps are recorded after authentication, transaction, fetch, response and commit; the
		// timings are only logged on the success path, by the log() call after the commit lap.
		final PCS perf = new PCS("get-licenses-whereused").start();
		// Get Matrix Context
		Matrix matrix = new Matrix();
		// The context is not opened in try-with-resources here, so the finally block at the end
		// shuts it down on every path, including errors.
		matrix.db.Context context = getAuthenticatedContext(request, /* getParamsCS= */ false);
		matrix.setContext(context);
		perf.lap("authenticate");
		logger.info(RestUtil.dump(request, matrix));

		try
		{
		Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		boolean isOnPremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());
		// Both flags decide which branch builds the response: a casual user, or the "dscloudid"
		// platform, turns useCompass off.
		boolean isCasualUser = false; 
        boolean useCompass = true; 
        // Opened before any lookup and committed just before the response is built.
        matrix.beginTransactionReadOnly();
        perf.lap("transaction");
		
        // Platform 
    	Optional<String> linkedEnvironment = Optional.empty();
			
        // A named platform other than "dscloudid" (matched case-insensitively) is fetched with its
        // CrossCompany and Linked Environment attributes. If it exists, the user's membership
        // decides casual status.
        if(!platform.isEmpty() && !platform.equalsIgnoreCase("dscloudid")) {
			List<String> platformAttrs = new ArrayList();
			platformAttrs.add("CrossCompany");
			platformAttrs.add("Linked Environment");
			ComputingEnvironment env = new ComputingEnvironment(platform);
			if(matrix.existsAndFetch(env, platformAttrs)) {
			    // Remembered so the workspace set can be narrowed to this linked environment
			    // further down.
			    linkedEnvironment = Optional.of(env.getLinkedEnvironment());
			    HasMembers members = new HasMembers(user, env);
			    if(matrix.exists(members)) {
			    	List<String> attrs = new ArrayList();
			    	attrs.add("User Casual");
			    	matrix.fetchHasMembersAttributes(members, attrs);
			    	// Any non-zero User Casual value counts as casual.
			    	if(members.getCasual() != 0)
			    		isCasualUser = true; 
			    	logger.debug("User {} is casual {} on Platform {}", user.getName(), members.getCasual(), platform);
			    }else
			    	logger.debug("User {} is not granted on Platform {} ", user.getName(), platform);					
			}
        }else if(isOnPremise && platform.isEmpty()) { // On premise case
			// On premise with no platform given, every granted platform is checked, and being
			// casual on any one of them makes the user casual for the whole request.
			Map<String, ComputingEnvironment> myPlatforms = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, user);
			for(Map.Entry<String, ComputingEnvironment>ent : myPlatforms.entrySet()){
				ComputingEnvironment myEnv = ent.getValue();
				HasMembers members = new HasMembers(user, myEnv);
			    if(matrix.exists(members)){
			    	List<String> attrs = new ArrayList();
			    	attrs.add("User Casual");
			    	matrix.fetchHasMembersAttributes(members, attrs);
			    	if(members.getCasual() != 0)
			    		isCasualUser = true; 
			    	logger.debug("User {} is casual {} on Platform {}", user.getName(), members.getCasual(), platform);
			    }
			    else{
			    	logger.debug("User {} is not granted on Platform {}", user.getName(), platform);					
                }
			}  
			
		}
       
        // Casual users and "dscloudid" skip the Compass path. They get empty Wuid and LicenseList
        // lines, and platformEnvs stays empty, so a LicenseURL can only come from environment
        // properties.
        if(isCasualUser  || platform.equalsIgnoreCase("dscloudid")) // case 2 Casual user
		{
			 useCompass = false; 
		}
        
        StringBuilder builder = new StringBuilder();
        List<ComputingEnvironment> platformEnvs = new ArrayList();
        if(useCompass)
        {
			CompassServices compass = new CompassServices();
			// Keyed by role id; each value is a set of workspace ids. It is consulted only for
			// roles that are not yet licensed.
			Map<String, Set<String>> assignedCasualWorkspaces = compass.getLicensedWU(matrix, user);
			
			Map<String, ComputingEnvironment> grantedWUs = ComputingEnvironmentUtil.fetchGrantedWUs(matrix,user);
			// Example: a linked environment "E1" that is also among the granted workspaces gives
			// the working set {E1}; otherwise every granted workspace id is used.
			boolean considerOnlyActiveEnv = linkedEnvironment.isPresent() && grantedWUs.containsKey(linkedEnvironment.get());
			Set<String> workingSetEnvIds = considerOnlyActiveEnv ? Set.of(linkedEnvironment.get()) : grantedWUs.keySet();
			Assignation userAssignedProducts = null;
			List<String> whereusedWU = new ArrayList();
			List<License> whereusedLicense = new ArrayList();
			
			// On cloud with no workspaces this block is skipped, so whereusedWU stays empty and
			// both lists come out empty.
			if(!workingSetEnvIds.isEmpty() || isOnPremise) { // User assigned Products
									
				userAssignedProducts = UserRoleUtil.getUserProducts(matrix, user.getName(), workingSetEnvIds);
				perf.lap("fetch");
				
				// Parcours les products assignés
				MultiMap<String, License> userAssW = userAssignedProducts.getEnvironmentsLicenses(user.getName());
				
				// Iterates environments and, for each, the licenses the user holds there.
				for(Map.Entry<String, HashSet<License>> entry : userAssW.entrySet())
				{
					String envid = entry.getKey();
					logger.debug("YGD1 /whereused env : {}", envid);
					// On premise only licenses whose product is rich client and is neither a
					// custom role nor a custom app are kept. The continue skips the role lookups,
					// so whereusedWU is never filled on premise.
					if(isOnPremise) // case On Premises ==> keep the rich client products that are not custom roles or apps
					{
						Set<License> envLicenses = entry.getValue();
						for(License lic : envLicenses) 
						{						
							Product product = new Product( lic.getTrigram() );
							product.fetch(matrix);
							if(product.isRichClient() && !ProductUtil.isCustomRole(product) && !ProductUtil.isCustomApp(product))
								whereusedLicense.add(lic);					
						}
						continue;
					}
					
					// Fetched for each environment; the roles returned mix roles, apps and other
					// services.
					UserRoleRepository urRepository = FactoryRepository.getInstance().getUserRoleRepository(matrix);
					Set<UserRole> myRoles = urRepository.getSingleUserRolesSet(user.getName(), envid);
					for(UserRole r : myRoles ) { // myRoles contains Roles, Apps, others services

						logger.debug("/whereused userRole : {}, l:{}, c:{}, r:{}, o:{}", r, r.isLicensed(), r.isConnected(), r.isRestricted(), r.getOnlineinstance());

						// For a role already licensed, the workspace is the role's own online
						// instance, or the environment's online instance when that is empty.
						if( r.isLicensed() ) { // Already on/ Used Role
							ComputingEnvironment dstWU= ComputingEnvironmentUtil.instanceOFSCE(matrix, envid);
							whereusedWU.add(r.getOnlineinstance().isEmpty() ? dstWU.getOnlineInstance() : r.getOnlineinstance());							
							whereusedLicense.add(new License(r.getRoleID()));
							logger.trace("YGD1 /whereused added!");
							
						} else { // A grant to reHost
							
							// An unlicensed role is reported only when Compass assigns it a casual
							// workspace. Only the first workspace of that set is used, so with
							// several the choice follows the set's iteration order.
							if(assignedCasualWorkspaces.containsKey(r.getRoleID())) {
								
								Optional<String> dstWUId = assignedCasualWorkspaces.get(r.getRoleID()).stream().findFirst();
								if(dstWUId.isPresent()) {
									String wuId = dstWUId.get();
									logger.debug("/whereused userRole : {}, {}, {}", r.getRoleID(), user.getName(), wuId);
									List<String> roleOO = new ArrayList();
									roleOO.add(r.getAttrOnlineinstance());
									// Looks up the user's role entry in that workspace, restricted
									// to the role's online-instance attribute. Nothing is added
									// when no entry comes back.
									Set<UserRole> myRolePCS = urRepository.getUserRolePCS(r.getRoleID(), user.getName(), wuId, roleOO);
									Optional<UserRole> rolePcs = myRolePCS.stream().findFirst();
									if(rolePcs.isPresent()) {
										String onlineInstance = rolePcs.get().getOnlineinstance();
										// An empty online instance falls back to the workspace's
										// own online instance, as in the licensed case.
										if(onlineInstance.isEmpty()) {
											ComputingEnvironment ce = ComputingEnvironmentUtil.instanceOFSCE(matrix, wuId);
											onlineInstance = ce.getOnlineInstance();
										}
										whereusedWU.add(onlineInstance);
										whereusedLicense.add(new License(r.getRoleID()));
									}									
								}									
							}
						}						
					}					
				}
			} 

			// Workspaces are joined with commas and the trailing comma is cut off by truncating at
			// the last comma. Example: ["a","b"] gives "Wuid=a,b," and then "Wuid=a,b".
			builder.append("Wuid=");
			if(!whereusedWU.isEmpty()) {
				
				for(String wu : whereusedWU ) {
					builder.append(wu).append(",");
					// On cloud, each workspace is tried in turn until a tenant lookup returns
					// platform environments; those environments are later searched for the license
					// URL.
					if(platformEnvs.isEmpty() && !EnvPropertyUtil.isOnPremisse(matrix.getContext())) {						
						platformEnvs = ComputingEnvironmentUtil.fetchByWuTenant(matrix, wu);
					}
				}
				
				builder.setLength(builder.lastIndexOf(","));
			}

			
			builder.append("\n");

			builder.append("LicenseList=");
			// Written when workspaces were found or on premise; on premise the list can be filled
			// while Wuid stays empty.
			if(!whereusedWU.isEmpty() || EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
				for(License lic : whereusedLicense )
					builder.append(lic.getTrigram()).append(",");
				// Guards the truncation: with no comma anywhere in the builder, lastIndexOf
				// returns -1 and setLength(-1) would throw.
				if(builder.toString().contains(","))
					builder.setLength(builder.lastIndexOf(","));
			}
			builder.append("\n");

		}
		else{
			// Only licenses case
			builder.append("Wuid=");
			builder.append("\n");
			builder.append("LicenseList=");
			builder.append("\n");
        }
		boolean licenseURLFound = false;
		
		for(ComputingEnvironment platformEnv : platformEnvs) {
			Map<String, String> licenseURLs = URLServices.getServiceURL(matrix, platformEnv.getName(), true );
			if(licenseURLs == null )
				continue;
			String url = licenseURLs.get( "DSLS"); // Case DS License Server
			if(url != null ) {
				url = url.replace("https://", "");
				builder.append("LicenseURL=").append(url);
				licenseURLFound = true;
				break;
			}
		}
		
		// license URL from the environment properties when no service URL was found
        if(!licenseURLFound) {
        	// Fallback when no service URL was found. On cloud a missing port defaults to 443 and
        	// is appended when the URL has no colon: "lic.host" becomes "lic.host:443". On premise
        	// the URL is used as given. A null DSLS_URL leaves the LicenseURL line out.
        	String dslsUrl = PropertyUtil.getEnvironmentProperty(matrix.getContext(),"DSLS_URL");
        	String dslsPort = PropertyUtil.getEnvironmentProperty(matrix.getContext(),"DSLS_PORT");
        	if((dslsPort == null || dslsPort.isEmpty()) && !EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
        		dslsPort = "443";
        	}
        	if( dslsUrl != null) {
        		if(!dslsUrl.contains(":") && !EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
        			dslsUrl += ":" + dslsPort;
        		}
        		builder.append("LicenseURL=").append(dslsUrl);
        	}
        }	        

		perf.lap("response");

		// Ends the read-only transaction opened above; the error path returns without reaching it.
		matrix.commit();
		
		perf.lap("commit").log();
		
		// The body is sent as text/plain with no-cache headers.
		return RestResponse
				.success(builder.toString(), request, perf, RestUtil.noCache())
				.header("Content-Type", "text/plain")
				.build();
		
		}
        catch(MatrixException | MQLException m )
        {
        	// Matrix and MQL failures become a 500 carrying the exception message; other
        	// exceptions propagate out of the method.
        	logger.error("Exception in GET /licenses/whereused", m);
    		return Response.serverError().entity(m.getMessage()).cacheControl(RestUtil.noCache()).build();
        }      
		finally
		{
			context.shutdown();
		}
    }
	
	
	/**
	 * grant licenses to the user
	 *
	 * @param request
	 *            the HttpServletRequest of the request
	 * @param user
	 *           the users id that we need to grant licenses
	 * @param licenses
	 *            licenses list
	 * @return the grant status
	 */
	@POST
	@Path("/user")
	@Consumes({ "application/x-www-form-urlencoded" })
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response grantLicenses(
			@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("user") String user,
			@DefaultValue("") @FormParam("uuid") String uuid,
			@DefaultValue("") @FormParam("licenses") String licenses,
			@DefaultValue("") @FormParam("platform") String platform) {

		PCS perf = new PCS("post-licenses-user");
		// Created before authentication so every catch block can save a failed GRANT_ROLE_APP
		// event, even when getting the context throws.
		AuditLog log = new AuditLog(request, platform);
		
		// try-with-resources closes the context on every return and exception path.
		try (matrix.db.Context ctx = getAuthenticatedContext(request, /* getParamsCS= */ false)) {

			Matrix matrix = new Matrix(ctx);
			log.setContext(ctx);

			logger.info(RestUtil.dump(request, matrix));
			// A SecurityError raised anywhere in this try is answered with 403.
			if (EnvPropertyUtil.isCsrfProtectionActivated(ctx))
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			
			/** Audit Event **/
			Map<CASUtil.Attribute, String> userInfos = RestCASUtil.getUserInfos( request );
			log.addCasInfo( userInfos );
			
			perf.lap("authenticate");
			
			// user, licenses and platform are all required, even when uuid is given; a missing one
			// is audited as a failed grant before the 400.
			if (user.isEmpty() || licenses.isEmpty() || platform.isEmpty()) {
				log.saveLog(AuditEventType.GRANT_ROLE_APP, false);
				return RestResponse.badRequest("arguments user, licenses and platform are required");
			}

			List<Person> persons;
			
			// uuid takes precedence over user. Each comma-separated id is fetched directly, and
			// ids that do not exist or fail to load are silently dropped.
			if( !uuid.isEmpty() )
			{
				List<String> listOfIds = Util.csvToList( uuid );
				persons = listOfIds.stream()
				.map( (login) -> {
					Person person = BusinessObjectFactory.getInstance().getPerson(login);
					try
					{
						if( ! matrix.existsAndFetch(person) )
							person = null;
					}
					catch (MQLException e)
					{
						person = null;
					}
					
					return person;	
				})
				.filter( p -> p != null )
				.collect(Collectors.toList());					
			}
			else
			{
				// Without uuid, each login is resolved against the given platform; lookups that
				// throw MQLException are dropped.
				List<String> users = Util.csvToList(user);		
				persons = users.stream().map((u) -> {
					Person person = null;
					try
					{
						person = PersonServices.fetchByLoginAndByPlatform(matrix, u, new ComputingEnvironment(platform));
					}
					catch (MQLException e)
					{
						person = null;
					}
					return person;
				}).filter( p -> p != null ).collect(Collectors.toList());				
			}
			
			// Reached only when none of the ids or logins resolved.
			if( persons.isEmpty() )
				return RestResponse.badRequest("User does not exist.");
			
			// Receives the raw licenses string and platform and returns a status per environment
			// and per user, listing ok licenses and the rest.
			GrantLicense licensesUngrants = LicensesServices.grantLicenses(matrix, persons, licenses, platform, request.getLocale());
			
			// One audit event is saved for each user whose ok list is non-empty. The same AuditLog
			// receives platform, user, userName and licenses inputs before each save.
			licensesUngrants.getStatus().forEach( ( env ) -> 
			{
				String envId = env.getId();
				log.addInput( "platform", envId );
				
				env.getUsers().forEach( ( userStatus) -> 
				{
					String userId = userStatus.getId();
					log.addInput( "user", userId );
		
					try {
						// Only used for the audit userName; a failed lookup is logged and the
						// event is still saved.
						Person person = PersonServices.fetchByLoginAndByPlatform(matrix, userId, new ComputingEnvironment(envId));
						log.addInput( "userName", person.getName() );
					} catch (Exception e) {
						logger.error( "AuditEvent : Failed to get name for the user with login : {} on platform {}", userId, envId );
					}
		
					
					if( null == userStatus.getOk() || userStatus.getOk().isEmpty() )
					{
						logger.debug( "Abort saving current audit event for the platform {} and the user {} caused by licenses list is empty: {}", 
																				envId, userId, userStatus.getOk()  );	
					}
					else
					{
						log.addInput( "licenses", userStatus.getOk() );
						log.saveLog( AuditEventType.GRANT_ROLE_APP, true );
					}
				});
			} );			
			// Returned as success even if some licenses failed; callers read the per-user status.
			return RestResponse.success(licensesUngrants, request, perf).build();
		}
		catch(SecurityError e) {
			logger.error("Exception in POST /licenses/user", e);
			log.saveLog(AuditEventType.GRANT_ROLE_APP, false);
			
			return RestResponse.error(403, e.getMessage(), "Access forbidden");
		}
		catch (RestException rest)
		{
			logger.error("Exception in POST /licenses/user", rest);
			log.saveLog(AuditEventType.GRANT_ROLE_APP, false);
			
			// BadRequest and Forbidden map to their own codes; any other RestException becomes a
			// plain 500.
			if(rest.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(rest.getMessage());
			if(rest.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError();
		}
		catch (Exception e) {
			logger.error("Exception in POST /licenses/user", e);
			// Every failure path saves a failed GRANT_ROLE_APP event before answering.
			log.saveLog(AuditEventType.GRANT_ROLE_APP, false);
			return RestResponse.serverError(e.getMessage());
		}
	}
	
	
	/**
	 * ungrant all license s for user
	 *
	 * @param request
	 *            the HttpServletRequest of the request
	 * @param user
	 *            the user id  that we need to ungrant all licenses
	 * @return the result message
	 */
	@DELETE
	@Path("/allroles")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response ungrantAllLicenses(
			@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("user") String user,
			@DefaultValue("") @FormParam("platform") String platform)
	{
		
		PCS perf = new PCS("delete-all-licenses-user");
		
		try (matrix.db.Context ctx = getAuthenticatedContext(request, /* getParamsCS= */ false)) {
			
			Matrix matrix = new Matrix(ctx);
			perf.lap("authenticate");
			
			logger.info(RestUtil.dump(request, matrix));
			if (EnvPropertyUtil.isCsrfProtectionActivated(ctx))
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));

			// Checked after CSRF, so an invalid token gets 403 even with missing arguments.
			if( user.isEmpty() || platform.isEmpty() )
			{
				logger.warn("{} /licenses/allroles called with invalid arguments: {user='{}', platform='{}'}", request.getMethod(), user, platform );
				return RestResponse.badRequest("user and platform arguments are required");				
			}
			
			ComputingEnvironment env = new ComputingEnvironment(platform);
			
			
			ComputingEnvironment cloudEnv = null;
			
			// Also loads the environment's attributes, which the isPlatform and linked-environment
			// checks below rely on.
			if(!matrix.existsAndFetch(env))	
				return RestResponse.badRequest("platform "+platform+" does not exist");
			
			// A platform also revokes in its linked environment when that exists. Any other
			// environment is treated as the only target: it moves to cloudEnv and env becomes
			// null.
			if(env.isPlatform())
			{
				if( !env.getLinkedEnvironment().isEmpty() )
				{
					cloudEnv = new ComputingEnvironment( env.getLinkedEnvironment() );
					
					if(!matrix.existsAndFetch(cloudEnv))
						cloudEnv = null;
				}
			}
			else
			{
				cloudEnv = new ComputingEnvironment(env);
				env = null;
			}
			
			NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
			
			/** Audit Event **/
			final AuditLog log = new AuditLog( request, platform );
			log.setContext(ctx);
			Map<CASUtil.Attribute, String> userInfos = RestCASUtil.getUserInfos( request );
			log.addCasInfo( userInfos );
			
			// Split on commas without trimming, so spaces around logins stay part of the login.
			List<String> userLogin = Arrays.asList(user.split(","));
			
			boolean code = true; 			
			// Users are processed in order; an unknown user returns 400 at once, after earlier
			// users in the list were already processed.
			for(String u : userLogin)
			{
				// Always resolved against the platform named in the request, whichever
				// environments are targeted.
				Person per = PersonServices.fetchByLoginAndByPlatform(matrix, u, new ComputingEnvironment(platform));
				if(per == null)
					return RestResponse.badRequest("User "+ u +" does not exist.");
				
				// Example: platform P linked to W gives {P: products on P, W: products on W}, so
				// every assignment in both is revoked.
				Map<String, Set<License>> userAssignedProd = new HashMap();
				
				if(env != null) // platform
					userAssignedProd.put( platform, UserRoleUtil.getSingleUserProducts(matrix, per.getName(), platform));
				if( cloudEnv != null) {// Cloud 
					Set<License> s = UserRoleUtil.getSingleUserProducts(matrix, per.getName(), cloudEnv.getName());
					userAssignedProd.put( cloudEnv.getName(), s  );
				}
				
				// An empty type string is passed.
				GrantLicense licensesUngrants = LicensesServices.unGrantLicenses(matrix, per, userAssignedProd, "", request.getLocale());
				// A single non-zero code from any user turns the final answer into the partial
				// warning.
				if(licensesUngrants.getCode() != 0 )
					code = false; // There is errors
				
				/** Audit Event **/
				licensesUngrants.getStatus().forEach( ( s ) -> 
				{
					String envId = s.getId();
					log.addInput( "platform", envId );
					
					s.getUsers().forEach( ( userStatus) -> 
					{
						String userId = userStatus.getId();
						log.addInput( "user", userId );
			
						if( null == userStatus.getOk() || userStatus.getOk().isEmpty() )
						{
							logger.debug( "Abort saving current audit event for the platform {} and the user {} caused by licenses list is empty", envId, userId  );	
						}
						else
						{
							log.addInput( "licenses", userStatus.getOk() );
							log.saveLog( AuditEventType.REMOVE_ALL_ROLE_APP, true );
						}
					});
				} );
						
			}
			
			// The message keys are resolved through the catalog in the request locale.
			if(!code )	{
					logger.debug("user.process.remove.allroles.partial");
					return RestResponse.warningMessage( nlsCatalog.getMessage("user.process.remove.allroles.partial"));
			}
		
			logger.debug("user.process.remove.allroles.ok");
			return RestResponse.success(nlsCatalog.getMessage("user.process.remove.allroles.ok"));
		}
		catch(SecurityError e) {
			logger.error("Exception in DELETE /licenses/allroles", e);
			return RestResponse.error(403, e.getMessage(), "Access forbidden");
		}
		catch (RestException rest) {
			
			// Only BadRequest and Forbidden are logged here; other RestException kinds return 500
			// directly.
			if(rest.getErrorRest().equals(RestException.errorRest.BadRequest)){
				logger.error("Exception in DELETE /licenses/allroles", rest);
				return RestResponse.badRequest(rest.getMessage());
			}
			if(rest.getErrorRest().equals(RestException.errorRest.Forbidden)){
				logger.error("Exception in DELETE /licenses/allroles", rest);
				return RestResponse.forbidden();
			}
			return RestResponse.serverError();
		}
		catch (Exception e) {
			logger.error("Exception in DELETE /licenses/allroles", e);
			return RestResponse.serverError(e.getMessage());
		}
	}
	
	
	/**
	 * update license for the user
	 * 
	 * @param request
	 *            the HttpServletRequest of the request
	 * @param user
	 *            the user id  that we need to update his license
	 * @param licenses
	 * 			  the licenses's list to update for the user (json)
	 * @return the update status
	 */
	@PUT
	@Consumes({ "application/x-www-form-urlencoded" })
	@Path("/user")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response updateLicenses(
			@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("user") String user,
			@DefaultValue("") @FormParam("licenses") String licenses,
			@DefaultValue("") @FormParam("platform") String platform,
			@DefaultValue("") @FormParam("type") String type)
	{
		PCS perf = new PCS("put-licenses-user"); 
		try (matrix.db.Context ctx = getAuthenticatedContext(request, /* getParamsCS= */ false)) {
			
			Matrix matrix = new Matrix(ctx);
			perf.lap("authenticate");
			
			logger.info(RestUtil.dump(request, matrix));

			if (EnvPropertyUtil.isCsrfProtectionActivated(ctx))
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));			
			// type is accepted but not used by this method.
			if(user.isEmpty() || licenses.isEmpty() || platform.isEmpty())
				return RestResponse.badRequest("arguments user, licenses and platform are required");
			
			CrossCompanyServices cc = new CrossCompanyServices(matrix);
			// Returns, per environment id, the status of each license processed for the user.
			Map<String, Map<License,LicensesServices.LicensesGrantStatus>> response = cc.updateRole(user, platform, licenses);
			UpdateLicense ulic = new UpdateLicense();
			ulic.setCode(0);
			int nbSuccess = 0; 
			int nbErrors  = 0; 
			// Each environment yields one output entry with a single user record. Licenses with
			// status code 0 go to ok and all others to ko, both by uid, while the counters track
			// totals across all environments.
			for(Map.Entry<String, Map<License,LicensesServices.LicensesGrantStatus>> ent : response.entrySet()) {
				
				UpdateLicenseEnv  multiplatformOutputEnv = new UpdateLicenseEnv();
				ulic.getStatus().add(multiplatformOutputEnv);
				multiplatformOutputEnv.setId(ent.getKey());
				
				UpdateLicenseUser privateDetails = new UpdateLicenseUser();
				multiplatformOutputEnv.getUsers().add(privateDetails);
				privateDetails.setId(user);
				for(Map.Entry<License,LicensesServices.LicensesGrantStatus> ent2 : ent.getValue().entrySet()) {
					License l = ent2.getKey();
						LicensesServices.LicensesGrantStatus status = ent2.getValue();
						if(status.code == 0) {
							nbSuccess ++;
							privateDetails.getOk().add(l.getUid());
						}
						else {
							nbErrors ++;
							privateDetails.getKo().add(l.getUid());
						}						
				}
			}
			if (FeatureRepositoryImpl.isCompassFederationActivated(matrix))
			{
				// Runs in the background on a cloned context, because ctx is closed when this
				// method's try block exits.
				new UserRoleSynchronizationThread(new Matrix( matrix.cloneContext() ), platform, user).start();
			}
			NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
			
			// Example: any error gives code 1 and the severe message; 3 successes give the plural
			// message; 1 gives the singular one. With no licenses at all, code stays 0 and no
			// message is set.
			if (nbErrors > 0)
			{	// At least one error occurs
				ulic.setMessage(nlsCatalog.getMessage("error.severe"));
				ulic.setCode(1);
			}
			else if ( nbSuccess > 1 )
			{	// At least 2 licenses processed successfully
				ulic.setMessage(nlsCatalog.getMessage("user.process.update.success.plural"));
			}
			else if ( nbSuccess == 1 )
			{	// Exactly 1 license processed successfully
				ulic.setMessage(nlsCatalog.getMessage("user.process.update.success.singular"));
			}
			
			perf.lap("result").log();

			return RestResponse.success(ulic, request, perf).build();
		}	
		catch(SecurityError e) {
			logger.error("Exception in PUT /licenses/user", e);
			return RestResponse.error(403, e.getMessage(), "Access forbidden");
		}
		catch (Exception e) {
			logger.error("Exception in PUT /licenses/user", e);
			return RestResponse.serverError(e.getMessage());
		}
	}
	
	/**
	 * ungrant licenses from user
	 *
	 * @param request
	 *            the HttpServletRequest of the request
	 * @param user
	 *            the user id  that we need to ungrant licenses 
	 * @param licenses 
	 *            licenses list for the user
	 * @return the ungrant status
	 */
	@DELETE
	@Path("/user")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response ungrantLicenses(
			@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("user") String user,
			@DefaultValue("") @FormParam("uuid") String uuid, 
			@DefaultValue("") @FormParam("platform") String platform, 
			@DefaultValue("") @FormParam("licenses") String licenses ,
			@DefaultValue("") @FormParam("type") String type)
	{
		try (matrix.db.Context ctx = getAuthenticatedContext(request, /* getParamsCS= */ false)) {
			
			Matrix matrix = new Matrix(ctx);
		
			logger.info(RestUtil.dump(request, matrix));
			
			// The audit platform is not known yet; it is taken from the parsed licenses.
			AuditLog log = new AuditLog( request ); // Audit Event 	
			try
			{			
				// Parsed only to fill the audit event. Any failure is logged and ignored, and the
				// revoke still goes ahead.
				Map<String, Set<License>> platformWorkspaces = LicenseUtil.parseLicensesJson(matrix, licenses);
				
				if( platformWorkspaces.keySet().size() >= 1 )
				{
					// Only the first key is used. A trailing "WU" is cut off, so "P1WU" becomes
					// "P1"; the else branch is reached only when the map is empty.
					String platForm = platformWorkspaces.keySet().iterator().next();
					
					if( platForm.endsWith("WU") )
						platForm = platForm.substring(0, platForm.length()-2);
							
					log.setPlatform(platForm);
					log.setContext(ctx);
					
					/** Audit Event **/
					Map<CASUtil.Attribute, String> userInfos = RestCASUtil.getUserInfos( request );
					log.addCasInfo( userInfos );
					log.addInput("licenses", licenses );
				}
				else
				{
					logger.debug( "LicensesMngtResource.ungrantLicenses : licenses contain multiple tenant" );
				}
			}
			catch( Exception e )
			{
				logger.error( "LicensesMngtResource.ungrantLicenses : failed to parse licenses for Audit Event UX" );
			}			
			
			
			// Checked after the audit preparation; a SecurityError here maps to 403.
			if (EnvPropertyUtil.isCsrfProtectionActivated(ctx))
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
		
			Person per;
			// uuid takes precedence over user; a uuid that does not exist gives a null person.
			if( !uuid.isEmpty() )
			{
				per = BusinessObjectFactory.getInstance().getPerson(uuid);
				if( ! matrix.existsAndFetch(per) )
					per = null;
			}
			else				
				per = PersonServices.fetchByLoginAndByPlatform(matrix, user, new ComputingEnvironment(platform));
			
			if (per != null)
			{
				// Receives the raw licenses string and type; the event is saved only when the
				// returned code is 0.
				GrantLicense  rc = LicensesServices.unGrantLicenses(matrix, per, licenses, type, request.getLocale());   
				if( rc.getCode() == 0 )
				{	
					/** Audit Event **/
					log.addInput( "userName" , per.getName() );
					log.saveLog(AuditEventType.REMOVE_ROLE_APP, true );
				}
				// Answered with 200 whatever the code, so callers must read rc to detect failures.
				return Response.ok(rc).build();				
			}	
			// The message names the user parameter even when the lookup used uuid.
			return RestResponse.badRequest("User "+user+" does not exist.");			
		}
		catch(SecurityError e) {
			logger.error("Exception in DELETE /licenses/user", e);
			return RestResponse.error(403, e.getMessage(), "Access forbidden");
		}
		catch (RestException rest)
		{
			logger.error("Exception in DELETE /licenses/user", rest);
			
			if(rest.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(rest.getMessage());
			if(rest.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError();
		}
		catch (Exception e) {
			logger.error("Exception in DELETE /licenses/user", e);
			return RestResponse.serverError(e.getMessage());
		}
	}
	
}
