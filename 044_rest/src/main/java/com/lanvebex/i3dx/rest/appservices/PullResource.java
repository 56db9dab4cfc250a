/*
 * Serves two JAX-RS GET endpoints under /api/pull that describe the calling user and the computing
 * environments they belong to as JSON. Each endpoint authenticates, opens a Matrix transaction and
 * resolves the Person. It then collects HasMembers relations into a map keyed by environment name:
 * one entry when a platform query parameter is given, otherwise the user's memberships filtered to
 * platforms. Each relation becomes one JSON object. /self adds profile fields, user-role
 * filtering, legal flags, licensed roles and removed platforms, honours modification dates, and
 * caches responses for a server-to-server caller in the static map; /legal returns terms, privacy
 * and cookie settings per platform.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.collections.UserRights;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.UserRight;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.JSONServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.rest.appservices.api.APIUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.stream.JsonParsingException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends RestService, which supplies getAuthenticatedContext; the unchecked suppression covers
 * the whole class.
 */
@SuppressWarnings(value = { "unchecked" })
@Path("/api/pull")
public class PullResource extends RestService {

	/**
	 * Cache the personal information for cloud user.
	 */
	private static HashMap<String, Response> LOCAL_CACHE = new HashMap<>();

	private static final Logger logger = LoggerFactory.getLogger(PullResource.class);

