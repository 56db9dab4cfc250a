package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosLicense;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUser;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUserEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Invitation;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.InvitationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.SessionUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.group.UsersGroupServices;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.user.UsersMngtServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.rest.appsmngttypes.Replace;
import com.lanvebex.i3dx.rest.appsmngttypes.User;
import com.lanvebex.i3dx.rest.appsmngttypes.UserLegal;
import com.lanvebex.i3dx.rest.appsmngttypes.UserList;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful web service for Users Management
 *
 *
 * REST Usage on all users or roles:
 *
 * GET → Gets the detail of a single user.
 *
 * GET → Gets all the users of a platform or a space.
 *
 * GET → Gets all users for a single role.
 *
 */

@Path(value = "/user")
public class UsersMngtResource extends RestService {

	/**
	 * logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

	// User Action, remove license or put in fail
	public static final int REMOVED = 1;
	/**
	 * The action codes are REACTIVATED 0, REMOVED 1, DELETED 2 and EXPIRED 3.
	 */
	public static final int DELETED = 2;
	public static final int EXPIRED = 3;
	public static final int REACTIVATED = 0;
	/**
	 * This get method will retrieve a set of users as json representation. The
	 * method provide pages of users in order to be displayed within an eco-system
	 * table page. Retrieve user list by using criteria (sorting, ranges and
	 * filtering) and by tenant or licensed role or detailled user
	 *
	 * @param httpRequest http request
	 * @param id user id. If set, the details of this single user are returned.
	 * @param role licenser trigram role for which to show the list of users
	 * @param platform platform on which to retrieve information
	 * @param sort by which attribute order the list (lastname, firstname, location,
	 *            country,activated)
	 * @param direction ascending (asc) or descending (desc)
	 * @param offset number of records for paging on server side
	 * @param limit number of maximum records page on server side
	 * @throws MatrixException for not logged users
	 */
	@GET
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response getUser(
			@Context HttpServletRequest httpRequest,
			@DefaultValue("") @QueryParam("id") String id,
			@DefaultValue("") @QueryParam("role") String role,
			@DefaultValue("true") @QueryParam("withLicenses") boolean withLicenses,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("Last Name") @QueryParam("sort") String sort,
			@DefaultValue("asc") @QueryParam("sort_direction") String direction,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("10") @QueryParam("limit") int limit,
			@DefaultValue("") @QueryParam("query") String query,
			@DefaultValue("") @QueryParam("os") String os,
			@DefaultValue("-1") @QueryParam("casual") int casual,
			@DefaultValue("") @QueryParam("agreement") String agreement,
			@DefaultValue("") @QueryParam("access") String access,
			@DefaultValue("") @QueryParam("status") String status,
			@DefaultValue("") @QueryParam("granted") String granted,
			@DefaultValue("") @QueryParam("location") String location,
			@DefaultValue("") @QueryParam("uid") String uid) throws MatrixException {

		// Check if the current user is part of the authentication
		try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {

			// Create the Matrix instance
			Matrix matrix = new Matrix(ctx);

			// Generate a sessionID
			String sessionId = SessionUtil.nextSessionId();
			
			// Trace the HTTP request
			logger.info(RestUtil.dump(httpRequest, matrix));

			// Retrieve the Catalog
			NLSCatalog nlsCat = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());
			
			// Create the date formatter for the locale and the time zone
			DateFormatter formatter = new DateFormatter(httpRequest.getLocale(), RestUtil.getUTCOffset(httpRequest));

			// Cloud mode decides where the location, the licensed flag and Replace ME come from.
			boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());

			// The first platform license trigram is used to compute the licensed flag, the help
			// message and the consumption.
			String licenseTrigram = ProductUtil.firstPlatformLicense();

			UserRoleRepository url = FactoryRepository.getInstance().getUserRoleRepository(matrix);