	// Returns 400 on a bad hash or unknown user and 304 when the client's date is not older than
	// the person's last modification. It returns 404 or 400 for a bad platform parameter, 500 on
	// MQL or date parse errors, and otherwise 200 with the profile JSON.
	@GET
	@Path("/self")
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
	public Response getSelf(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("platform") String platform, @DefaultValue("false") @QueryParam("roles") boolean roles,
			@DefaultValue("false") @QueryParam("legal") boolean legal, @DefaultValue("") @QueryParam("user") String user,
			@DefaultValue("") @QueryParam("uuid") String uuid,
			@DefaultValue("false") @QueryParam("custom") boolean custom,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String hash,
			@DefaultValue("") @HeaderParam("Last-Modified") String lastModifiedHeader,
			@DefaultValue("false") @QueryParam("wu") boolean wu) throws Exception {
		PCS pcs = new PCS("get-pull-self");
		boolean host = false;
		// Suffix appended to cache keys so each flag combination is cached apart; for example
		// platform empty, roles true and the rest false gives "||true|false|false|false".
		String cacheParams = "|" + platform + "|" + roles + "|" + legal + "|" + wu + "|" + custom;

		//Hash security : If user or uuid parameter exists AND hash security do not fit OR no hash header
		if ((!user.isEmpty() && (hash.isEmpty() || !HashUtil.synchroSecurity(user).equals(hash))) ||
			(!uuid.isEmpty() && (hash.isEmpty() || !HashUtil.synchroSecurity(uuid).equals(hash)))){
			// When user or uuid is given, the X-3DCOMPASS header must equal
			// HashUtil.synchroSecurity of that value; each parameter is checked on its own, so if
			// both are sent the header must match both.
			return RestResponse.badRequest();
		}

		Matrix matrix;
		// Without user or uuid the caller is taken from the CAS attributes of the request;
		// otherwise the code authenticates as DB admin and acts for the named user.
		if (user.isEmpty() && uuid.isEmpty()) {
			String email = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
			// DSLS server to server communication
			if (email.equalsIgnoreCase("ENOVIA_CLOUD")) {
				// The ENOVIA_CLOUD identity, compared case-insensitively, marks the
				// server-to-server caller whose responses are cached.
				host = true;				
			}
			// Cached responses are served only to the host caller; the key is "pull/self" plus the
			// CAS id plus cacheParams.
			if (host && LOCAL_CACHE.containsKey("pull/self" + email + cacheParams)) {
				return Response.fromResponse(LOCAL_CACHE.get("pull/self" + email + cacheParams)).build(); // a sent response cannot be sent again
			}
			// The authenticated context decides the user, so any user query value is ignored on
			// this path.
			matrix = new Matrix(getAuthenticatedContext(request, false));
			user = matrix.getUser();
		} else {
			matrix = new Matrix();
			matrix.authenticateAsDBAdmin();
			if (!uuid.isEmpty()) {
				// A uuid parameter takes precedence over user and is used directly as the person
				// identifier.
				user = uuid;
				//For all other cases when uuid param not present
			} else if (FeatureRepositoryImpl.isPassportUuidActivated(matrix)) {
			    // Retrieve the user uuid from the passport
				String passportPlatform = platform.isEmpty() ? APIUtil.getPlatformFromReq(request) : platform;
			    // When passport uuids are enabled, the login is swapped for the uuid from the
			    // passport service; the platform parameter, or the one derived from the request,
			    // selects the passport environment.
			    DSPassportServicesREST pservices = new DSPassportServicesREST(matrix, new ComputingEnvironment(passportPlatform));
			    user = pservices.getUserDetails(user).get(CASUtil.Attribute.uuid);
			}
		}
		pcs.lap("authenticate");

		try {
			logger.info(RestUtil.dump(request, matrix));
			// A read-write transaction is opened; the branches below end it with commit, abort or
			// abortIfActive.
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			Person me = BusinessObjectFactory.getInstance().getPerson(user);
			// An empty user or a person that cannot be fetched gives 400.
			if (user.isEmpty() || !matrix.existsAndFetch(me)) {
				return RestResponse.badRequest();
			}
			pcs.lap("user");
			// A ParseException from this date reaches the outer catch and gives 500, unlike a bad
			// client date, which is only logged.
			Date modified = DateUtil.getRFC1123DateFormat().parse(PersonServices.getLastModified(matrix, me));
			// If-Modified-Since, when present and non-empty, overrides the Last-Modified request
			// header.
			String ifmod = request.getHeader("If-Modified-Since");
			if (ifmod != null && !ifmod.isEmpty()) {
				lastModifiedHeader = ifmod;
			}
			if (lastModifiedHeader != null && !lastModifiedHeader.isEmpty()) {
				try {
					Date modifiedSince = DateUtil.getRFC1123DateFormat().parse(lastModifiedHeader);
					// The response is 304 when the client date equals or is after the person's
					// modification date; an older client date falls through to a full response.
					if (modifiedSince.equals(modified) || modified.before(modifiedSince)) {
						matrix.commit();
						return Response.status(Response.Status.NOT_MODIFIED).cacheControl(RestUtil.noCache()).build();
					}
				} catch (ParseException e) {
					logger.warn("Cannot parse client Last-Modified header, ignore value", e);
				}
			}
			JsonObjectBuilder me2json = Json.createObjectBuilder();
			me2json.add("id", me.getLogin(matrix));
			me2json.add("uuid", me.getID(matrix));
			me2json.add("firstname", me.getFirstName());
			me2json.add("lastname", me.getLastName());
			me2json.add("email", me.getEmailAddress());
			// showCoachmark is true unless the person's "dnsa" affinity reads "true", ignoring
			// case.
			me2json.add("showCoachmark", !"true"
					.equalsIgnoreCase(AffinityUtil.fetch(matrix, me).getAffinity("dnsa")));
			// A HashMap, so the order of the platforms array in the output is not fixed.
			Map<String, HasMembers> platforms = new HashMap<>();
			boolean singleEntry;
			// Single-platform mode: the environment must exist (404), be a platform (400) and have
			// a membership for the user (400), each failure aborting the transaction.
			if (!platform.isEmpty()) {
				singleEntry = true;
				ComputingEnvironment env = new ComputingEnvironment(platform);
				if (!matrix.exists(env)) {
					matrix.abort();
					return Response
							.status(Response.Status.NOT_FOUND).entity(Json.createObjectBuilder()
									.add("error", "Platform " + platform + " not found").build().toString())
							.header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
				}
				matrix.fetch(env);
				if (!env.isPlatform()) {
					matrix.abort();
					return Response.status(Response.Status.BAD_REQUEST)
							.entity(Json.createObjectBuilder()
									.add("error", "Environment " + env.getName() + " is not a platform").build().toString())
							.header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
				}
				pcs.lap("platform");
				HasMembers relation = new HasMembers(me, env);
				if (!matrix.exists(relation)) {
					matrix.abort();
					return Response
							.status(Response.Status.BAD_REQUEST).entity(Json.createObjectBuilder()
									.add("error", "User " + me.getName() + " not found of platform " + env.getName())
									.build().toString())
							.header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
				}
				matrix.fetch(relation);
				platforms.put(env.getName(), relation);
				// With wu, the linked environment is reported as tenantWU and its membership, when
				// present, is added as a second entry.
				if(wu) {	
					if(env.isPlatform()) {				
						me2json.add("tenantWU", env.getLinkedEnvironment());
					}
					HasMembers wurelation = new HasMembers(me, new ComputingEnvironment(env.getLinkedEnvironment()));
					if (matrix.exists(wurelation)) {
						matrix.fetch(wurelation);
						platforms.put(env.getLinkedEnvironment(), wurelation);
					}
				}				
				pcs.lap("relation");
			} else {
				singleEntry = false;
				// Relation attributes to fetch; the four acceptance attributes are needed only
				// when legal is requested, since only the legal block reads them.
				List<String> selectRel = new ArrayList<String>();
				selectRel.add("CEnv User Role");
				selectRel.add("CEnv User State");
				selectRel.add("User Casual");
				selectRel.add("CEnv User Visibility");
				selectRel.add("User Location");
				if (legal) {
					selectRel.add("CEnv TOS Acceptance");
					selectRel.add("CEnv DP Acceptance");
					selectRel.add("CEnv Cookies Acceptance");
					selectRel.add("CEnv Cookies Acceptance Date");
				}
				List<String> selectEnv = new ArrayList<String>();
				selectEnv.add("Environment Name");
				selectEnv.add("Environment Type");
				selectEnv.add("Environment Onlineinstance");
				selectEnv.add("Environment Public");
				selectEnv.add("Environment Geo");
				List<HasMembers> myPlatforms = PersonUtil.getHasMembersRelations(matrix, me, selectRel, selectEnv);
				// Keeps platforms, plus WU environments when wu is set; other environment types
				// are dropped.
				for (HasMembers hm : myPlatforms) {
					if (hm.getComputingEnvironment().isPlatform() || (wu && hm.getComputingEnvironment().isWU()))
						platforms.put(hm.getComputingEnvironment().getName(), hm);
				}
				// In makers mode every public platform the user is not already a member of is
				// added with an in-memory ACTIVE relation, so existing memberships win.
				if( EnvPropertyUtil.isMakers(matrix.getContext())) {
					Map <String, ComputingEnvironment> publicPlatforms = ComputingEnvironmentUtil.fetchPublicPlatforms(matrix);
					pcs.lap("public-platforms");
					for (Map.Entry<String, ComputingEnvironment> publicPlatform : publicPlatforms.entrySet()) {
						if (!platforms.containsKey(publicPlatform.getKey())) {
							ComputingEnvironment ce = publicPlatform.getValue();
							HasMembers relation = new HasMembers(ce, me);
							platforms.put(publicPlatform.getKey(), relation);
							relation.setUserState(HasMembers.State.ACTIVE);
						}
					}
				}
				pcs.lap("relations");
			}
			boolean admin = false;
			JsonArrayBuilder array = Json.createArrayBuilder();
			JsonObjectBuilder singlePlatform = Json.createObjectBuilder();
			boolean addPlatforms = false;
			for (Map.Entry<String, HasMembers> e : platforms.entrySet()) {
				HasMembers relation = e.getValue();
				ComputingEnvironment env = relation.getComputingEnvironment();
				addPlatforms = false;
				// Template role used only for its attribute names (licensed, connected,
				// onlineinstance).
				UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole();
				
				//get UR.Licensed & Connected to check if platform connection is activated
				List<String> attributes = new ArrayList<String>();
				attributes.add(userRole.getAttrLicensed());
				attributes.add(userRole.getAttrConnected());
				// The role tying the first platform license, the user and this environment decides
				// whether the platform is listed.
				UserRole userRoleCE = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(ProductUtil.firstPlatformLicense(), me.getName(), env.getName());
		
				// If the role exists the platform is listed when it is licensed or connected, so
				// only a role that is neither hides it; if no role exists the platform is listed.
				if(FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(userRoleCE)){
					FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(userRoleCE, attributes);
					// No need if false and legacy user if true without connection set
					if((userRoleCE.isLicensed()) ||
							(!userRoleCE.isLicensed() && userRoleCE.isConnected())) {
							logger.debug("UR {} addPlatforms true", userRoleCE.getName());
							addPlatforms = true;
						}
					// No user role found: the platform is kept
				}else {
					addPlatforms = true;
				}
				
				pcs.lap("ur-fetch");
				if(addPlatforms) {
					// In single-entry mode every relation writes into the shared singlePlatform
					// builder.
					JsonObjectBuilder platformJson = singleEntry ? singlePlatform : Json.createObjectBuilder();
					platformJson.add("id", env.getName());
					platformJson.add("name", env.getDisplayName());
					platformJson.add("type", env.getEnvironmentType().toString().toLowerCase());
					platformJson.add("casual", relation.getCasual());
					platformJson.add("public", ComputingEnvironmentUtil.isPublic(env));
					// PENDING gives active false, ACTIVE gives true, and any other state omits the
					// field.
					switch (relation.getUserState()) {
					case PENDING:
						platformJson.add("active", false);
						break;
					case ACTIVE:
						platformJson.add("active", true);
						break;
					default:
						break;
					}
					// The role field is omitted when the relation's role id has no known
					// UserRight.
					UserRight userRight = UserRights.getById(relation.getRole());
					if (userRight != null) {
						platformJson.add("role", userRight.toString());
					}
					// Visibility values outside the four mapped ones leave out the agreement
					// field.
					switch (relation.getVisibility()) {
					case EMPLOYEE:
						platformJson.add("agreement", "employee");
						break;
					case INTERN:
						platformJson.add("agreement", "intern");
						break;
					case CONTRACTOR:
						platformJson.add("agreement", "contractor");
						break;
					case PARTNER:
						platformJson.add("agreement", "partner");
						break;
					default:
						break;
					}

					// Relationship location in priority
					// If not use the platform geo
					
					if (null != relation.getLocation() && !relation.getLocation().isEmpty()) {
						// The part before the first underscore, upper-cased: for example "eu_west"
						// gives "EU"; the relation's location wins over the environment's geo.
						platformJson.add("location", relation.getLocation().split("_")[0].toUpperCase());
					} else if (null != env.getGeo() && !env.getGeo().isEmpty()) {
						platformJson.add("location", env.getGeo().split("_")[0].toUpperCase());
					}
					pcs.lap("b-legalInfos");
					// cookiesDate is ISO 8601 when an acceptance date exists, otherwise an empty
					// string.
					if (legal)
						platformJson.add("legal",
								Json.createObjectBuilder().add("tos", relation.isTOSAccepted())
										.add("dp", relation.isDPAccepted()).add("cookies", relation.isCookiesAccepted())
										.add("cookiesDate",
												(relation.getCookieAcceptedDate() != null)
														? DateUtil.getISO8601DateFormat()
																.format(relation.getCookieAcceptedDate())
														: ""));
					pcs.lap("legalInfos");
					if (roles) {
						PackagingServices ps = new PackagingServices();
						// Products are looked up in this map by building a Product from a license
						// trigram or role id; a missing entry skips the app.
						Map<Product, Product> prerequisites = ps.prerequisite(matrix, env);

						pcs.lap("prerequisiteCached");

						JsonArrayBuilder apps = Json.createArrayBuilder();
						// On-premise: apps come from the user's licenses; products missing from
						// the map or flagged rich client are skipped, and customerid is the online
						// instance or else the environment name.
						if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
							Set<License> rolese6w = PersonUtil.getProducts(matrix, me.getName(), env.getName());
							for (License right : rolese6w) {
								Product p = prerequisites.get(new Product(right.getTrigram()));
								if (p == null || p.isRichClient()) {
									logger.warn("Product {} not found in database", right.getTrigram());
									continue;
								}
								// isListed returns true when the product should be kept, so a
								// false result skips it.
								if (!isListed(p, custom))
									continue;
								// Builds one app entry from the license trigram, casual flag,
								// customer id and platform flag.
								apps.add(Json.createObjectBuilder().add("id", right.getTrigram())
										.add("casual", right.getCasual())
										.add("customerid",
												env.getOnlineInstance().isEmpty() ? env.getName()
														: env.getOnlineInstance())
										.add("platform", ps.isPlatform(p.getName())));
							}
						} else {
							// Cloud path: apps come from user roles, and customerid is chosen per
							// role below.
							Map<String, Set<String>> wuTenants = new HashMap<String, Set<String>>();	
							UserRoleRepository repo = FactoryRepository.getInstance().getUserRoleRepository(matrix);	
							Set<UserRole> rolesDS;	
							// With wu, roles are read from both the environment and its linked
							// one, and wuTenants maps role ids to the tenants where they are
							// licensed.
							if(wu) {
								// Get wu => tenant for apps included in wu
								CompassServices cs = new CompassServices();	
								wuTenants = cs.getLicensedWU(matrix, me);								
								rolesDS = repo.getUserRoles(Set.of(me.getName()), Set.of(env.getName(), env.getLinkedEnvironment())).stream().collect(Collectors.toSet());
								pcs.lap("getUserRoles");
							}else{
								rolesDS = repo.getSingleUserRolesSet(me.getName(), env.getName());
								pcs.lap("getSingleUserRolesSet");				
							}
							pcs.lap("getSingleUserRolesSet");
							for (UserRole ur : rolesDS) {
								Product p = prerequisites.get(new Product(ur.getRoleID()));
								if (p == null)
									continue;	
								if (!isListed(p, custom))
									continue;	
								String customerid = "";
								logger.debug("{} is licensed {} on tenant {} with onlineinstance",
										ur.getRoleID(), ur.isLicensed(), ur.getComputingEnvironment(), ur.getOnlineinstance());
								
								// Customer id by role kind: a WA role uses its own online
								// instance; a custom role uses the environment's online instance
								// or else its name; under wu in a WU environment it comes from the
								// rules below.
								if (ur.isRoleWA()) {
									// WA role: use its own online instance when set
									if (!ur.getOnlineinstance().isEmpty()) {
										customerid = ur.getOnlineinstance();
									}	
								}else if (ur.isCustomRole()) {
									customerid =  env.getOnlineInstance().isEmpty() ? env.getName() : env.getOnlineInstance();
								}else if (wu && env.getEnvironmentType().toString().toLowerCase().equals("wu")){
									if(!ur.isLicensed()) {
										if(wuTenants.containsKey(ur.getRoleID())) {							
											// all wu user having an app not licensed on wu, search on which tenant it is 
											Set<String> tenants = wuTenants.get(ur.getRoleID());
											Optional<String> tenant = tenants.stream().findFirst(); 
											if(tenant.isPresent()) {
												logger.debug("Use tenant (licensed true): {}", tenant.get());
												List<String> selectable = new ArrayList<>();
												selectable.add(userRole.getAttrOnlineinstance());
												Optional<UserRole> ur_tenant = repo.getUserRolePCS(ur.getRoleID(), me.getName(), tenant.get(), selectable).stream().findFirst();											
												if(ur_tenant.isPresent()) {
													// search the appropriate onlineinstance according to user role
													customerid = ur_tenant.get().getOnlineinstance();
													if(customerid.isEmpty()) {													
														ComputingEnvironment tenantCE = ComputingEnvironmentUtil.instanceOFSCE(matrix, tenant.get());
														customerid = tenantCE.getOnlineInstance();
													}
												}
											}			
										}									
									}else if(!ur.getOnlineinstance().isEmpty()) {
										customerid = ur.getOnlineinstance();
									}
								}
								logger.debug("customerid {}", customerid);
								// A role that matches none of the branches keeps an empty
								// customerid and is left out of the roles array.
								if(!customerid.isEmpty()) {
									apps.add(Json.createObjectBuilder()
											.add("id", ur.getRoleID())
											.add("casual", ur.getCasualhour())
											.add("customerid", customerid)
											.add("platform", ps.isPlatform(p.getName())));
								}
							}
							pcs.lap("roles-add");
						}
						platformJson.add("roles", apps);
						pcs.lap("platformEntry-add");
					}
					pcs.lap("rolesInfos");
					// In single-entry mode without wu the builder is emitted as "platform" instead
					// of being added to the array.
					if (!(singleEntry && !wu)) {
						array.add(platformJson);
					}
				}
			}

			// The output shape follows the same rule: a platforms array plus admin when listing
			// all or with wu, a single platform object otherwise.
			if (!singleEntry || wu) {
				me2json.add("platforms", array);
				me2json.add("admin", admin);
			} else {
				me2json.add("platform", singlePlatform); 
			}
			
			//Fetch removed users platforms
			pcs.lap("removedUserMngt-before");
			// Looks up platforms from which the user was removed: a map from person name to a map
			// from platform to its pseudonymise value, each emitted as {platform: {pseudonymise:
			// value}}.
			ComputingEnvironmentUtil.RemovedUser removedUser = new ComputingEnvironmentUtil.RemovedUser();
			MQLDriver driver = new MQLDriver(matrix.getContext());
			List<Person> personList = Arrays.asList(me);
			Map<String, Map<String, String>> removedPlatforms = removedUser.getTenants(driver, personList);
			pcs.lap("removedUserMngt-after");

			if (removedPlatforms.containsKey(me.getName())) {

				if (!removedPlatforms.get(me.getName()).isEmpty()) {
					JsonArrayBuilder array2 = Json.createArrayBuilder();
					for (Map.Entry<String, String> platformEntry : removedPlatforms.get(me.getName()).entrySet()) {	
						JsonObjectBuilder singlePlatformOB = Json.createObjectBuilder();	
						JsonObjectBuilder platformOB = Json.createObjectBuilder();
						platformOB.add("pseudonymise", platformEntry.getValue());
						singlePlatformOB.add(platformEntry.getKey(), platformOB);	
						array2.add(singlePlatformOB);					
					}
					me2json.add("removedPlatforms", array2);
				}
			}
			pcs.lap("removedUserMngt-loop");

			// The commit comes before the response is built, so a commit failure ends in the catch
			// branch, not a 200.
			matrix.commitWithCheck();
			pcs.lap("commit").log();
			Response.ResponseBuilder rb = Response.ok(me2json.build().toString()).header("Content-Type", "application/json");
			if (addPlatforms) {
				// Last-Modified echoes the person's modification date so the client can send it
				// back for a later 304.
				rb.header("Last-Modified", DateUtil.getRFC1123DateFormat().format(modified));
			}
			Response resp = rb.cacheControl(RestUtil.noCache()).build();
			if (host)
				LOCAL_CACHE.put("pull/self" + me.getLogin(matrix) + cacheParams, resp);
			// Each caller gets a fresh copy so the cached Response itself is never sent.
			return Response.fromResponse(resp).build();
		} catch (MQLException | ParseException e) {
			logger.error("Exception in GET /api/pull/self", e);
			// Rolls back only if a transaction is still open; the context is shut down in finally
			// on every path.
			matrix.abortIfActive();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Json.createObjectBuilder()
					.add("error", "Server error: " + e.getMessage()).build().toString())
					.header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
		} finally {
			matrix.getContext().shutdown();
		}
	}

	// True custom apps are never listed; custom roles are listed only when custom is true; every
	// other product is listed.
	private boolean isListed(Product product, boolean custom) {
		return !ProductUtil.isTrueCustomApp(product) && (custom || !ProductUtil.isCustomRole(product));
	}

	// Returns the terms, data-privacy, cookie and privacy-message settings of one platform or of
	// all platforms the user belongs to; 404 or 400 for a bad platform, 500 on Matrix or MQL
	// errors.
	@GET
	@Path("/legal")
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
	public Response getLegal(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("platform") String platform) throws MatrixException, IOException {
		PCS pcs = new PCS("get-pull-legal");
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, matrix));

		try {
			// A read-only transaction suffices because this endpoint only reads environment
			// settings.
			matrix.beginTransactionReadOnly();
			pcs.lap("transaction");
			Person me = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			// Unlike /self, there is no existence check; a fetch failure reaches the catch branch
			// as 500.
			matrix.fetch(me);

			pcs.lap("user");

			JsonObjectBuilder me2json = Json.createObjectBuilder();
			Map<String, HasMembers> platforms = new HashMap<>();
			boolean singleEntry;
			if (!platform.isEmpty()) {
				singleEntry = true;
				ComputingEnvironment env = new ComputingEnvironment(platform);
				if (!matrix.exists(env)) {
					matrix.abort();
					return Response
							.status(Response.Status.NOT_FOUND).entity(Json.createObjectBuilder()
									.add("error", "Platform " + platform + " not found").build().toString())
							.header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
				}
				matrix.fetch(env);
				if (!env.isPlatform()) {
					matrix.abort();
					return Response.status(Response.Status.BAD_REQUEST)
							.entity(Json.createObjectBuilder()
									.add("error", "Environment " + env.getName() + " is not a platform").build().toString())
							.header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
				}
				pcs.lap("platform");
				HasMembers relation = new HasMembers(me, env);
				if (!matrix.exists(relation)) {
					matrix.abort();
					return Response
							.status(Response.Status.BAD_REQUEST).entity(Json.createObjectBuilder()
									.add("error", "User " + me.getName() + " not found of platform " + env.getName())
									.build().toString())
							.header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
				}
				matrix.fetch(relation);
				platforms.put(env.getName(), relation);
				pcs.lap("relation");
			} else {
				singleEntry = false;
				// Fewer relation attributes than /self but many environment attributes, because
				// the loop reads the legal and cookie settings of the environment.
				List<String> selectRel = new ArrayList<String>();
				selectRel.add("CEnv User Role");
				selectRel.add("CEnv User State");
				selectRel.add("User Casual");
				selectRel.add("CEnv User Visibility");
				List<String> selectEnv = new ArrayList<String>();
				selectEnv.add("Environment Name");
				selectEnv.add("Environment Type");
				selectEnv.add("3DMessaging");
				selectEnv.add("Environment Cookies");
				selectEnv.add("Cookies Language");
				selectEnv.add("Cookies Message");
				selectEnv.add("Cookies Validity");
				selectEnv.add("Environment TOS");
				selectEnv.add("Environment DP");
				selectEnv.add("Footer Display");
				selectEnv.add("Legal Infos");
				selectEnv.add("Cookies Notify");
				selectEnv.add("Privacy Language");
				selectEnv.add("Privacy Message");
				List<HasMembers> myPlatforms = PersonUtil.getHasMembersRelations(matrix, me, selectRel, selectEnv);
				for (HasMembers hm : myPlatforms) {
					// Only platforms are kept; this endpoint has no wu option.
					if (hm.getComputingEnvironment().isPlatform())
						platforms.put(hm.getComputingEnvironment().getName(), hm);
				}
				pcs.lap("relations");
			}

			JsonArrayBuilder array = Json.createArrayBuilder();
			JsonObjectBuilder singlePlatform = Json.createObjectBuilder();
			for (Map.Entry<String, HasMembers> e : platforms.entrySet()) {
				HasMembers relation = e.getValue();
				ComputingEnvironment env = relation.getComputingEnvironment();
				JsonObjectBuilder platformJson = singleEntry ? singlePlatform : Json.createObjectBuilder();
				platformJson.add("id", env.getName());
				platformJson.add("tos", env.getTOS());
				platformJson.add("dp", env.getDP());
				JsonObjectBuilder cookies = Json.createObjectBuilder();
				cookies.add("enabled", env.isCookiesNotify());
				cookies.add("file", env.getCookies());
				// A validity of zero or less is reported as 12.
				cookies.add("validity", env.getCookiesValidity() > 0 ? env.getCookiesValidity() : 12);
				try {
					// The message is localised to the request locale with the environment's cookie
					// language as fallback; a JSON parse error yields an empty message instead of
					// failing the request.
					cookies.add("message", JSONServices.i18nMessage(env.getCookiesMessage(), request.getLocale(),
							new Locale(env.getCookiesLanguage())));
				} catch (JsonParsingException ex) {
					logger.error("Cannot parse cookie message", ex);
					cookies.add("message", "");
				}
				platformJson.add("cookie", cookies);
				platformJson.add("legalInfo", env.getLegalInfos());
				try {
					// Same localisation for the privacy message, with the privacy language as
					// fallback and an empty string on a parse error.
					platformJson.add("message", JSONServices.i18nMessage(env.getPrivacyMessage(), request.getLocale(),
							new Locale(env.getPrivacyLanguage())));
				} catch (JsonParsingException ex) {
					logger.error("Cannot parse legal message", ex);
					platformJson.add("message", "");
				}
				platformJson.add("footerDisplay", env.isFooterDisplay());
				// In single-entry mode the shared builder is emitted as "platform" after the loop
				// instead of being added to the array.
				if (!singleEntry) {
					array.add(platformJson);
				}
			}

			if (!singleEntry) {
				me2json.add("platforms", array);
			} else {
				me2json.add("platform", singlePlatform);
			}
			pcs.lap("loop").log();
			return Response.ok(me2json.build().toString()).cacheControl(RestUtil.noCache()).build();
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in GET /api/pull/legal", e);
			matrix.abortIfActive();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Json.createObjectBuilder()
					.add("error", "Server error: " + e.getMessage()).build().toString())
					.header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
		} finally {
			// Shuts down the context opened above, on success, early return and error alike.
			context.shutdown();
		}
	}
}