			// For a given user login
			if (!id.isEmpty()) {

				// Display the given user details

				logger.debug("userid is not empty -> get detail of a single user");

				// The single-user detail needs an explicit platform to resolve the membership and
				// the admin check.
				if (platform.isEmpty())
					return RestResponse.badRequest("platform attribute is required");

				try {

					// Instrumentation
					PCS pcs = new PCS("get-user-single");

					// Begin transaction
					matrix.beginTransactionReadOnly();

					// Log the transaction elapsed time and Reset
					pcs.lap("transaction");

					// Retrieve person from connected user
					Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

					// Retrieve the Computing Environment from platform
					ComputingEnvironment environment = new ComputingEnvironment(platform);

					// Fetch Computing Environment
					matrix.fetch(environment);

					// Log the transaction elapsed time and Reset
					pcs.lap("fetchCE");

					// Retrieve the Person using Uid or by LDAP Id and Computing Environment (Space)
					Person person = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(matrix, uid, id, environment);

					// Log the transaction elapsed time and Reset
					pcs.lap("fetchUser");

					// Check that the connected user administers the environment
					if (!PersonUtil.isAdmin(matrix, manager, environment)) {

						// Abort the transaction
						matrix.abort();

						// Display the error
						return RestResponse.forbidden();

					}

					// Log the transaction elapsed time and Reset
					pcs.lap("permissions");

					// Retrieve the platform, the main platform (calling), the company user main
					// linked environment
					Set<String> environments = new HashSet<>();
					// The requested environment is always included. A platform also adds its
					// linked environment, so that licenses and billing cover both.
					environments.add(environment.getName());

					if (environment.isPlatform() && !environment.getLinkedEnvironment().isEmpty()) {

						environments.add(environment.getLinkedEnvironment());

					}

					// Retrieve the relationship information
					HasMembers hasMembers = new HasMembers(person, environment);

					// Fetch it
					matrix.fetch(hasMembers);

					// Log the transaction elapsed time and Reset
					pcs.lap("relation");

					// Filter on casual
					if (casual >= 0) {

						// The casual attribute does not match
						if (casual != hasMembers.getCasual()) {

							// Abort the transaction
							matrix.abort();

							// Return empty 404
							return RestResponse.notFound();

						}

					}
					
					// Instantiate the detailed user object
					User user = new User();

					// Set passport 2FA
					DSPassportServicesREST dspassport = new DSPassportServicesREST(matrix,environment);
					// 2FA is only set when the passport service answers. Otherwise the field is
					// left unset.
					if(dspassport.isUp()) {
						user.setPassport2Factor(dspassport.isTwoFA(person.getEmailAddress(), DSPassportServicesREST.SearchType.email));
					}
					
					// Set Login / login
					user.setLogin(person.getLogin(matrix));

					// Set First / First Name
					user.setFirstname(person.getFirstName());

					// Set Last / Last Name
					user.setLastname(person.getLastName());

					// Set Email / E-Mail
					user.setEmail(person.getEmailAddress());

					// Set Platform Name / Name of Environment / Name
					user.setPlatform(environment.getName());

					// Set Platform Display Name / Name of Environment / Display name
					user.setPlatformName(environment.getDisplayName());

					// Set the active flag
					user.setActive(hasMembers.isActive());

					// Set Casual / Casual
					user.setCasual(hasMembers.getCasual());

					// Set Gestion Postes Installés / Manages Software Installation
					user.setContentInstallation(hasMembers.isContentInstallation());

					// Set Location / City
					user.setCity(person.getCity());

					// Retrieve country name using locale and fallback
					try {

						// Retrieve the translated country full name for the request locale
						user.setCountry(person.getTranslatedCountryFullName(httpRequest.getLocale().toString()));

					} catch (Exception exception) {

						logger.error("Failed to translate display country Name: {}", exception.getMessage(), exception);

						// Get default name
						user.setCountry(person.getCountryFullName(httpRequest.getLocale().toString()));

					}

					// Set Role / displayed the role (ADMIN, MEMBER, DENIED)
					user.setRole(HasMembersUtil.getRoleInteger(hasMembers.getRole()));

					// Set Access
					user.setAgreement(HasMembersUtil.getAgreementInteger(hasMembers.getVisibility()));

					// Log the transaction elapsed time and Reset
					pcs.lap("user");

					// Retrieve all the user products for computing environments
					Assignation assignation = UserRoleUtil.getUserProducts(matrix, person.getName(), environments);

					// Log the transaction elapsed time and Reset
					pcs.lap("assignation");

					// Prereq
					PackagingServices ds = new PackagingServices();
					Map<String, Product> prerequisite = ds.prerequisite();
					ProductServices.hydrateNLSTitles(prerequisite.values(), httpRequest.getLocale());
					LicenseUtil.hydrate(assignation.getLicenses(), prerequisite);

					// Log the transaction elapsed time and Reset
					pcs.lap("fetch-products");

					// If the current environment is a platform
					logger.debug("isCloud : {} and isPlatform : {}", isCloud, environment.isPlatform());

					// enable Replace ME for cloud-platform users
					if (isCloud && environment.isPlatform()) {

						// Instantiate Replace Me
						Replace replace = new Replace();

						// Rest options
						replace.setEnable(false);
						// Replace starts disabled. It is enabled only when the connected user
						// views themselves, is not casual, and holds no locked or cross-company
						// license.
						replace.setUser(null);
						replace.setTime(null);
						user.setReplace(replace);

						// The person connected is the person
						if (person.equals(manager)) {

							// Retrieve manager relationship
							HasMembers hasManager = new HasMembers(environment, manager);

							// Fetch the manager
							matrix.fetch(hasManager);

							// If the manager is not casual
							if (hasManager.getCasual() == 0) {

								String login = person.getLogin(matrix);

								// Check rules for Replace ME

								boolean locked = false;

								// Retrieve the DSLS licenses of the person
								DSLSInfosUser dslsUser = DSLSApi.user(matrix, environment.getName(), login);

								// Log
								logger.debug("licenses size : {}", dslsUser.map().values().size());

								// Browse all licenses
								for (DSLSLicenseUsage usage : dslsUser.map().values()) {

									// Log
									logger.debug("license : {}", usage.getTrigram());

									// Search for CrossCompany License locked by consumer
									Map.Entry<Boolean, String> consumerReleasableState = PersonServices.isReleasabled(matrix, usage.getGrant(), login, environment.getName(), usage.getTrigram(), true);

									// Not releasable -> exit and do not display the RM button
									if (!consumerReleasableState.getKey()) {

										// A single license that cannot be released is enough to
										// disable Replace ME. Its message becomes the help text.
										locked = true;

										// display message explaining that it is action by other user
										user.setHelpMessage(nlsCat.getMessage(consumerReleasableState.getValue()));

										logger.warn("User {} have locked license: REPLACE ME is disabled", manager);

										break;

									}

								}

								// Not locked
								if (!locked) {

									// Search crosscompany for people
									Set<License> userRoles = assignation.getLicenses(manager.getName(), environment.getName());

									// Log
									logger.debug("userRoles size : {}", userRoles.size());

									// Exclude XompanyLicense
									for (License license : userRoles) {

										// Log
										logger.debug("ur : {}", license.getTrigram());

										// The license is CrossCompany and this is the platform CrossCompany role that
										// is selected
										if (UserRoleServices.isCrossCompany(license.getTrigram()) && ((!license.isLicensed()) || (!license.isRestricted()))) {

											// A cross-company license that is either unlicensed or
											// unrestricted also disables Replace ME.
											locked = true;

											logger.warn("User {} have crossCompany license: REPLACE ME is disabled", manager);

											break;

										}
									}

								}

								// There are no locked or crosscompany license but licensed managers
								if (!locked) {

									logger.debug("REPLACE ME is enabled");

									// Enable the REPLACE ME button
									replace.setEnable(true);

									// Retrieve the last non consumed invitation (result might be null)
									Invitation invitation = InvitationUtil.fetchNonConsumedReplacement(matrix, manager, environment);

									// If the invitation was found the REPLACE ME request is pending
									if (invitation != null) {

										// Fill the consumer and the time, for REST support page
										replace.setUser(person.getEmailAddress());

										// Set time of the item comes as long epoch elapsed
										replace.setTime(formatter.getLong(invitation.getCreated()));

										// A non-consumed replacement invitation means a request is
										// already pending. Its consumer and creation time are
										// exposed.
										logger.debug("Consumer {} and time {}", replace.getUser(), replace.getTime());

									}

								}

							}
							// Manager is casual
							else {

								logger.warn("Manager {} is casual on platform {}: REPLACE ME is disabled", manager, environment);

							}

						}
						// The user is not the connected one
						else {

							logger.warn("Manager {} and User {} are different: REPLACE ME is disabled", manager, person);

						}

					}
					// Non Compatible Cloud
					else {

						// Log of Replace ME
						logger.debug("REPLACE ME is disabled");

						// Set null for disabled state
						user.setReplace(null);

					}

					// Log the transaction elapsed time and Reset
					pcs.lap("replace-me");

					// Set Location, the location is set using the Site Item / Location
					if (isCloud) {

						// Excepted site information
						user.setLocation(hasMembers.getLocation());

					}
					// On premises, fetch the site of the connected user
					else {

						// On premises, the location comes from the connected user's site, not from
						// the displayed person's site.
						user.setLocation(PersonUtil.fetchSiteOnPremises(matrix, matrix.getUser()));

					}

					// Legal status on platforms
					if (environment.isPlatform()) {

						// Instantiate
						UserLegal userLegal = new UserLegal();
						// total status
						userLegal.setStatus(!hasMembers.getComputingEnvironment().getTOS().isEmpty()
								&& !hasMembers.getComputingEnvironment().getDP().isEmpty());
						// TOS and DP are counted as present when their text is non-empty. The
						// overall status requires both.
						userLegal.setStatusTOS(!hasMembers.getComputingEnvironment().getTOS().isEmpty());
						userLegal.setStatusDP(!hasMembers.getComputingEnvironment().getDP().isEmpty());
						userLegal.setStatusCookies(hasMembers.getComputingEnvironment().isCookiesNotify());

						// total accepted
						userLegal.setAccepted(hasMembers.isTOSAccepted() && hasMembers.isDPAccepted());

						userLegal.setAcceptedTOS(hasMembers.isTOSAccepted());
						userLegal.setAcceptedDP(hasMembers.isDPAccepted());
						userLegal.setAcceptedCookies(hasMembers.isCookiesAccepted());

						// Set Legal Object in the user
						user.setLegal(userLegal);

					}

					// Log the transaction elapsed time and Reset
					pcs.lap("legal");

					// Support mode is on only when the affinity value is "true", ignoring case. A
					// missing affinity means off.
					String supportMode = AffinityUtil.fetch(matrix, person).getAffinity("supportMode");

					// put affinity
					user.setSupportMode(supportMode != null && supportMode.equalsIgnoreCase("true"));

					// Log the transaction elapsed time and Reset
					pcs.lap("support-mode");

					user.setCatEnv(hasMembers.getCatEnv());

					// Log the transaction elapsed time and Reset
					pcs.lap("catEnv");

					user.setCatEnvLinux(hasMembers.getCatEnvLinux());

					// Log the transaction elapsed time and Reset
					pcs.lap("catEnvLinux");

					// Licensed defaults to true. It is only overridden when the
					// first-platform-license role is found and exists.
					user.setLicensed(true);

					UserRole first = null;

					if (isCloud) {

						// If the current environment is a platform
						if (environment.isPlatform()) {

							// Retrieve the user role on the given environment the the personn
							first = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(licenseTrigram, person.getName(), environment.getName());

						}
						// If the current environment is a space
						else {

							// Browse all the linked platforms
							Set<ComputingEnvironment> linkedPlatforms = ComputingEnvironmentUtil.retrieveLinkedPlatform(matrix, environment);

							// Only a single linked platform is supported
							if (linkedPlatforms.size() == 1) {

								// Retrieve the user role on the given environment the the personn
								first = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(licenseTrigram, person.getName(), linkedPlatforms.iterator().next().getName());

							}

						}

					}

					// If the firstPlatformLicense role exists, check if the user is licensed on it
					if (first != null && FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(first)) {

						// Load the user role from MQL
						List<String> attributes = new ArrayList<String>();
						// Add Licensed
						attributes.add(first.getAttrLicensed());

						// Load it
						FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(first, attributes);

						// Check if it is licensed
						user.setLicensed(first.isLicensed());

						logger.debug("UserRole firstPlatformLicense: {} -> isLicensed: {}", first.getName(), first.isLicensed());

					}

					// Billing is read for every environment in the set, including the linked one.
					DSLSInfosUserEnvironments billing = DSLSApi.user(matrix, environments, person.getLogin(matrix));

					// Log the transaction elapsed time and Reset
					pcs.lap("dsls");

					// The transaction is committed before the billing results are processed.
					// Nothing below writes through matrix.
					matrix.commit();

					// Log the transaction elapsed time and Reset
					pcs.lap("commit");

					// 8. Set self-experience

					user.setSelfexp(false);

					// Browse the computing environment
					for (String computingEnvironment : environments) {

						// For all the licenses on the computing environment
						for (License license : billing.get(computingEnvironment).map().keySet()) {

							// A non-recyclable license marks self-experience. The inner break
							// stops at the first one per environment, but the other environments
							// are still scanned.
							logger.debug("User {} has license {} that is selfexperience {} on environment {}", person.getLogin(matrix), license.getTrigram(), !license.isRecyclable(), computingEnvironment);

							// Detect the selfexp is true
							if (!license.isRecyclable()) {

								user.setSelfexp(true);

								// break the loop
								break;

							}

						}

					}

					// Log the transaction elapsed time and Reset
					pcs.lap("selfexp");

					// 9. Set remove and deny with casual

					logger.debug("Begin set remove and deny");

					// Default the remove is false
					user.setRemove(false);

					// Default the deny is false
					user.setDeny(false);

					// If the current environment is platform
					if (environment.isPlatform()) {

						// Default consumption
						user.setConsumption(0);

						// Set when one of the licenses is locked
						boolean deny = false;

						// Deny, help message and last connection are computed from the requested
						// platform's billing only, not from the linked environment's.
						for (DSLSLicenseUsage usage : billing.get(environment.getName()).map().values()) {

							logger.debug("User {} owns license {}", person.getName(), usage.getTrigram());

							// Search if the person can be locked - compute deny flag for all licenses
							Map.Entry<Boolean, String> consumerReleasableState = PersonServices.isReleasabled(usage.getGrant(), person.getLogin(matrix), environment, usage.getTrigram());

							logger.debug("This license is locked {}", !consumerReleasableState.getKey());

							// Compute the deny value
							deny = deny || !consumerReleasableState.getKey();

							// Configure firstPlatformLicense
							if (usage.getTrigram().equals(licenseTrigram)) {

								logger.debug("and it is the First Platform License");

								user.setHelpMessage(nlsCat.getMessage(consumerReleasableState.getValue()));

								// if it is a casual user, set the consumption time
								if (hasMembers.getCasual() > 0) {

									// Casual consumption is capped at the casual allowance times
									// 60. For example, an allowance of 2 gives a cap of 120, so a
									// consumption of 150 is reported as 120.
									user.setConsumption(Math.min(usage.getCasualConsumption(), usage.getCasual() * 60));

								}

							}

							// Compute Last Connexion for platform licenses

							if (ds.isPlatform(usage.getTrigram()) == 1) {

								// Only the first platform license seen sets the last connection.
								// Later ones are ignored once the value is non-empty.
								if (user.getLastConnexion() == null || user.getLastConnexion().isEmpty()) {

									// Days since last use fall into buckets. For example, 45 days
									// falls in "> 30" and 400 days falls in "> 360".
									if (usage.getNBDaysSinceLastUsage() <= 10) {
										user.setLastConnexion(nlsCat.getMessage("license.days", new Object[] { "< 10" }));
									} else if (usage.getNBDaysSinceLastUsage() <= 20) {
										user.setLastConnexion(nlsCat.getMessage("license.days", new Object[] { "< 20" }));
									} else if (usage.getNBDaysSinceLastUsage() <= 30) {
										user.setLastConnexion(nlsCat.getMessage("license.days", new Object[] { "< 30" }));
									} else if (usage.getNBDaysSinceLastUsage() <= 60) {
										user.setLastConnexion(nlsCat.getMessage("license.days", new Object[] { "> 30" }));
									} else if (usage.getNBDaysSinceLastUsage() <= 90) {
										user.setLastConnexion(nlsCat.getMessage("license.days", new Object[] { "> 60" }));
									} else if (usage.getNBDaysSinceLastUsage() <= 180) {
										user.setLastConnexion(nlsCat.getMessage("license.days", new Object[] { "> 90" }));
									} else if (usage.getNBDaysSinceLastUsage() <= 360) {
										user.setLastConnexion(nlsCat.getMessage("license.days", new Object[] { "> 180" }));
									} else {
										user.setLastConnexion(nlsCat.getMessage("license.days", new Object[] { "> 360" }));
									}

								}

							}

						}

						// Casual users, or users whose licenses can all be released, may be both
						// denied and removed. Otherwise they may only be denied.
						if ((hasMembers.getCasual() > 0) || !deny) {

							// The user can be denied and removed (X)
							user.setDeny(true);
							user.setRemove(true);

						}
						else if (deny) {

							// The user can only be denied
							user.setDeny(true);

						}

					}

					// Log the transaction elapsed time and Reset
					pcs.lap("remove");

					// ICUB
					if (hasMembers.getCasual() > 0) {

						// Default set to true
						user.setSwitchCasual(true);

						// License and environments
						AvailabilityEnvironments availability = AvailabilityServices.availability(matrix, assignation.getEnvironments());

						// Browse the licenses
						for (Map.Entry<License, Set<String>> elicense : assignation.getLicensesEnvironments().entrySet()) {

							// Only casual licenses are concerned
							if (elicense.getKey().getCasual() == 0) {
								// Licenses that are not casual do not affect whether switching to
								// casual is possible.
								continue;
							}

							// for all computing environment of the user
							for (String ce : elicense.getValue()) {

								// Retrieve the availability
								Availability available = availability.get(ce).get(LicenseUtil.toFull(elicense.getKey()));

								// If the current license is not avaialable
								if (available == null || (available != null && !available.licensesAvailable())) {

									// The casual is not possible
									user.setSwitchCasual(false);

									// A single environment without available licenses blocks the
									// switch. The outer check below then stops the scan.
									break;

								}

							}

							// This stops the license scan as soon as the switch to casual has been
							// refused.
							if (!user.isSwitchCasual()) {

								// The casual is not possible
								user.setSwitchCasual(false);

								break;

							}

						}
					}
					// All others
					else {

						// Default set to false for non ICUB
						user.setSwitchCasual(false);
					}

					// Final instrumentation
					pcs.lap("casual").log();

					// The response is built with no-cache, so the detail reflects current billing.
					return RestResponse.success(user, httpRequest, pcs, RestUtil.noCache()).build();

				} catch (MatrixException | MQLException | DSLSException exception) {

					// Log the exception
					logger.error("Exception in GET /user", exception);

					// Abort if it was running
					matrix.abortIfActive();

					// Server error
					return RestResponse.serverError(exception.getMessage());

				}

			}
			// Case for list user
			else {

				logger.debug("userid is empty -> get several users");

				// Sort direction
				boolean ascending = !direction.equals("desc");

				// The listing opens a read-write transaction, unlike the single-user path, which
				// is read-only.
				try {

					// Instrumentation
					PCS pcs = new PCS("get-user-multiple");

					// Begin transaction
					matrix.beginTransactionReadWrite();

					// Log the transaction elapsed time and Reset
					pcs.lap("transaction");

					// Create the serialized model for users
					UserList userList = new UserList();

					// Retrieve person from connected user
					Person connectedPerson = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

					// Retrieve the Computing Environment from platform
					ComputingEnvironment environment = new ComputingEnvironment(platform);

					// Fetch person and computing environment
					matrix.fetch(connectedPerson, null);

					// Only these environment attributes are loaded, and the checks below rely on
					// them: type, linked environment and cross-company.
					List<String> attributes = new ArrayList<>();
					attributes.add("Environment Type");
					attributes.add("Linked Environment");
					attributes.add("Environment Onlineinstance");
					attributes.add("Environment Name");
					attributes.add("CrossCompany");
					attributes.add("Environment Geo");

					matrix.fetch(environment, attributes);

					// Log the transaction elapsed time and Reset
					pcs.lap("fetch");

					// Check permissions
					if (!PersonUtil.isAdmin(matrix, connectedPerson, environment)) {

						// Abort the transaction
						matrix.abort();

						// Display the error message
						return RestResponse.forbidden();

					}

					// Log the transaction elapsed time and Reset
					pcs.lap("permission");

					// Retrieve role
					boolean isRole = role.isEmpty() ? false : true;

					// Log
					logger.debug("forRole = {}", isRole);

					// License of the requested role
					License license = null;

					if (isRole) {

						// The role parameter is a license uid. Its product is fetched so that
						// rich-client and custom checks can be made later.
						license = License.fromUid(role);

						Product product = new Product(license.getTrigram());
						product.fetch(matrix);

						license.setProduct(product);

					}

					// Log the transaction elapsed time and Reset
					pcs.lap("product");

					String fromQuery = "from";
					String fromValue = environment.getName();

					List<String[]> expressionFilterList = new ArrayList<String[]>();

					// When the environment has an id, it filters by from.id rather than by name.
					if (environment.hasId()) {

						fromQuery = "from.id";

						fromValue = environment.getId();

					}

					// Only the exact string "true" enables the granted-only filter.
					boolean showOnlyGranted = granted.equals("true");

					logger.debug("(!forRole || !granted.equals(\"true\")) && (license == null || license.isRecyclable())");

					Set<String> accessList = Util.csvToSet(access);

					Set<String> admissibleRoles = new HashSet<>();

					if (!accessList.isEmpty()) {

						String accessQuery = "CEnv User Role";

						// Access codes map as 0 to member, 1 to admin and 2 to denied. Any other
						// codes in the list are ignored.
						if (accessList.contains("0")) {

							admissibleRoles.add(HasMembers.Role.MEMBRE.toString());

						}

						if (accessList.contains("1")) {

							admissibleRoles.add(HasMembers.Role.ADMIN.toString());

						}

						if (accessList.contains("2")) {

							admissibleRoles.add(HasMembers.Role.DENIED.toString());

						}

						// If the list is not empty and not all
						String accessOperator = null;

						String accessValue = null;

						// With one role the filter is an equality. With two it is a matchlist.
						// With none or all three, operator and value stay null, but the entry is
						// still added.
						if (!admissibleRoles.isEmpty() && (admissibleRoles.size() < 3)) {

							if (admissibleRoles.size() == 1) {

								accessOperator = "==";

								accessValue = admissibleRoles.iterator().next();

							} else {

								accessOperator = "matchlist";

								accessValue = Util.dump(admissibleRoles);

							}

						}

						String[] accessEntry = { accessQuery, accessOperator, accessValue };

						expressionFilterList.add(accessEntry);

					}

					// Separate context for the repository and the listing
					matrix.db.Context adminCtx = getAuthenticatedContext(httpRequest, false);

					// Create the repository
					UserRepository ur = new UserRepository(adminCtx);

					// Instantiate the services
					UsersMngtServices ums = new UsersMngtServices();

					// Filters for the listing
					Map<String, String> transmit = new HashMap<>();
					transmit.put("agreement", agreement);
					transmit.put("status", status);
					transmit.put("roles", Util.dump(admissibleRoles));
					transmit.put("casual", String.valueOf(casual));
					transmit.put("locations", location);

					// Create new PCS to record instrumentations.
					PCS pcsRecup = new PCS("pcsRecupPerson");

					// Retrieve the HasMembers and Personn
					Map<Person, HasMembers> mapMeR = ums.listHasMembersByUser(new Matrix(adminCtx), environment, sessionId, ascending, sort, ur, query, offset, limit, transmit, showOnlyGranted, fromQuery, fromValue, false);

					// Log the transaction elapsed time and Reset
					pcs.lap("add-user");

					// listHasMembersByUser may write the total back into transmit under "count".
					// When it does not, the count falls back to all users on the tenant.
					if (transmit.containsKey("count"))

						userList.setCount(Integer.parseInt(transmit.get("count")));

					else

						userList.setCount(ums.countOnTenant(environment.getName(), ur));

					// Log the transaction elapsed time and Reset
					pcs.lap("add-count");

					logger.trace("list of users after recuperation : {}", mapMeR.keySet());

					pcsRecup.lap("transformation-list-user-start");

					// ub is only used as a template for the attribute names fetched in batches.
					UserRole ub = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole();

					List<String> options = new ArrayList<String>();
					options.add(ub.getAttrLicensed());
					options.add(ub.getAttrUser());

					List<String> nameUserList = new ArrayList<String>();
					// A list for fetchUserRoleBatch

					String roleEnvironment = "";
					// Use current platform if the environment is platform
					// from roleEnvironment
					if (environment.isPlatform()) {
						// On a platform, user roles are looked up on the platform itself.
						nameUserList = mapMeR.keySet().stream().map(Person::getName).collect(Collectors.toList());
						roleEnvironment = environment.getName();

						logger.trace("value of nameUserList : {}", nameUserList);
					}
					// build mapPerson with the role defined with specific roleEnvironment (related
					// platform)
					// If the current environment is a space
					else {

						// Browse all the linked platforms
						Set<ComputingEnvironment> linkedPlatforms = ComputingEnvironmentUtil.retrieveLinkedPlatform(matrix, environment);

						// Only a single linked platform is supported
						if (linkedPlatforms.size() == 1) {

							nameUserList = mapMeR.keySet().stream().map(Person::getName).collect(Collectors.toList());
							logger.trace("value of nameUserList : {}", nameUserList);

							// For a space, roles are read from its single linked platform. With
							// zero or several linked platforms, nameUserList stays empty and no
							// roles are loaded.
							roleEnvironment = linkedPlatforms.iterator().next().getName();

						}

					}

					logger.trace("List of persons converted to string : {}", nameUserList);

					pcsRecup.lap("retrieve-UserRole-start");
					// Fetch the user roles by batches of names

					Map<String, UserRole> mapUserRolePersons = new HashMap<String, UserRole>();

					// nameUserList is split into chunks of at most 400 names, so each repository
					// lookup stays bounded. For example, 950 users give three calls of 400, 400
					// and 150 names. When nameUserList is empty, no lookup runs and
					// mapUserRolePersons stays empty.
					for (List<String> partition: partition(nameUserList, 400)) {
						
						   // putAll merges the batches. A name returned by more than one batch
						   // keeps the role from the last batch.
						   mapUserRolePersons.putAll(url.getListUsersRoles(partition, options, licenseTrigram, roleEnvironment));
						   
	                        logger.trace("value of mapUserRolePersons : {}", mapUserRolePersons);
	                   }

					pcsRecup.lap("recup-list-users-end").log();

					// Log the transaction elapsed time and Reset
					pcs.lap("mql");

					if (isRole) {

						// Number granted
						int countGranted = 0;

						ArrayList<User> selected = new ArrayList<User>();

						// Log
						logger.debug("forRole");

						if (license != null) {

							// Instrumentation for the role
							PCS pcsRole = new PCS("get-user-for-role");

							// Use the linked environment instead
							boolean renameRole = false;

							// A rich-client product on a cloud platform reads its licenses from
							// the linked environment, unless it is a custom role or custom app.
							// This applies only when a linked environment is set.
							if (license.getProduct().isRichClient() && environment.isPlatform() && !ProductUtil.isCustomRole(license.getProduct()) && !ProductUtil.isCustomApp(license.getProduct()) && isCloud) {

								// Log
								logger.debug("License {} is WU and CE {} is platform", license.getTrigram(), environment.getName());

								if (!environment.getLinkedEnvironment().isEmpty()) {

									// Log
									logger.debug("-> use {}", environment.getLinkedEnvironment());

									// Use the linked environment
									renameRole = true;

								}

							}

							// Log the transaction elapsed time and Reset
							pcsRole.lap("owners");

							// Retrieve the correct environment to be used
							String environmentName = renameRole ? environment.getLinkedEnvironment() : environment.getName();

							// When the linked environment is used, a new, unfetched
							// ComputingEnvironment is built from its name. The only use of it
							// below is the releasability check.
							ComputingEnvironment ce = renameRole ? new ComputingEnvironment(environmentName) : environment;

							// DSLS ALL
							Map<String, DSLSInfosLicense> billingsUsers;

							// For cross company roles, also fetch the first platform license
							if ((!withLicenses) && environment.isCrossCompany() && UserRoleServices.isCrossCompany(license.getTrigram()) && !license.getTrigram().equals(ProductUtil.firstPlatformLicense())) {

								// For a cross-company role listed without licenses, the first
								// platform license is also fetched, because removal then depends
								// on it. The first platform license itself is not requested twice.
								billingsUsers = DSLSApi.licenses(matrix, environmentName, new String[] { license.getTrigram(), ProductUtil.firstPlatformLicense() });

							} else {

								billingsUsers = DSLSApi.licenses(matrix, environmentName, new String[] { license.getTrigram() });

							}

							// Log the transaction elapsed time and Reset
							pcsRole.lap("dsls-license");

							Map<String, UserRole> mapRolePersons = new HashMap<>();
							// People that own the licence by companies
							Map<String, String> persons = new HashMap<>();

							// If we are on cloud => load userRole
							if (isCloud) {

								mapRolePersons = fetchUserRoleByUserIds(ub, license, environmentName, url, nameUserList);

							} else {

								persons = UserRoleUtil.getPersonsThatOwn(matrix, license, environment.getName());

							}

							// Log the transaction elapsed time and Reset
							pcsRole.lap("fetchUserRole");

							logger.debug("granted = false -> show all users");

							Map<User, Set<String>> mapUserG = new HashMap<>();
							for (Map.Entry<Person, HasMembers> me : mapMeR.entrySet()) {

								// Retrieve the Person
								Person person = me.getKey();

								// Create the user to be displayed in the table
								User user = new User();
								user.setId(person.getLogin(matrix));
								user.setLogin(person.getLogin(matrix));
								user.setUid(person.getName());
								user.setFirstname(person.getFirstName());
								user.setLastname(person.getLastName());
								user.setEmail(person.getEmailAddress());
								user.setLicensed(Boolean.TRUE);

								// Retrieve the information about the platform

								// Set the active
								HasMembers has = me.getValue();
								user.setActive(has.isActive());
								user.setCasual(has.getCasual());

								// Set Role
								user.setRole(HasMembersUtil.getRoleInteger(has.getRole()));

								// Set Access
								user.setAgreement(HasMembersUtil.getAgreementInteger(has.getVisibility()));

								// A user counts as granted when found in the cloud role map or in
								// the on-premises owner map. Only one of the two maps is filled,
								// depending on isCloud.
								if (!mapRolePersons.containsKey(person.getName()) && !persons.containsKey(person.getName())) {

									user.setGranted(false);

									// Add the user to the result for not granted
									if (!showOnlyGranted) {

										userList.getData().add(user);

										// Cross company role: the removal depends on the first platform license
										if ((!withLicenses) && environment.isCrossCompany() && UserRoleServices.isCrossCompany(license.getTrigram())) {

											// The map lookup assumes billingsUsers holds an entry
											// for the first platform license. That entry is only
											// requested when the role's trigram differs from the
											// first platform license.
											DSLSLicenseUsage usageWU = billingsUsers.get(ProductUtil.firstPlatformLicense()).get(person.getLogin(matrix));

											if (usageWU != null) {

												user.setRemove(PersonServices.isReleasabled(usageWU.getGrant(), person.getName(), environment, ProductUtil.firstPlatformLicense()).getKey());

											} else {

												// Without a first platform license usage, nothing is
												// held, so removal is allowed.
												user.setRemove(true);

											}

										}

									}

								} else {

									// Set true
									user.setGranted(true);

									// Add required information to remove
									// Default OK for customer, on prem and case of other tenant company
									user.setRemove(true);
									user.setStart("");
									user.setStartLong("");
									user.setExpire("");
									user.setExpireLong("");

									// Retrieve the DSLS license information for the trigram
									DSLSLicenseUsage usage = billingsUsers.get(license.getTrigram()).get(person.getLogin(matrix));

									if (usage != null) {

										if (usage.getGrant() != null) {

											user.setStart(formatter.getShort(usage.getGrant()));
											user.setStartLong(formatter.getLong(usage.getGrant()));

										}

										if (usage.getExpire() != null) {

											user.setExpire(formatter.getShort(usage.getExpire()));
											user.setExpireLong(formatter.getLong(usage.getExpire()));

										}

										// Creation of POJO containing if the removal is locked by non internal user
										// (first) and the associated message (second)

										Map.Entry<Boolean, String> consumerReleasableState = PersonServices.isReleasabled(usage.getGrant(), person.getLogin(matrix), ce, license.getTrigram());

										// Removal is allowed only when the license can be
										// released. Otherwise the catalog message explaining the
										// lock is shown.
										user.setRemove(consumerReleasableState.getKey());

										if (!consumerReleasableState.getKey()) {
											user.setHelpMessage(nlsCat.getMessage(consumerReleasableState.getValue()));
										}

									}

									if (isCloud) {

										// Retrieve the Role for this user
										UserRole roleUser = mapRolePersons.get(person.getName());

										// roleUser comes from mapRolePersons. On cloud this branch
										// is only reached when mapRolePersons contains the person,
										// because the persons map stays empty there.
										user.setLicensed(roleUser.isLicensed());
										user.setRestricted(roleUser.isRestricted());

										// Retrieve the groups
										if (!roleUser.getGroups().isEmpty()) {

											// Create groups
											mapUserG.put(user, Util.csvToSet(roleUser.getGroups()));

										}

									}

									// Adding the user to the selected
									selected.add(user);

									if (granted.equals("true"))

									{
										// countGranted only counts when granted is "true", since
										// only then does it replace the listing count.
										countGranted++;
									}

								}

								// Log
								logger.trace("add user : {}", user.getId());

							}

							// If there are users for which we want to retrieve the groups for
							if (isCloud && !mapUserG.isEmpty()) {

								// Group names are resolved in a single call for the union of all
								// users' group ids, instead of one call per user.
								Map<String, String> groups = UsersGroupServices.getUsersGroupNameMap(matrix, httpRequest, environment.getName(), mapUserG.values().stream().flatMap(s -> s.stream()).collect(Collectors.toSet()));

								// Each user's group ids are mapped to names through the shared
								// lookup.
								mapUserG.entrySet().stream().forEach(entry -> entry.getKey().setGroups(UsersGroupServices.getUsersGroupNameList(entry.getValue(), groups)));

							}

							// Only granted users: apply the paging to the result
							if (granted.equals("true"))

							{
								// Case granted
								userList.setCount(countGranted);

								// Apply the limit and offset to the result
								selected.subList(offset, Math.min(offset + limit, selected.size())).forEach(userList.getData()::add);

							} else {

								// When not filtering on granted, every granted user is appended
								// after the not-granted users that were already added while
								// iterating.
								selected.forEach(userList.getData()::add);

							}

							// Final instrumentation
							pcsRole.lap("process").log();

						} else {

							logger.error("Display users for license, but license is null");

							// This is reached only if the role was given but no license was built,
							// which the isRole branch above is expected to prevent.
							return RestResponse.serverError("ko");

						}

					} else {

						for (Map.Entry<Person, HasMembers> me : mapMeR.entrySet()) {

							Person person = me.getKey();

							// Log
							logger.trace("Name of person : {}", person.getName());

							// Create the user to be displayed in the table
							User user = new User();
							user.setId(person.getLogin(matrix));
							user.setUid(person.getName());
							user.setLogin(person.getLogin(matrix));
							user.setFirstname(person.getFirstName());
							user.setLastname(person.getLastName());
							user.setEmail(person.getEmailAddress());
							user.setPlatform(environment.getName());
							user.setPlatformName(environment.getDisplayName());

							// Set Location
							user.setCity(person.getCity());

							// Retrieve country name using locale and fallback
							try {

								// Retrieve the translated country full name for the request locale
								user.setCountry(person.getTranslatedCountryFullName(httpRequest.getLocale().toString()));

							} catch (Exception exception) {

								logger.error("Failed to translate display country Name: {}", exception.getMessage(), exception);

								// Get default name
								user.setCountry(person.getCountryFullName(httpRequest.getLocale().toString()));

							}

							// Retrieve the information about the platform

							// Set the active
							HasMembers has = me.getValue();
							user.setActive(has.isActive());
							user.setCasual(has.getCasual());

							// Set Role
							user.setRole(HasMembersUtil.getRoleInteger(has.getRole()));

							// Set Access
							user.setAgreement(HasMembersUtil.getAgreementInteger(has.getVisibility()));

							// Set the flag licensed always to true
							user.setLicensed(Boolean.TRUE);

							// On cloud, use the licensed flag of the first platform license role
							if (isCloud) {

								// The role map is keyed by person name. It is empty when the
								// environment is a space without exactly one linked platform, so
								// those users keep licensed = true.
								UserRole userRole = mapUserRolePersons.get(person.getName());

								// If the role exist then update the value
								if (userRole != null && FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(userRole)) {

									// Users whose first-platform-license role is absent or does
									// not exist are treated as licensed.
									user.setLicensed((userRole.isLicensed()));

								}

							}

							// Add the user to the list
							userList.getData().add(user);

						}

					}

					// Log the transaction elapsed time and Reset
					pcs.lap("users");

					// Close the transaction
					matrix.commit();

					// Log the transaction elapsed time and Reset
					pcs.lap("commit").log();

					return RestResponse.success(userList, httpRequest, pcs, RestUtil.noCache()).build();

				} catch (Exception exception) {

					// Log the exception
					logger.error("Exception in GET /user", exception);

					// Abort if it was running
					matrix.abortIfActive();

					// Server error
					return RestResponse.serverError(exception.getMessage());

				}

			}

		}

	}

}
