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
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.util.JsonServices;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackData;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackDataUser;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import java.util.Arrays;
import java.util.Iterator;
import com.lanvebex.i3dx.appsmodel.collections.UserRights;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Site;
import com.lanvebex.i3dx.appsmodel.matrix.admin.util.SiteUtil;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLEvaluateExpression;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLExpandBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.model.UserRight;
import com.lanvebex.i3dx.appsservices.CatEnvServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.config.SitesConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.CoupleIDTagCount;
import com.lanvebex.i3dx.rest.appsmngttypes.Tags;
import jakarta.json.JsonObject;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestRetryHandler;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestServiceUnavailableRetryStrategy;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.ProfileRole;
import com.lanvebex.i3dx.rest.appsmngttypes.ProfileRoleList;
import jakarta.ws.rs.PathParam;
import java.net.HttpURLConnection;
import java.util.SortedSet;
import java.util.TreeSet;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.EnvToS;
import com.lanvebex.i3dx.rest.appsmngttypes.UserToS;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseStartup;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsservices.FirstManagerServices;
import com.lanvebex.i3dx.appsservices.InvitationServices;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.mail.MailThread;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.NotificationServices;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;
import com.lanvebex.i3dx.appsservices.util.StartupLog;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.Startup;
import com.lanvebex.i3dx.rest.appsmngttypes.StartupRoles;
import com.lanvebex.i3dx.rest.appsmngttypes.StartupRolesEntry;
import jakarta.mail.internet.InternetAddress;
import jakarta.ws.rs.HeaderParam;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;
import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsservices.JSONServices;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.Cookies;
import com.lanvebex.i3dx.rest.appsmngttypes.LastObject;
import com.lanvebex.i3dx.rest.appsmngttypes.LastObjectsList;
import com.lanvebex.i3dx.rest.appsmngttypes.LegalData;
import com.lanvebex.i3dx.rest.appsmngttypes.ServiceWithEnabled;
import jakarta.json.stream.JsonParsingException;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.util.LicenseComparator;
import com.lanvebex.i3dx.appsservices.dto.ProcessList;
import com.lanvebex.i3dx.appsservices.roles.RoleServices;
import java.util.TreeMap;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsservices.dto.ApplicationDTO;
import com.lanvebex.i3dx.appsservices.dto.ProcessPrereq;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.util.ApplicationComparator;
import com.lanvebex.i3dx.appsservices.ProxyTicketServices;
import java.util.SortedMap;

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
					Map<Product, Product> prerequisite = ds.prerequisite();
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
						for (Map.Entry<License, HashSet<String>> elicense : assignation.getLicensesEnvironments().entrySet()) {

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
							Map<String, Person> persons = new HashMap<>();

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



	/*
	 * Get all userRoles and attributes need for a given list of user IDs.
	 */
	private Map<String, UserRole> fetchUserRoleByUserIds(
			UserRole userRole, 
			License license, 
			String tenantId, 				
			UserRoleRepository urr, 
			List<String> list ) throws MatrixException, MQLException{

		// Attribute names requested for every user; the repository call receives this same list
		// for each chunk.
		List lstAttr  = new ArrayList<>();
		lstAttr.add(userRole.getAttrGroups());
		lstAttr.add(userRole.getAttrLicensed());
		lstAttr.add(userRole.getAttrRestricted());
		lstAttr.add(userRole.getAttrUser());

		Map<String, UserRole> mapUserRolePersons = new HashMap<>();

		// Partition in chunks of at most 400 elements
		Collection<List<String>> chunkedUIds400 = partition(list, 400);
		for (List<String> uIds : chunkedUIds400) {

			// Each chunk is queried separately and merged, so a user id repeated across chunks
			// keeps the role from the later chunk. The 400 limit bounds how many ids go into one
			// repository call.
			mapUserRolePersons.putAll(urr.getListUsersRolesWithLicenses(uIds,
					lstAttr, license, tenantId));
			logger.trace("value of mapUserRolePersons : {}",mapUserRolePersons);
		}

		return mapUserRolePersons;
	}

	/**
	 * Groups elements by running index divided by chunk size, so with 950 ids and size 400 the
	 * keys are 0, 1 and 2, giving chunks of 400, 400 and 150. The counter is read once per element
	 * in stream order, which is why this must stay a sequential stream. Chunk order in the
	 * returned collection follows the HashMap keys, not the input. An empty list yields an empty
	 * collection.
	 */
	private static <T> Collection<List<T>> partition(List<T> list, final int chunkSizeMaxElements) {
		final AtomicInteger counter = new AtomicInteger(0);
		return list.stream().collect(
				Collectors.groupingBy(element -> counter.getAndIncrement() / chunkSizeMaxElements)
						).values();
	}

	/**
	 * Get a list of deleted user for an already available tenant and corresponding query. <br>
	 * 
	 * Web service GET (URI): /user/deleted <br>
	 */
	@GET
	@Path("/deleted")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response getDeletedUser(@Context HttpServletRequest httpServletRequest,
			@DefaultValue("") @QueryParam("platform") 	      String  platform,
			@DefaultValue("0") @QueryParam("offset") 		  int offSet,
			@DefaultValue("10") @QueryParam("limit") 		  int limit,  
			@DefaultValue("") @QueryParam("sort") 			  String  sort, 
			@DefaultValue("asc") @QueryParam("sort_direction") String  sortDirection, 
			@DefaultValue("") @QueryParam("query") String query) throws MatrixException, IOException, MQLException {

		// Both list endpoints share getUsers and differ only by the user-set mode passed in.
		return getUsers(httpServletRequest, platform, offSet, limit, sort, sortDirection, "deleted_users", query);

	}

	/**
	 * Get a list of member user for an already available tenant and corresponding query. <br>
	 * 
	 * Web service GET (URI): /user/members <br>
	 */
	@GET
	@Path("/members")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response getMembersUser(@Context HttpServletRequest httpServletRequest,
			@DefaultValue("") @QueryParam("platform") 	      String  platform,
			@DefaultValue("0") @QueryParam("offset") 		  int offSet,
			@DefaultValue("10") @QueryParam("limit") 		  int limit,  
			@DefaultValue("") @QueryParam("sort") 			  String  sort, 
			@DefaultValue("asc") @QueryParam("sort_direction") String  sortDirection, 
			@DefaultValue("") @QueryParam("query") String query) throws MatrixException, IOException, MQLException {

		return getUsers(httpServletRequest, platform, offSet, limit, sort, sortDirection, "members_users", query);

	}

	/**
	 * Generic method used to fetch user
	 * @param httpServletRequest
	 * @param platform
	 * @param offSet
	 * @param limit
	 * @param sort
	 * @param sortDirection
	 * @param userMode
	 * @param query
	 * @return user in JSON format
	 * @throws MatrixException
	 * @throws IOException
	 * @throws MQLException
	 */
	private Response getUsers(HttpServletRequest httpServletRequest, String platform,  int offSet, int limit, String sort, String sortDirection, String userMode, String query) throws MatrixException, IOException, MQLException {

		// Timer labels recorded by the lap calls below end up in the response through
		// RestResponse.success.
		PCS pcs = new PCS("/user/member|deleted");

		JsonObjectBuilder bObj = Json.createObjectBuilder();

		try(matrix.db.Context ctx = getAuthenticatedContext(httpServletRequest, false)){

			Matrix mx = new Matrix(ctx);
			pcs.lap("authenticateAsUser");
			logger.info(RestUtil.dump(httpServletRequest, mx));

			// Dates in the response are formatted with the caller's locale and UTC offset from the
			// request.
			DateFormatter dtf = new DateFormatter(
					httpServletRequest.getLocale(),
					RestUtil.getUTCOffset(httpServletRequest));

			// Test if the platform exist
			boolean check = PlatformServices.isExist(mx,platform);

			// Existence is checked before the manager check, so an unknown platform yields 400
			// rather than 403.
			if (!check) {
				return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : "+platform+" doesn't exist!");
			}
			pcs.lap("tenant_existence");

			//Checks permissions
			String user = mx.getUser();
			if (!UsersMngtServices.isManagedPlatform(mx, platform, user)) {
				return RestUtil.errorResponse(Response.Status.FORBIDDEN, "Forbidden : " + user + " isn't a manager of platform " + platform + "!");
			}
			pcs.lap("permissions");	

			// Sanitize the query
			query = StringUtil.sanitizeQuery(query);

			Map<?, ?> mapt = UsersMngtServices.getUserFromSet(mx,
					userMode, bObj, sort, sortDirection, platform, limit, offSet,
					query, dtf);
			// The service writes its result rows into bObj and reports the total match count under
			// "count"; a missing or non-integer entry fails here.
			int maxCount = (Integer) mapt.get("count");

			// A zero count is let through, so an empty result set returns an empty success rather
			// than an offset error. An offset equal to the count is also accepted.
			if(maxCount > 0 && maxCount < offSet) {
				return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : the requested offset ("+offSet+") can't be above the maximum count of user ("+maxCount+") !");
			}

			pcs.lap("end-deleted").log();	

			return RestResponse.success(bObj.build().toString(),httpServletRequest,pcs,RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		}
	}

	/**
	 * Anonymize for a managed platform a user in list <br>
	 * 
	 * Web service PUT (URI): /user/anonymized <br>
	 * 
	 * users (Json Array, mandatory) : List of IDs of the users to anonymize. <br/>
	 * platform (mandatory) : Tenant ID.
	 */
	@SuppressWarnings("deprecation")
	@PUT
	@Path("/anonymized")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response anonymized(MultivaluedMap<String, String> fromParams,
			@Context HttpServletRequest httpServletRequest) {

		PCS pcs = new PCS("[PUT] /user/anonymized");

		JsonArray arrayUserIds = null;
		String value = null;

		// Localized messages catalog
		NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt", httpServletRequest.getLocale());

		try {

			try(matrix.db.Context ctx = getAuthenticatedContext(httpServletRequest, false)){

				Matrix matrix = new Matrix(ctx);
				pcs.lap("getAuthenticatedContext");
				logger.info(RestUtil.dump(httpServletRequest, matrix));

				String userLogin = matrix.getUser();
				// Manage CSRF Token.
				if (EnvPropertyUtil.isCsrfProtectionActivated(matrix.getContext())) {
					// Runs before any parameter is read, so a request with a bad token never
					// reaches validation or anonymization. The token is taken from the
					// X-DS-CSRFTOKEN header; a failure surfaces as SecurityError and becomes a 403
					// below.
					SecurityCSRF.checkTokenCSRF(httpServletRequest, httpServletRequest.getHeader("X-DS-CSRFTOKEN") );
				}

				// Test if the list userIds exist AND if the list is empty or not
				List<String> values;
				if ( fromParams.containsKey("users")) {
					values = fromParams.get("users");
				} else {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST,"Bad request : [users] parameter is mandatory !");
				}

				// Only the first "users" value is parsed; it must be a JSON array literal, and any
				// other JSON or malformed text throws and becomes a server error.
				try (JsonReader jsonReader = Json.createReader(new StringReader(values.get(0)))) {
					arrayUserIds= jsonReader.readArray();
				}
				logger.trace("YGD1 JSON TEST users : {}", arrayUserIds);

				// An empty array such as [] is rejected before the platform is looked up.
				boolean bUserIdsListEmpty = (arrayUserIds == null) || (arrayUserIds.isEmpty());

				if (bUserIdsListEmpty) {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : there is no user to anonymise !");
				} else {
					pcs.lap("test-anonymised-list");	
				}

				// Test if the platform exist
				if (fromParams.containsKey("platform")) {
					values = fromParams.get("platform");
					// Only the first "platform" value is used when several are sent.
					value = values.get(0);
					logger.trace("YGD1 JSON TEST platform : {}",value);
				} else {				
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : [platform] parameter is mandatory !");
				}

				boolean check = PlatformServices.isExist(matrix, value);

				if (!check) {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : tenant "+value+" doesn't exist!");
				}
				pcs.lap("tenant-existence");
				// Check permissions
				if (!UsersMngtServices.isManagedPlatform(matrix, value, userLogin)) {
					return RestUtil.errorResponse(Response.Status.FORBIDDEN, "Forbidden : "+ userLogin +" isn't a manager of platform "+value+"!");
				}
				pcs.lap("permissions");

				// Get tenant NLS Name Attribute
				matrix.beginTransactionReadOnly();
				ComputingEnvironment ce = new ComputingEnvironment(value);
				matrix.fetch(ce);
				matrix.abort();


				// convert JsonArray of userIds
				JsonServices jserv = new JsonServices();
				List<String> userIds = jserv.convertToListString(arrayUserIds);

				// A false result is reported as a partial outcome with a warning, not as an error.
				boolean bIsAnonimazed = 
						UsersMngtServices.anonymize(matrix, value, userIds);

				if (bIsAnonimazed) {
					return RestResponse.success(nlsCatalog.getMessage("anonymized.success",
							new Object[]{ce.getDisplayName()}));	
				} else {
					return RestResponse.warningMessage(nlsCatalog.getMessage("anonymized.partial"));
				}

			}

		} catch (SecurityError secError) {
			// Security errors must be caught before the general Exception clause, which would
			// otherwise turn them into server errors.
			logger.error("Exception in PUT /anonymized", secError);
			return RestResponse.error(HttpURLConnection.HTTP_FORBIDDEN, secError.getMessage(), "Access forbidden");

		} catch (Exception e) {
			// Set the response to a well-formed message
			return RestResponse.serverError(e.getMessage());

		}
	}

	/**
	 * Definitively delete for a managed platform a user in list <br>
	 * 
	 * Web service DELETE (URI): /user/anonymized <br>
	 * 
	 * users (Json Array, mandatory) : List of IDs of the users to delete. <br/>
	 * platform (mandatory) : Tenant ID.
	 */
	@DELETE
	@Path("/anonymized")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response deleteAnonymized(  MultivaluedMap<String, String> fromParams, 
			@Context HttpServletRequest httpServletRequest) {

		PCS pcs = new PCS("[DELETE] /user/anonymized");

		JsonArray arrayUserIds = null;
		String tenantId = null;

		// Localized messages catalog
		NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt", httpServletRequest.getLocale());

		try {

			try(matrix.db.Context ctx = getAuthenticatedContext(httpServletRequest, false)){

				Matrix matrix = new Matrix(ctx);
				pcs.lap("getAuthenticatedContext");
				logger.info(RestUtil.dump(httpServletRequest, matrix));

				// Manage CSRF Token.
				if (EnvPropertyUtil.isCsrfProtectionActivated(matrix.getContext())) {
					SecurityCSRF.checkTokenCSRF(httpServletRequest, httpServletRequest.getHeader("X-DS-CSRFTOKEN") );
				}

				// Test if the list userIds exist AND if the list is empty or not
				List<String> values;
				if ( fromParams.containsKey("users")) {
					values = fromParams.get("users");
				} else {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST,"Bad request : [users] parameter is mandatory !");
				}

				try (JsonReader jsonReader = Json.createReader(new StringReader(values.get(0)))) {
					arrayUserIds= jsonReader.readArray();
				}

				boolean bUserIdsListEmpty = (arrayUserIds == null) || (arrayUserIds.isEmpty());

				if (bUserIdsListEmpty) {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : there is no user to anonymise !");
				} else {
					pcs.lap("test-anonymised-list");	
				}

				// Test if the platform exist
				if (fromParams.containsKey("platform")) {
					values = fromParams.get("platform");
					tenantId = values.get(0);
					logger.trace("YGD1 JSON TEST platform : {}",tenantId);
				} else {				
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : [platform] parameter is mandatory !");
				}

				boolean check = PlatformServices.isExist(matrix, tenantId);

				if (!check) {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : tenant "+tenantId+" doesn't exist!");
				}
				pcs.lap("tenant-existence");

				// Check permissions
				String userLogin = matrix.getUser();
				if (!UsersMngtServices.isManagedPlatform(matrix, tenantId, userLogin)) {
					return RestUtil.errorResponse(Response.Status.FORBIDDEN, "Forbidden : "+ userLogin +" isn't a manager of platform "+tenantId+"!");
				}
				pcs.lap("permissions");

				// convert JsonArray of userIds
				List<String> userIds = new ArrayList<>();
				// Every array element must be a JSON string; getValuesAs fails on numbers or
				// objects.
				for (JsonString jsonString : arrayUserIds.getValuesAs(JsonString.class)) {
					userIds.add(jsonString.getString());
				}

				// Do Call delete anonymized for tenant
				matrix.beginTransactionReadWrite();
				boolean bDeleteanonymized
				= UsersMngtServices.deleteAnonimized(matrix, userIds, tenantId);
				matrix.commitWithCheck();
				pcs.log();

				if (bDeleteanonymized) {
					return RestResponse.success(nlsCatalog.getMessage("anonymized.delete.success", new Object[]{tenantId}));	
				} else {
					return RestResponse.warningMessage(nlsCatalog.getMessage("anonymized.delete.partial", new Object[]{tenantId}));
				}

			}

		} catch (MatrixException | MQLException e) {
			// Set the response to a well-formed message

			return RestResponse.serverError(e.getMessage());

		} catch (SecurityError secError) {
			logger.error("Exception in DELETE /anonymized", secError);
			return RestResponse.error(HttpURLConnection.HTTP_FORBIDDEN, secError.getMessage(), "Access forbidden");
		}
	}


	/**
	 * Public route to add or update a user
	 * 
	 * @param request
	 *            current context
	 * @param platform
	 *            service to push data to
	 * @param strVisibility
	 *            visibility status set on the pushed user
	 * @param strLicences
	 *            liste of app roles to grant to user (trigram comma separated)
	 * @param userId
	 *            passport id of the user, taken from the CAS session when empty
	 * @return the REST response
	 * @throws Exception
	 *             on unexpected errors
	 */
    @POST
    @Path("/public")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response postUser(
    		@Context HttpServletRequest request,
            @DefaultValue("") @FormParam("platform") String platform,
            @DefaultValue("") @FormParam("roles") String strLicences,
            @DefaultValue("EMPLOYEE") @FormParam("visibility") String strVisibility,
            @DefaultValue("") @FormParam("user") String userId
    ) throws Exception
    {
    	PCS pcs = new PCS("public-MP");
        Matrix matrix ;
        
        try
        {
        	matrix.db.Context ctx = getAuthenticatedContext(request, false);
        	matrix = new Matrix(ctx);
        }
        catch (Exception e)
        {
        	matrix = new Matrix();
        	matrix.authenticateAsDBAdmin(); 
        }
    	try
    	{
	        logger.info(RestUtil.dump(request, matrix));
	        matrix.beginTransactionReadWrite();
 	        
	        ComputingEnvironment env = new ComputingEnvironment(platform);

	        Map<CASUtil.Attribute, String> sessionUserInfos = RestCASUtil.getUserInfos(request);
	        pcs.lap("passport");
	        String sessionUserId = PassportServices.getPassportId(matrix,sessionUserInfos);

	        if (userId.isEmpty())
	        {
		        userId = sessionUserId;
	        }
	        else if (!userId.equals(sessionUserId) && !userId.equals(sessionUserInfos.get(CASUtil.Attribute.id)))
	        {
	        	logger.error("Requested user {} does not match the CAS session user", userId);
	        	matrix.abort();
	        	pcs.lap("end-WS").log();
	        	return RestResponse.forbidden();
	        }

			if (!matrix.existsAndFetch(env))
			{
		        matrix.abort();
		        pcs.lap("end-WS").log();
				return RestResponse.forbidden();
			}
	        pcs.lap("fetch-platform");
			
			if(!ComputingEnvironmentUtil.isPublic(env))
			{
		        matrix.abort();
		        pcs.lap("end-WS").log();
				return RestResponse.forbidden();
			}
	        
	        NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt",request.getLocale());
	        
	        if(!ComputingEnvironmentUtil.isPlatformConsumed(matrix, env))	        
	        {
	        	logger.debug("Ticket for platform {} has not been consumed yet",env);
				matrix.abort();
		        pcs.lap("end-WS").log();
	        	return RestResponse.returnError(1,nlsCatalog,"public.ticket.not.consumed",new String[]{env.getName()});
	        }
	        pcs.lap("platform-consumed");
	        
	        DSPassportServicesREST dsPassportServices = new DSPassportServicesREST(matrix, env);
	        
			Map<CASUtil.Attribute, String> userDetail = dsPassportServices.getUserDetails(userId);
		
			Person person = BusinessObjectFactory.getInstance().getPerson(PassportServices.getPassportId(matrix,userDetail));
			if(!matrix.existsAndFetch(person))
			{				
				person.setUID(PassportServices.getPassportLogin(matrix,userDetail));
			}
			
			pcs.lap("user");				

			// Let's do an historical Trick with  "MPU" 
			String tmpListLicences[] = strLicences.split(",");
			ArrayList <String> listLicToAvoidToAssign = new ArrayList<>();
			Set<String> setLicenceToAssign = FactoryRepository.getInstance().getFeatureRepository(matrix).getAdminRolesConfigurationToInviteOnPublicPlatform();
			for(String str : tmpListLicences)
			{
				if(!setLicenceToAssign.contains(str))
					listLicToAvoidToAssign.add(str);
			}

			HasMembers hasMembers = new HasMembers(env, person);
			
			// License reserved this time
			boolean licenseReserved = false;

			pcs.lap("before-relation-exists");
			logger.debug("check relation Has Member"); 
			if (matrix.existsRelationship(hasMembers))
			{
				pcs.lap("relation-exists");
				matrix.fetch(hasMembers);
				pcs.lap("fetch-relation");

				logger.debug("relation Has Members for public tenant found"); 

				// the user can be in active state for a different service, maybe on a different license Category
				Set<License> userProducts = UserRoleUtil.getSingleUserProducts(matrix, person.getName(), env.getName());
				pcs.lap("get-userProducts");
				
				Set<String> setLicenceToAssignClone = new HashSet<>();
				Set<String> setLicenceExisted = new HashSet<>();
				
				
				// Remap MPU
				for(String str : listLicToAvoidToAssign)
				{
					if(!str.equals(ProductUtil.firstPlatformLicense()))
						setLicenceToAssignClone.add(str);
					else
						setLicenceToAssignClone.add("MPU");
				}
				
				for(License l : userProducts)
				{
					if(setLicenceToAssignClone.contains(l.getTrigram()))
					{
						setLicenceToAssignClone.remove(l.getTrigram());
					}
				}

				// here new licences to assign to already active users
				if(!setLicenceToAssignClone.isEmpty() || !setLicenceExisted.isEmpty())
				{
					for(String licToAssign : setLicenceToAssignClone)
					{
						License licenceToAssign = new License(licToAssign);
						Set<License> plicences = new HashSet<>();
						plicences.add(licenceToAssign);
						AvailabilityEnvironment availabilityEnv = AvailabilityServices.availabilityPerEnvironmentForLicenses(matrix, env.getName(), plicences);
						Availability avl = availabilityEnv.get(licenceToAssign);
						
						pcs.lap("Availability");
						if(avl != null)
						{
							int freeLicenses = avl.getDSLSLicense().getTotal() - avl.getDSLSLicense().getInuse();
							if(freeLicenses > 0)
							{
								logger.debug("Granting license {} to {}",licenceToAssign.getTrigram(), person.getName());
								if (hasMembers.isPending())
								{
									ProductServices.grantProduct(matrix, person, env.getName(), licenceToAssign);
							        pcs.lap("grant-Product");
								}
							}
							else
							{
								pcs.lap("end-WS").log();
				        		return RestResponse.returnError(2,nlsCatalog,"public.license.not.available",new String[]{licenceToAssign.getTrigram()});		
							}
						}
						else
						{
							pcs.lap("end-WS").log();
			        		return RestResponse.returnError(3,nlsCatalog,"public.license.not.available",new String[]{licenceToAssign.getTrigram()});		
						}
					}
					licenseReserved = true;
					matrix.commit();
				}

				if(hasMembers.isActive())
				{
					if(licenseReserved)
					{
						logger.debug("relation Public Active: update User -> synchro for update"); 
				        pcs.lap("before-UpdateSynchro");

				        Map<CASUtil.Attribute, String> userInfos = RestCASUtil.getUserInfos(request);
				        pcs.lap("passport");
				        
				        String str = userInfos.get(CASUtil.Attribute.id);
				        if (str == null || !str.equals(person.getLogin(matrix)))
				        {
				            logger.error("Unable to fetch user {} from DSPassport", person.getLogin(matrix));
				            pcs.lap("end-WS").log();
				            return RestResponse.abortSevere(matrix,nlsCatalog);
				        }	
				        
				        String firstname = userInfos.get(CASUtil.Attribute.firstname);
						String lastname = userInfos.get(CASUtil.Attribute.lastname);
				        String mail = PersonServices.getEmailFromPassportWithGoodCase(matrix, userInfos);
				        String uuid = userInfos.get(CASUtil.Attribute.uuid);
						if (firstname == null || firstname.isEmpty() || lastname == null || lastname.isEmpty() || mail == null || mail.isEmpty() || uuid == null || uuid.isEmpty())
						{
							logger.error("Data fetched from passport for user {} has missing firstname, lastname, email or uuid", person.getName());
							pcs.lap("end-WS").log();
				            return RestResponse.abortSevere(matrix,nlsCatalog);
						}
			            matrix.beginTransactionReadWrite();

					    PushData datasynchro = new PushData(platform);
						Set<License> allLicenses = new HashSet<>(); 
						
						PushDataUser pushDataUser = new PushDataUser(matrix, person, platform);
						pushDataUser.setFirstname(firstname);
						pushDataUser.setLastame(lastname);
						pushDataUser.setLogin(person.getLogin(matrix));
						pushDataUser.setEmail(mail);
						pushDataUser.setUID(uuid, userInfos);
						pushDataUser.setUserInformation(userInfos);
						// Should be active
						pushDataUser.setActive(1);
						// Should be EMPLOYEE for CASuals
						pushDataUser.setState(1);
						pushDataUser.setRole(hasMembers.isAdmin() ? 1 : 0);
						pushDataUser.setStatus(strVisibility);

						for (String licToAssign : setLicenceToAssignClone)
						{
					        allLicenses.add(new License(licToAssign));
							pushDataUser.addLicense(new License(licToAssign), env.getOnlineInstance());
						}

						PackagingServices packagingServices = new PackagingServices();
						Map<Product, Product> hydratedPrerequisPackage = packagingServices.prerequisite(matrix, env);	
						// Those are already granted, just hydrate
						LicenseUtil.hydrate(userProducts, hydratedPrerequisPackage);
						
						Set<License> customRolesLicenses = new HashSet<>();

						for(License productToGrant : userProducts)
						{
							if(productToGrant.getProduct() != null && ProductUtil.isCustomRole(productToGrant.getProduct()))
							{
								customRolesLicenses.add(productToGrant);
							}
							else
							{
								pushDataUser.addLicense(productToGrant, env.getOnlineInstance());
							}
						}
						if(!customRolesLicenses.isEmpty())
						{
							pushDataUser.addCustomRoles(customRolesLicenses);
						}
						
						datasynchro.add(pushDataUser);
						
						PushCallbackData callBackDatasynchro = new PushCallbackData(platform);
						PushCallbackDataUser pusherUser = new PushCallbackDataUser(person);														
						pusherUser.setMembership();
						pusherUser.setState(HasMembers.State.ACTIVE);
						pusherUser.setRole(hasMembers.getRole());
						pusherUser.setVisibility(HasMembers.Visibility.EMPLOYEE);
						pusherUser.addLicenses(allLicenses);
						pusherUser.setGrantLicenses();
						
						pusherUser.setCasual(0);
						
						callBackDatasynchro.add(pusherUser);

						if (!matrix.commitWithCheck())
						{
							logger.error("Unable to commit transaction before starting user push in invitation consumption");
					        pcs.lap("end-WS").log();
							return RestResponse.forbidden();
						}
				        pcs.lap("commit");

				        UserPushRequestSender pushRequest = new UserPushRequestSender(matrix, datasynchro, allLicenses, callBackDatasynchro);   
				        pcs.lap("prepare-PushRequest+data1");
				        if (!PushUtil.canPush(matrix, person.getName(), platform))
						{
							logger.warn("User {} is locked by another push request on platform {}", person.getName(), platform);
							pcs.lap("end-WS").log();
							return RestResponse.forbidden();
						}
				        pcs.lap("can push");
						logger.debug("User {} is ready for push request", person.getName());
						logger.debug("Begin PUSH");
						pushRequest.start();
						pushRequest.join();
				        pcs.lap("push");
						logger.debug("Done PUSH");
												

						UserPushRequestSender.RESULT result = pushRequest.getResult().get(person.getName());
				        pcs.lap("result-UpdateSynchro");
						if (result == UserPushRequestSender.RESULT.SUCCESS)
						{
							PersonServices.refreshCompassID(matrix, person);
							PersonServices.updateLastModified(matrix, AffinityUtil.fetch(matrix, person));
				        	PersonUtil.updateStartupLastModified(matrix,person.getName());

							pcs.lap("refresh-compass-lastmodified").log();
			        		return RestResponse.returnError(0,nlsCatalog,"public.user.created.updated",new String[]{person.getName()});
						}				
				        logger.error("Unable to push user {} to services ({})", person.getName(), result);
						pcs.lap("end-WS").log();
						return RestResponse.serverError("synchro error: " + result);
					}
					else
					{
						pcs.lap("end-WS").log();
		        		return RestResponse.returnError(0,nlsCatalog,"public.user.already.exists",new String[]{person.getName()});
					}
				}
				else
				{
					logger.debug("relation Has Members pending !");

					pcs.lap("before-passport");
					Map<CASUtil.Attribute, String> userInfos = RestCASUtil.getUserInfos(request);
			        pcs.lap("passport");

					String email = PersonServices.getEmailFromPassportWithGoodCase(matrix, userInfos);
			        String name = PassportServices.getPassportId(matrix,userInfos);
			        	
			        // will be consumed In Matrix next
			        Set<Invitation> invitationList = new HashSet<>(Arrays.asList(InvitationUtil.fetchNonConsumedForUser(matrix, person, env, false)));
	
					logger.debug("done getting invitation for email: {} -- {}", email,invitationList);
		        	        
			        // fast abort,  no object created couldn't commit anyway
					matrix.abortIfActive();
					
					Iterator<Invitation> iterInvitation = invitationList.iterator();
					while(iterInvitation.hasNext())
					{
						Invitation invitation = iterInvitation.next();
											        	        	        				
						if(!invitation.isConsumed() && invitation.getAction().equalsIgnoreCase(platform)
						&& invitation.getInvitationType().equals(Invitation.InvitationType.INVITATION))
						{		
							logger.debug("PUBLIC : Consume invitation {} for user {}", invitation.getInvitationID(), name);
							int ret = PlatformServices.consumeInvitation(matrix, invitation, name, userInfos);
							
							if(ret != 0 && ret != 1)
							{
								if(ret == 3)
								{
									logger.error("No license platform found in DSLS while consuming invitation");
									pcs.lap("end-WS").log();
									return RestResponse.returnError(8,nlsCatalog,"public.license.DSLS.not.available");							
								}
								else if(ret == 4)
								{
									logger.error("No product to synchronize while consuming invitation for {} on platform {}", name, invitation.getAction());
									pcs.lap("end-WS").log();
									return RestResponse.returnError(9,nlsCatalog,"public.product.not.assigned");							
								}
								else
								{
									logger.error("Invitation consumption failed for {}",name);						
									pcs.lap("end-WS").log();
									return RestResponse.returnError(10,nlsCatalog,"public.user.consumption.failed",new String[]{name});
								}
							}
							else if(ret == 0)
							{
								logger.debug("Invitation consumption success for {}",name);
								pcs.lap("end-WS").log();
								return RestResponse.returnError(0,nlsCatalog,"public.user.consumed.created.successfully",new String[]{name});
							}
							else
							{
								pcs.lap("end-WS").log();
								return RestResponse.returnError(0,nlsCatalog,"public.user.invitation.pending",new String[]{name});
							}
						}
					}
					pcs.lap("end-WS").log();
		        	return RestResponse.returnError(11,nlsCatalog,"public.user.invitation.not.found",new String[]{name});
				}
			}
			else
			{
				Map userInfos = RestCASUtil.getUserInfos(request);
				pcs.lap("passport");
	
				String str = (String) userInfos.get(CASUtil.Attribute.id);
				if (str == null || !str.equals(userId))
				{
					logger.error("Unable to fetch user {} from DSPassport", userId);
					pcs.lap("end-WS-passport").log();
					return RestResponse.abortSevere(matrix,nlsCatalog);
				}
				// get name
				String name = PassportServices.getPassportId(matrix,userInfos);
				String firstname = (String) userInfos.get(CASUtil.Attribute.firstname);
				String lastname = (String) userInfos.get(CASUtil.Attribute.lastname);
				String mail = PersonServices.getEmailFromPassportWithGoodCase(matrix, userInfos);
				if (firstname == null || firstname.isEmpty() || lastname == null || lastname.isEmpty() || mail == null || mail.isEmpty())
				{
					logger.error("Data fetched from passport for user {} has missing firstname, lastname or email", name);
					pcs.lap("end-WS-login").log();
					return RestResponse.abortSevere(matrix,nlsCatalog);
				}
				// person named after the MD5 hash of the lowercase email
				String nameToProcess = Util.hexMD5(mail.toLowerCase());
		
				Person person2 = BusinessObjectFactory.getInstance().getPerson(nameToProcess);

				if(!matrix.exists(person) && ! matrix.exists(person2) )
				{					
					PersonServices.create(matrix, userInfos);
					logger.debug("Person {} created",name);
			        pcs.lap("user-creation-done");
	 				matrix.fetch(person);
			        pcs.lap("user-fetch-done");
				}
				else if (matrix.exists(person2))
				{
					HasMembers hasMembers2 = new HasMembers(env, person2);
															
					if(matrix.exists(hasMembers2))
					{
						matrix.fetch(hasMembers2);
						
						if(hasMembers2.isPending())
						{
							// invitations sent to this email, consumed In Matrix next
							Set<Invitation> invitationList = InvitationUtil.fetchAllInvitationsWithManager(matrix, mail, false);
				 			
				 			// fast abort, no object created wouldn't commit anyway
							matrix.abort();

							Iterator<Invitation> iterInvitation = invitationList.iterator();
							while(iterInvitation.hasNext())
							{
								Invitation invitation = iterInvitation.next();
								if(!invitation.isConsumed() && invitation.getAction().equalsIgnoreCase(platform)
								&& invitation.getInvitationType().equals(Invitation.InvitationType.INVITATION))
								{		
									logger.debug("PUBLIC : Consume invitation {} for user {}", invitation.getInvitationID(), name);
									int ret = PlatformServices.consumeInvitation(matrix, invitation, name, userInfos);
	
									if(ret != 0 && ret != 1)
									{
										if(ret == 3)
										{
											logger.error("No license platform found in DSLS while consuming invitation");
											pcs.lap("end-WS").log();
											return RestResponse.returnError(8,nlsCatalog,"public.license.DSLS.not.available");							
										}
										else if(ret == 4)
										{
											logger.error("No product to synchronize while consuming invitation for {} on platform {}", name, invitation.getAction());
											pcs.lap("end-WS").log();
											return RestResponse.returnError(9,nlsCatalog,"public.product.not.assigned");							
										}
										else
										{
											logger.error("Invitation consumption failed for {}",name);						
											pcs.lap("end-WS").log();
											return RestResponse.returnError(10,nlsCatalog,"public.user.consumption.failed",new String[]{name});
										}
									}
									else if(ret == 0)
									{
										logger.debug("Invitation consumption success for {}",name);
										pcs.lap("end-WS").log();
										return RestResponse.returnError(0,nlsCatalog,"public.user.consumed.created.successfully",new String[]{name});
									}
									else
									{
										pcs.lap("end-WS").log();
										return RestResponse.returnError(0,nlsCatalog,"public.user.invitation.pending",new String[]{name});
									}
								}
							}
							
							matrix.beginTransactionReadWrite();
						}
					}
					// update user with new data						
					PersonUtil.updateName(matrix, env.getName(), person2, name, (String) userInfos.get(CASUtil.Attribute.uuid));
					
					person2.setFirstName(firstname);
					person2.setLastName(lastname);
					matrix.update(person2);
				}

				try
				{
			        pcs.lap("before-try-synchro");
					matrix.commitWithCheck();
	 		        pcs.lap("commit-with-check");
					
	 		        HashSet<String> licenceToAssign= new HashSet<>();
	 					
					for(String str2 : listLicToAvoidToAssign)
					{
						if(!str2.equals(ProductUtil.firstPlatformLicense()))
							licenceToAssign.add(str2);
						else
							licenceToAssign.add("MPU");
					}

					// at least one platform license is required
 		       		boolean licencePlatformFound = false;
 		       		for(String tmpLic : licenceToAssign)
					{
						if(ProductUtil.MPLicenseSetRequired().contains(tmpLic) || ProductUtil.platformLicenseSet().contains(tmpLic))
						{
							licencePlatformFound = true;
							break;
						}
					}

					pcs.lap("license-init");
							          	        	
					if (!licencePlatformFound)
					{
		    			pcs.lap("end-WS-lp-exist").log();
		    			return RestResponse.returnError(5,nlsCatalog,"public.licensePlatform.not.choosen");
					}
										
					matrix.beginTransactionReadWrite();
					
			        pcs.lap("start-transaction");
				    PushData datasynchro = new PushData(platform);
				    
					Set<License> allLicenses = new HashSet<>();
					
					PushDataUser user = new PushDataUser(matrix, person, platform);
					user.setFirstname(firstname);
					user.setLastame(lastname);
					user.setEmail(mail);
					user.setUID((String) userInfos.getOrDefault(CASUtil.Attribute.uuid, ""), userInfos);
					user.setLogin(person.getLogin(matrix));
					user.setUserInformation(userInfos);
					// Should be active
					user.setActive(1);
					// Should be EMPLOYEE for CASuals
					user.setState(1);
					user.setRole(0);
					user.setStatus(strVisibility);
					
			        pcs.lap("push-data");

					Set<License> grantedLicenses = new HashSet<>();
					for (String licToAssign : licenceToAssign)
					{
						pcs.lap("availability-"+licToAssign+"-0");
						License tmpLic = new License(licToAssign);
						
						allLicenses.add(tmpLic);
						
						if (!(licToAssign.equalsIgnoreCase("mpu") || licToAssign.equalsIgnoreCase("uau") || licToAssign.equalsIgnoreCase("prb")))
						{
							Set<License> plicences = new HashSet<>();
							plicences.add(tmpLic);
							
							// check quota
					        pcs.lap("availability-"+licToAssign+"-1");
							AvailabilityEnvironment availabilityEnv = AvailabilityServices.availabilityPerEnvironmentForLicenses(matrix, env.getName(), plicences);
					        pcs.lap("availability-"+licToAssign+"-2");
							Availability avl = availabilityEnv.get(tmpLic);
					        pcs.lap("availability-"+licToAssign+"-3");
							
							if(avl != null)
							{
								if((avl.getDSLSLicense().getTotal() - avl.getDSLSLicense().getInuse()) > 0 )
								{
									user.addLicense(tmpLic, env.getOnlineInstance());									
								}
								else
								{
						        	pcs.lap("end-WS-not-available").log();
					        		return RestResponse.returnError(6,nlsCatalog,"public.license.not.available",new String[]{licToAssign});		
								}
							}
							else
							{
								pcs.lap("end-WS-availability-null").log();
				        		return RestResponse.returnError(7,nlsCatalog,"public.license.not.available",new String[]{licToAssign});		
							}
						}
						else
						// public platform licenses
						{
							user.addLicense(tmpLic, env.getOnlineInstance());
						}
						grantedLicenses.add(tmpLic);
				        pcs.lap("availability-"+licToAssign+"-4");
					}
					datasynchro.add(user);
					
			        pcs.lap("availability");
					
					PushCallbackData callBackDatasynchro = new PushCallbackData(platform);
					PushCallbackDataUser pusherUser = new PushCallbackDataUser(person);														
					pusherUser.setMembership();
					pusherUser.setState(HasMembers.State.ACTIVE);
					pusherUser.setRole(HasMembers.Role.MEMBRE);
					pusherUser.setVisibility(HasMembers.Visibility.EMPLOYEE);
					pusherUser.addLicenses(grantedLicenses);
					pusherUser.setGrantLicenses();
					
					pusherUser.setCasual(0);
					
					callBackDatasynchro.add(pusherUser);
					
			        pcs.lap("push-data-callback");
					UserPushRequestSender pushRequest = new UserPushRequestSender(matrix, datasynchro, allLicenses, callBackDatasynchro);
			        pcs.lap("prepare-PushRequest+data2");
			        if (!PushUtil.canPush(matrix, name, platform))
					{
						logger.warn("User {} is locked by another push request on platform {}", name, platform);
						matrix.abort();
						pcs.lap("end-WS").log();
						return RestResponse.forbidden();
					}
			        pcs.lap("can push");
					logger.debug("User {} is ready for push request", name);
	
					if (!matrix.commitWithCheck())
					{
						logger.error("Unable to commit transaction before starting user push in invitation consumption");
				        pcs.lap("end-WS").log();
						return RestResponse.forbidden();
					}
			        pcs.lap("commit");
					logger.debug("Begin PUSH");
					pushRequest.start();
					pushRequest.join();
			        pcs.lap("push");
					logger.debug("Done PUSH");

					UserPushRequestSender.RESULT result = pushRequest.getResult().get(person.getName());
					logger.debug("result {}", result);
			        pcs.lap("result-synchro");
					
					pcs.lap("end-synchro").log();

					if (result == UserPushRequestSender.RESULT.SUCCESS)
					{
						Person person3 = BusinessObjectFactory.getInstance().getPerson(name);
	
						PersonServices.updateLastModified(matrix, person3);
		        		return RestResponse.returnError(0,nlsCatalog,"public.user.created.successfully",new String[]{person.getName()});						
					} 
					
					logger.error("Unable to push user {} to services ({})", name, result);
					return RestResponse.serverError("synchro error: " + result);
				}		
				catch (Exception userCreationException)
				{
					matrix.abortIfActive();
					throw userCreationException;
				}
			}
    	}
		finally
		{
			matrix.getContext().shutdown();			
		}	        
    }



	
	@GET
	@Path("/tag")
	@Produces(value = { "application/ds-json", "application/json", "application/xml" })
	public Response getTag(@Context HttpServletRequest request,
										@DefaultValue("") @QueryParam("platform") String platformName) throws MatrixException {
		PCS pcs = new PCS("get-user-tag");
		
		matrix.db.Context mcx = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(mcx);
		logger.info(RestUtil.dump(request, matrix));
		try {
			matrix.beginTransactionReadOnly();
			pcs.lap("transaction");
			Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			ComputingEnvironment platform = new ComputingEnvironment(platformName);
			if (!PersonUtil.isAdmin(matrix, manager, platform)) {
				matrix.abort();
				return RestResponse.forbidden();
			}
			MQLFactory mql = new MQLFactory();
			matrix.fetch(platform);
			pcs.lap("fetch-computing-env");

			List<Site> locations = SiteUtil.getSites(matrix);
			pcs.lap("fetch-sites");

			NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt",request.getLocale());

			MQLExpandBus admin = mql.expand()
			.businessobject(mql.businessobject(platform))
			.from()
			.relationship("Has Members")
			.whereRelationship( mql.where()
					.where("attribute[CEnv User Role].value == '" + HasMembers.Role.ADMIN.toString() + "'"));
			MQLExpandBus member = mql.expand()
								.businessobject(mql.businessobject(platform))
								.from()
								.relationship("Has Members")
								.whereRelationship( mql.where()
										.where("attribute[CEnv User Role].value == '" + HasMembers.Role.MEMBRE.toString() + "'"));
			MQLExpandBus denied = mql.expand()
								.businessobject(mql.businessobject(platform))
								.from()
								.relationship("Has Members")
								.whereRelationship( mql.where()
										.where("attribute[CEnv User Role].value == '" + HasMembers.Role.DENIED.toString() + "'"));
			MQLExpandBus active = mql.expand()
								.businessobject(mql.businessobject(platform))
								.from()
								.relationship("Has Members")
								.whereRelationship( mql.where()
										.where("attribute[CEnv User State].value == '" + HasMembers.State.ACTIVE.toString() + "'"));
			MQLExpandBus contractor = mql.expand()
			.businessobject(mql.businessobject(platform))
			.from()
			.relationship("Has Members")
			.whereRelationship(mql.where()
					.where("attribute[CEnv User Visibility].value == '" + HasMembers.Visibility.CONTRACTOR.toString() + "'"));
			List<CoupleIDTagCount> locationTags = new ArrayList<CoupleIDTagCount>();
			List<MQLExpandBus> locationExp = new ArrayList<MQLExpandBus>();
			if (null != platform.getGeo() && !platform.getGeo().isEmpty()) {
				//by default env admin add a locationTag with the platform GEO property value  
				String locationKey = SitesConfig.get(platform.getGeo().toLowerCase());
				CoupleIDTagCount l = new CoupleIDTagCount();
				l.setId("default");
				l.setTag(null != locationKey ? nlsCatalog.getMessage(locationKey) + " (default)" : platform.getGeo() + " (default)");

				MQLExpandBus location = mql.expand()
									.businessobject(mql.businessobject(platform))
									.from()
									.relationship("Has Members")
									.whereRelationship( mql.where()
											.where("(attribute[User Location].value ~~ '" + platform.getGeo() + "') or (attribute[User Location].value == '')" ));
				locationTags.add(l);
				locationExp.add(location);
			}
			//add a locationTag for each local site
			for(Site site : locations) {
				String[] siteTab = site.getName().split("_");
				String locationKey = SitesConfig.get(siteTab[0].toLowerCase());
				if (!(null != platform.getGeo() && platform.getGeo().equalsIgnoreCase(siteTab[0]))) {
					CoupleIDTagCount l = new CoupleIDTagCount();
					l.setId(site.getName());
					l.setTag(null != locationKey ? nlsCatalog.getMessage(locationKey) : site.getName());

					MQLExpandBus location = mql.expand()
										.businessobject(mql.businessobject(platform))
										.from()
										.relationship("Has Members")
										.whereRelationship( mql.where()
												.where("attribute[User Location].value ~~ '" + site.getName() + "'" ));
					locationTags.add(l);
					locationExp.add(location);
				}
			}

			MQLEvaluateExpression.MQLEvaluateExpressionSearchMoreCriteria criteria = mql.evaluate()
			.expression("count TRUE")
			.on()
			.criteria()
			.expand(admin)
			.on()
			.criteria()
			.expand(member)
			.on()
			.criteria()
			.expand(denied)
			.on()
			.criteria()
			.expand(active)
			.on()
			.criteria()
			.expand(contractor);
			
			locationExp.forEach(l  -> criteria.on().criteria().expand(l));
			MQLStatement statement = criteria.build();

			List<Integer> result = MQLCommand.<Integer>executeCount(matrix.getContext(), statement);
			pcs.lap("count");

			Iterator<Integer> it = result.iterator();
			Tags t = new Tags();
			int admins = (int) it.next();
			int members = (int) it.next();
			int denieds = (int) it.next();
			int actives = (int) it.next();
			int contractors = (int) it.next();
			locationTags.forEach(e -> e.setCount((int) it.next()));
			int total = admins + members + denieds;
			t.setTotal(total);
			t.setAdmin(admins);
			t.setMember(members);
			t.setDenied(denieds);
			t.setActive(actives);
			t.setPending(total - actives);
			t.setContractor(contractors);
			t.setEmployee(total - contractors);
			t.getLocations().addAll(locationTags);

			matrix.commit();
			pcs.lap("commit").log();
			return Response.ok(t).cacheControl(RestUtil.noCache()).build();
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in GET /user/tag", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			mcx.shutdown();
		}
	}
	
	

	
	@POST
	@Consumes("application/x-www-form-urlencoded")
	@Produces(value = { "application/ds-json", "application/json", "application/xml" })
	public Response removeAccess(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("0[user]") String user,										
			@DefaultValue("") @FormParam("0[platform]") String platform,
			@DefaultValue("") @FormParam("0[userUid]") String userUid) {
		
		logger.info("Remove access API triggered by remove access button from 3DNotification after User passport delete/anonymization");
		logger.debug("For user : {} and on platform : {}", user, platform);
		Response responseEntity = updateUserAccess(request, user, platform, "2", "", "", null, "", "", null, null, false, userUid,"");
		JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
		
		try {
			int status = responseEntity.getStatus();
			logger.debug("updateUser methode return status code : {}", status);
			if(status == HttpURLConnection.HTTP_OK) {
				JsonObjectBuilder responseResult =  Json.createObjectBuilder()
						.add("success", true);
				JsonObject jsonResult = responseResult.build();
				jsonResponse.add("result",jsonResult);
			}			
			else {
				JsonObjectBuilder responseRemoveAccess =  Json.createObjectBuilder()
						.add("success", false);
				JsonObject jsonRemoveAccess = responseRemoveAccess.build();
				jsonResponse.add("result",jsonRemoveAccess);
			}			
		}
		catch(Exception e) {
			logger.error("Exception in POST /user", e);
			JsonObjectBuilder responseRemoveAccess =  Json.createObjectBuilder()
					.add("success", false);
			JsonObject jsonRemoveAccess = responseRemoveAccess.build();
			jsonResponse.add("result",jsonRemoveAccess);
		}
		return Response.status(Response.Status.OK).entity(jsonResponse.build().toString()).header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
	}

	
	@PUT
	@Consumes("application/x-www-form-urlencoded")
	@Produces(value = { "application/ds-json", "application/json", "application/xml" })
	public Response updateUser(@Context HttpServletRequest request, 
										@DefaultValue("") @FormParam("user") String user,										
										@DefaultValue("") @FormParam("platform") String platform,
										@DefaultValue("") @FormParam("role") String role,
										@DefaultValue("") @FormParam("agreement") String agreement,
										@DefaultValue("") @FormParam("casual") String casual,
										@FormParam("location") String location,		
										@DefaultValue("") @FormParam("email") String email,
										@DefaultValue("") @FormParam("text") String text,
										@FormParam("catenv") String catenv, 
										@FormParam("contentInstallation") Boolean additionalResource,
										@DefaultValue("true") @FormParam("checkCSRF") Boolean checkCSRF,
										@DefaultValue("") @FormParam("userUid") String userUid, 
										@FormParam("catenvLinux") String catenvLinux) {
		return updateUserAccess(request, user, platform, role, agreement, casual, location, email, text, catenv,
				additionalResource, Boolean.TRUE, userUid, catenvLinux);
	}

	private Response updateUserAccess(HttpServletRequest request, String user, String platform, String role,
			String agreement, String casual, String location, String email, String text, String catenv,
			Boolean additionalResource, Boolean checkCSRF, String userUid, String catenvLinux) {
		NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		//initialize audit log
		AuditLog auditLog = new AuditLog(request, platform);
		auditLog.addInput("user", user);
		auditLog.addInput("platform", platform);
		auditLog.addInput("role", role);
		auditLog.addInput("agreement", agreement);
		auditLog.addInput("casual", casual);
		auditLog.addInput("location", null!=location?location:"null");
		auditLog.addInput("email", email);
		auditLog.addInput("text", text);
		auditLog.addInput("catenvList", null!=catenv?catenv:"null");
		auditLog.addCasInfo(RestCASUtil.getUserInfos(request));
		
		try (matrix.db.Context mcx = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(mcx);
			logger.info(RestUtil.dump(request, matrix));
			auditLog.setContext(mcx);

			if (EnvPropertyUtil.isCsrfProtectionActivated(mcx) && checkCSRF) {
				String csrfToken = request.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(request, csrfToken);
			}
			if (user.isEmpty() || platform.isEmpty()) {
				logger.error("{} /user called with invalid arguments: {user='{}', platform='{}'}", request.getMethod(), user, platform);
				return RestResponse.badRequest("arguments user and platform are required");
			}
			
			matrix.beginTransactionReadOnly();
			Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			ComputingEnvironment platformEnv = new ComputingEnvironment(platform);
			matrix.fetch(platformEnv);
			if (!platformEnv.isPlatform()) {
				matrix.abort();
				return RestResponse.badRequest("environment is not a platform");
			}
			if (!PersonUtil.isAdmin(matrix, manager, platformEnv)) {
				matrix.abort();
				return RestResponse.forbidden();
			}
			Person userDB = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(matrix, userUid, user, platformEnv);
			matrix.abort();		
			auditLog.addInput("userName", userDB.getName());

			if (!role.isEmpty() || !agreement.isEmpty()) { //with role or agreement
				UserRight rights = UserRights.getByUiId(role);
				HasMembers.Visibility visibility = null;
				if (null != rights) {
					if (rights.isAdmin() && manager.equals(userDB)) {
						//downgrade role of the current user is not allowed
						logger.error("User {} is not allowed to downgrade himself on platform {}", manager, platformEnv);
						auditLog.saveLog(AuditEventType.REMOVE_ACCESS, false);
						return RestResponse.forbidden();
					}
					if (rights.isDenied() && manager.equals(userDB)) {
						//removeAccess of the current user is not allowed
						logger.error("User {} is not allowed to remove access to himself on platform {}", manager, platformEnv);
						auditLog.saveLog(AuditEventType.REMOVE_ACCESS, false);
						return RestResponse.forbidden();
					}
				}
				if (!agreement.isEmpty()) {
					if (agreement.equals("0")) {
						visibility = HasMembers.Visibility.EMPLOYEE;
					} else if(agreement.equals("1")) {
						visibility = HasMembers.Visibility.CONTRACTOR;
					} else {
						return RestResponse.badRequest();
					}
				}
				PlatformServices.updateRole(matrix, platformEnv, userDB, rights, visibility, nlsCatalog, auditLog);
				if (null!= rights && rights.isDenied()) {
					if (PersonUtil.hasName(userDB)) {
						return RestResponse.success(nlsCatalog.getMessage("user.removeplatform.success", userDB.getFirstName()+" "+userDB.getLastName(), platformEnv.getDisplayName()));
					} else {
						return RestResponse.success(nlsCatalog.getMessage("user.removeplatform.success", userDB.getEmailAddress(), platformEnv.getDisplayName()));
					}
				}
				return RestResponse.success(nlsCatalog.getMessage("user.role.success"));
			} else if (casual.equals("0")) {
				PlatformServices.switchToFull(matrix, platformEnv, userDB);
				auditLog.addInput("actionName", "switch to full");
				auditLog.saveLog(AuditEventType.CHANGE_PRIVILEGE, true);
				return RestResponse.success(nlsCatalog.getMessage("user.switch.to.full.success"));
			} else if (null != location) {
				if (location.isEmpty()) {
					PlatformServices.updateLocation(matrix, platformEnv, userDB, location);
					auditLog.addInput("actionName", "update location");
					auditLog.addInput("location", "default");
					auditLog.saveLog(AuditEventType.CHANGE_LOCATION, true);
					return RestResponse.success(nlsCatalog.getMessage("user.location.success"));
				} 
				boolean found = false;
				List<Site> sites = SiteUtil.getSites(matrix);
				for (Site siteItr : sites) {
					if (siteItr.getName().equals(location)) {
						found = true;
						break;
					}
				}
				if (found) {
					PlatformServices.updateLocation(matrix, platformEnv, userDB, location);
					auditLog.addInput("actionName", "update location");
					auditLog.saveLog(AuditEventType.CHANGE_LOCATION, true);
					return RestResponse.success(nlsCatalog.getMessage("user.location.success"));
				}
				logger.error("Site {} not found in database", location);
				auditLog.saveLog(AuditEventType.CHANGE_LOCATION, false);
				return RestResponse.error(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 1, "invalid location");
			} else if (!StringUtil.isEmpty(email) && StringUtil.isValidEmail(email)) {
				PCS pcs = new PCS("update-user-replace-me");
				matrix.beginTransactionReadOnly();
				pcs.lap("transaction");
				matrix.fetch(manager);
				pcs.lap("fetch-manager");
				logger.debug("Start REPLACE ME");
				if(!manager.equals(userDB)) {
					logger.error("User {} is allowed to use replace me only for himself", manager);
					matrix.abortIfActive();
					return RestResponse.forbidden();
				}
				logger.debug("manager = {} and userid = {}", manager.getName(), user);
				Person surrogate = PersonServices.fetchByEmailAndByPlatform(matrix, email, platformEnv);
				pcs.lap("fetch-by-email");
				if (null != surrogate && PersonUtil.isGrantedOrPending(matrix, surrogate, platformEnv)) {
					//surrogate is already granted
					logger.error("User {} is already on the platform {}", surrogate, platformEnv);
					matrix.abortIfActive();
					return RestResponse.forbidden();
				}
				logger.debug("Surrogate user is not on the platform {}", platformEnv);
				HasMembers relation = new HasMembers(platformEnv, manager);
				matrix.fetch(relation);
				pcs.lap("fetch-relation");
				if (relation.getCasual() != 0) {
					//current user is restricted on this platform
					logger.error("User {} is casual on platform {}", manager, platformEnv);
					matrix.abortIfActive();
					return RestResponse.forbidden();
				}
				logger.debug("Manager is not casual");
				DSLSInfosUser infos = DSLSApi.user(matrix, platformEnv.getName(), manager.getLogin(matrix));
				pcs.lap("dsls");
				for (Map.Entry<License, DSLSLicenseUsage> entry : infos.map().entrySet()) {
					License license = entry.getKey();
					DSLSLicenseUsage usage = entry.getValue();
					if (!PersonServices.isReleasable(matrix, usage.getGrant(), manager.getLogin(matrix), platformEnv.getName(), license.getTrigram(), true)) {
						logger.error("User {} should not have locked license", manager);
						matrix.abortIfActive();
						auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
						return RestResponse.forbidden();
					}
				}
				FactoryRepository factoryRepository = FactoryRepository.getInstance();
				Set<UserRole> licenses = factoryRepository.getUserRoleRepository(matrix).getUserRolesOnTenant(platformEnv.getName(), manager.getName(), null);
				logger.debug("licenses size : {}",licenses.size());
				for (UserRole license : licenses) {
					logger.debug("license : {}",license.getRoleID());
					if (license.isLicensed() && license.isRestricted()) {
						continue;
					}
					logger.error("User {} have crossCompany license", manager);
					matrix.abortIfActive();
					auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
					return RestResponse.forbidden();
				}
				// get affinity
				Affinity util = AffinityUtil.fetch(matrix, manager);
				String affinityValue = util.getAffinity("company_"+platformEnv.getName());
				matrix.abort();
				pcs.lap("abort");

				boolean success = PlatformServices.replaceMe(matrix, email, surrogate, platformEnv, affinityValue, manager, request.getLocale(), text);
				if (success) {
					logger.debug("Invitation success");
					pcs.lap("done");
					auditLog.addInput("emailsSuccessful", email);
					auditLog.saveLog(AuditEventType.INVITE_USER, true);
					return RestResponse.success(nlsCatalog.getMessage("user.invitation.sent.singular"));
				} 
				logger.error("Unable to invite email {} on platform {}", email, platformEnv);
				pcs.lap("done");
				auditLog.saveLog(AuditEventType.INVITE_USER, success);
				return RestResponse.serverError();
			} else if (null != catenv) {
				catenv = catenv.trim();
				if (CatEnvServices.isCatEnvListValid(catenv)) {
					if(PlatformServices.updateCatEnv(matrix, platformEnv, userDB, catenv, false)) {
						return RestResponse.success(nlsCatalog.getMessage("user.catenv.success"));
					} else {
						return RestResponse.serverError();
					}
				} else {
					logger.debug("catEnvList {} is not a valid", catenv);
					return RestResponse.badRequest(nlsCatalog.getMessage("user.catenv.error"));
				} 
			} else if (null != catenvLinux) {
				catenvLinux = catenvLinux.trim();
				if (CatEnvServices.isCatEnvListValid(catenvLinux)) {
					if (PlatformServices.updateCatEnv(matrix, platformEnv, userDB, catenvLinux, true)) {
						return RestResponse.success(nlsCatalog.getMessage("user.catenv.success"));
					} else {
						return RestResponse.serverError();
					}
				} else {
					logger.debug("catEnvList {} is not a valid", catenvLinux);
					return RestResponse.badRequest(nlsCatalog.getMessage("user.catenv.error"));
				}
			} else if (null != additionalResource) {
				if (PlatformServices.updateAdditionalResource(matrix, platformEnv, userDB, additionalResource)) {
					return RestResponse.success(nlsCatalog.getMessage("user.additional.resource.success"));
				} else {
					return RestResponse.serverError();
				}
			} else {
				return RestResponse.badRequest("bad input");
			}
		} catch (SecurityError se) {
			logger.error("Exception in PUT /user", se);
			return RestResponse.error(Response.Status.FORBIDDEN.getStatusCode(), se.getMessage(), "Access forbidden");
		} catch (Exception e) {
			logger.error("Exception in PUT /user", e);
			return RestResponse.serverError(e.getMessage());
		}
	}



	@DELETE
	@Path("/{userid}/{platformid}")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response ungrantPlatformList0(@Context HttpServletRequest request,
										 @DefaultValue("") @PathParam("userid") String userIDDelete,
				@DefaultValue("") @PathParam("platformid") String platformDelete) throws MatrixException {
		logger.info("-----------First delete method userid ------------" + userIDDelete);
		logger.info("-----------First delete method platform------------" + platformDelete);
		// The path form has no UID list, so an empty userUid makes the delegate look users up by
		// e-mail.
		return ungrantPlatformList(request, userIDDelete,"",platformDelete);
	}

	/**
	 * REST API to ungrant a platform from the selected Persons
	 *
	 * <pre>
	 * Request: DELETE /REST/user
	 *   with parameters
	 *   - user            String    "" a list of email adresses separated by a ','
	 *   - platform        String    "" the platform name
	 *   - userUid         String    optional   "" a list of User Ids separated by a ','
	 *
	 *  Response code 400 when user or platform is missing, or the platform is not valid
	 *  Response code 403 on a CSRF security error
	 * </pre>
	 **/

	@DELETE
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response ungrantPlatformList(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("user") String userInfoParam,
			@DefaultValue("") @FormParam("userUid") String useruid,
			@DefaultValue("") @FormParam("platform") String platformParam) throws MatrixException {

		final PCS pcs = new PCS("delete-user");
		final AuditLog auditLog = new AuditLog(request, platformParam);
		auditLog.addInput("user", userInfoParam);
		auditLog.addInput("platform", platformParam);
		final NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		final matrix.db.Context context = this.getAuthenticatedContext(request, false);
		final Matrix em = new Matrix(context);
		auditLog.setContext(context);
		logger.info(RestUtil.dump(request, em));
		try {
			// The CSRF check runs before anything is read or changed. A failure raises
			// SecurityError, which maps to 403 and writes no audit entry.
			if (EnvPropertyUtil.isCsrfProtectionActivated(em.getContext())) {
				String csrfToken = request.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(request, csrfToken);
			}
			auditLog.addCasInfo(RestCASUtil.getUserInfos(request));
			
			final Person requestor = BusinessObjectFactory.getInstance().getPerson(em.getUser());
			pcs.lap("authenticateAsUser");
			// The requestor is resolved before this check, so even a bad request has an
			// authenticated user.
			if (userInfoParam.isEmpty() || platformParam.isEmpty()) {
				logger.warn("{} /user called with invalid arguments: {user='{}', platform='{}'}",request.getMethod(),userInfoParam,platformParam);
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);			
				return RestResponse.badRequest("argument platform and user are required");
			}
			// Elevation comes only after the argument check, so an empty request never runs with
			// admin rights.
			em.authenticateAsDBAdmin();
			pcs.lap("authenticateAsAdmin");
			em.beginTransactionReadOnly();
			pcs.lap("transaction");
			final ComputingEnvironment platform = new ComputingEnvironment(platformParam);
			if (!em.exists(platform)) {
				em.abort();
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
				return RestResponse.badRequest("environment does not exist");
			}
			em.fetch(platform);
			if (!platform.isPlatform()) {
				em.abort();
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
				return RestResponse.badRequest("environment is not a platform");
			}
			// The admin check runs as DB admin on behalf of the requestor, who was resolved before
			// elevation. A non-admin gets a server error rather than 403.
			if (!PersonUtil.isAdmin(em, requestor, platform)) {
				em.abort();
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
				return RestResponse.serverError(nls.getMessage("user.removeplatform.admin.error", requestor.getFirstName() + " " + requestor.getLastName(), platform.getDisplayName() ));
			}
			// The read-only validation transaction ends here, because each user below opens its
			// own read-write transaction.
			em.abort();
			Map<Person, UserPushRequestSender.RESULT> errorsByUser = new HashMap<Person, UserPushRequestSender.RESULT>();
			int nbDeny = 0;
			int nbRemove = 0;
			int nbError = 0;
			boolean ownAdmin = false;

			String[] userInfoToken = userInfoParam.split(",");

			// When userUid is non-empty it replaces the e-mail list entirely, and each token is
			// then looked up as a UID first and as a login second. The user parameter must still
			// be non-empty to pass the check above, even though its values go unused.
			if(useruid.length() > 0)
				userInfoToken = useruid.split(",");

			boolean IsWarningUser = false;
			Person user = null;
			// Each token gets its own read-write transaction, so a failure on one user aborts only
			// that user's changes; the skip paths abort before continuing so no transaction stays
			// open into the next pass.
			for (String userInfo : userInfoToken) {
				em.beginTransactionReadWrite();
				if(useruid.length() > 0) 
					user = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(em, userInfo, userInfo, platform);
				else
					user = PersonServices.fetchByEmailAndByPlatform(em, userInfo, platform);

				if (user == null) {
					logger.warn("Ungrant platform action denied: user {} does not exist ", userInfo);
					nbError++;
					em.abort();
					continue;
				}

				// A requestor cannot remove their own access. Alone in the list, this returns a
				// warning at once; in a longer list the token is skipped and ownAdmin makes the
				// final reply use the "own" message.
				if (requestor.equals(user)) {
					logger.warn("Ungrant platform action denied: user {} tries to remove himself from platform {}", requestor, platform);
					if( userInfoToken.length == 1)
					{
						em.abort();
						return RestResponse.warningMessage(nls.getMessage("user.list.removeplatform.own.alone"));
					}
					ownAdmin = true;
					em.abort();
					continue;
				}

				HasMembers hasMembers = new HasMembers(platform, user);
				if (!em.exists(hasMembers)) {
					logger.warn("Ungrant platform action denied: user {} does not have relations with {}", user, platform);
					nbError++;
					em.abort();
					continue;
				}
				em.fetch(hasMembers);
				pcs.lap("fetch");

				if (!PushUtil.canPush(em, user.getName(), platform.getName())) {
					logger.warn("User {} is locked by another push request on platform {}", user, platform);
					nbError++;
					em.abort();
					continue;
				}

				logger.debug("User {} is ready for push request", user);
				logger.debug("Ungrant {} from platform {} synchronize MyApps before services", user, platform);

				// The ungrant call fills this set. It has to be created per user, because each
				// user's ungrant yields its own push targets.
				Set services = new HashSet<>(); // Filled by ungrantPlatform, then used as the push targets.
				int result = PlatformServices.ungrantPlatform(em, user, requestor.getName(), platform, services, true);
				logger.debug("User {} ungranted from platform {}", userInfo, platform);

				// The count rule for the ungrant result: 2 counts as a deny, and every other value
				// counts as a removal. A 4 also marks the run as having a warning user, so the
				// final reply is a warning even when everything succeeded.
				if (result == 2) {
					nbDeny++;
				} else {
					nbRemove++;
					if (result == 4) {
						IsWarningUser = true;
					}
				}
				pcs.lap("update");


				Affinity userAffinity = AffinityUtil.fetch(em, user);
	
				PersonServices.refreshCompassID(em, userAffinity);
				PersonServices.updateLastModified(em, userAffinity);
				PersonUtil.updateStartupLastModified(em, userInfo);
				pcs.lap("updateStartupLastModified");

				// A failed commit counts as an error and skips the audit entry, the e-mail and the
				// push for this user, so services are told only about committed ungrants.
				if (em.isTransactionActive() && !em.commitWithCheck()) {
					nbError++;
					continue;
				}
				
				pcs.lap("commit");
				
				// The audit log is shared across the loop, so each success adds one more
				// userUngranted input and saves again. Later entries also carry the names recorded
				// earlier.
				auditLog.addInput("userUngranted", user.getName());
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, true);

				PlatformServices.sendUngrantPlatform(em, InvitationUtil.getLocaleFromConsumedInvitation(em, user, platform), user, platform);
				pcs.lap("send");
				logger.debug("Ungrant platform email sent");

				// Data to be push in N services.
				PushData pushData = new PushData(platform.getName());

				// new data of the person updated
				PushDataUser userData = new PushDataUser(em, user, platform.getName(), hasMembers.isPending());
				userData.setLoginAndUIDAndEmailAndFirstNameAndLastName(user);
				userData.setActive(0);  // Inactive.
				// A result of 4 is pushed to services as state 3; every other result is passed
				// through unchanged.
				userData.setState(result == 4 ? 3 : result);
				pushData.add(userData);

				// The sender gets a cloned context, so the push runs in its own transaction apart
				// from this request's. It retries 3 times, 3000 ms apart.
				UserPushRequestSender thread = new UserPushRequestSender(
						new Matrix(em.cloneContext()),											// context new transaction
						pushData, 																// data to be push
						services,																// services to be push in
						null,
						new UserPushRequestRetryHandler(),
						new UserPushRequestServiceUnavailableRetryStrategy(),
						3,																		// max retries
						3000,																	// how many ms between retries
						true,
						false,
						false
				);
				// Joining at once makes the push synchronous. Each user's result is known before
				// the next token, at the cost of up to the retry delays per user.
				thread.start();
				thread.join();
				pcs.lap("synchro");
				// A missing entry for the user is ignored. Only a non-SUCCESS result is recorded,
				// and errorsByUser is only logged, so it never changes the reply.
				UserPushRequestSender.RESULT r = thread.getResult().get(user.getName());
				if (r != null) {
					if (r == UserPushRequestSender.RESULT.SUCCESS) {
						logger.debug("User has been pushed successfully to services");
					} else {
						logger.error("Unable to push user {} to services ({})", user, r);
						errorsByUser.put(user, r);
					}
				}

			}

			logger.debug("userError size = {}, nbRemove = {}, nbDeny = {}, nbError = {}, ownAdmin = {}", errorsByUser.size(), nbRemove, nbDeny, nbError, ownAdmin);

			// Any deny, any lookup, membership, lock or commit error, or a self-removal attempt
			// selects the partial-result warning. The reply reports how many users were removed
			// and denied.
			if (nbDeny == 0 && nbError == 0 && !ownAdmin) {
				// For a single token, user holds the only person processed. A null user in a
				// single-token call already counted an error, so it cannot reach this branch.
				if(userInfoToken.length == 1 && user != null )
				{					
					if(IsWarningUser)
					{
						if(PersonUtil.hasName(user))
							return RestResponse.warningMessage(nls.getMessage("user.removeplatform.wu.warning", user.getFirstName() + " " + user.getLastName(), platform.getDisplayName() ));
						else
							return RestResponse.warningMessage(nls.getMessage("user.removeplatform.wu.warning", user.getEmailAddress(), platform.getDisplayName() ));
					}
					else
					{
						if(PersonUtil.hasName(user))
							return RestResponse.success(nls.getMessage("user.removeplatform.success", user.getFirstName() + " " + user.getLastName(), platform.getDisplayName() ));
						else
							return RestResponse.success(nls.getMessage("user.removeplatform.success", user.getEmailAddress(), platform.getDisplayName() ));
					}
				}
				else{
					if(IsWarningUser){
						logger.debug(nls.getMessage("user.list.removeplatform.wu.warning", platform.getDisplayName()));
						return RestResponse.warningMessage(nls.getMessage("user.list.removeplatform.wu.warning",platform.getDisplayName()));
					}
					else
					{
						logger.debug(nls.getMessage("user.list.removeplatform.success",platform.getDisplayName()));
						return RestResponse.success(nls.getMessage("user.list.removeplatform.success", platform.getDisplayName()));
					}				
				}
				
			} else {				
				logger.debug(nls.getMessage("user.list.removeplatform.warning", nbRemove,nbDeny,platform.getDisplayName()));
				if (!ownAdmin) {
					return RestResponse.warningMessage(nls.getMessage("user.list.removeplatform.warning", nbRemove,nbDeny,platform.getDisplayName()));
				} else {
					return RestResponse.warningMessage(nls.getMessage("user.list.removeplatform.own", nbRemove,nbDeny,platform.getDisplayName()));
				}
			}	

			
		} catch (SecurityError e) {
			logger.error("Exception in DELETE /user", e);
			return RestResponse.error(HttpURLConnection.HTTP_FORBIDDEN,e.getMessage(),"Access forbidden");
		} catch (Exception e) {
			logger.error("Exception in DELETE /user", e);
			em.abortIfActive();
			auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
			return RestResponse.serverError(e.getMessage());
		} finally {
			// The context is shut down on every path, including the early returns inside the try.
			em.getContext().shutdown();
		}
	}

	/**
	 * REST API to get all process values (roles) of the current user
	 *
	 * <pre>
	 * Request: GET /REST/user/process
	 *
	 * Response: the structure ProfileRoleList, or a server error with the error message
	 * </pre>
	 **/

	@GET
	@Path("/process")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getProcesses(@Context HttpServletRequest request
			, @DefaultValue("") @QueryParam("platform") String platform
			) throws MatrixException {


		final PCS pcs = new PCS("get-user-process");
		final NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		final matrix.db.Context context = this.getAuthenticatedContext(request, false);
		final Matrix em = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, em));
		try {
			em.beginTransactionReadOnly();
			pcs.lap("transaction");
			final Person me = BusinessObjectFactory.getInstance().getPerson(em.getUser());
			final Affinity affinity = AffinityUtil.fetch(em, me);
			final Set<String> activeroles = Util.csvToSet(affinity.getAffinity("active_roles"));
			pcs.lap("active-roles");

			Map<String, ComputingEnvironment> platformNameMap = new HashMap<String, ComputingEnvironment>();
			// On premises the granted-environment map stays empty, so applications are fetched
			// with no platform filter.
			if (!EnvPropertyUtil.isOnPremisse(em.getContext())) {
				platformNameMap = ComputingEnvironmentUtil.fetchGrantedEnvironments(em, me);
			}
			pcs.lap("environments");

			final UserApplications userApps = PersonServices.getApplications(em, me.getName(), platformNameMap.keySet());
			pcs.lap("user-applications");

			// The TreeSet orders roles by locale-aware product title. Products that compare equal
			// collapse into one entry.
			final SortedSet<Product> productList = new TreeSet<Product>(new ProductComparator(request.getLocale(), true));
			final Map<Product, Product> pMap = new PackagingServices().prerequisite();
			ProductServices.hydrateNLSTitles(pMap.values(), request.getLocale());
			pcs.lap("fetch");
			// Any title missing from the packaging prerequisites fails the whole request, rather
			// than just leaving that product out.
			for (final String title : userApps.getProducts()) {
				final Product p = pMap.get(new Product(title));
				if (p == null) {
					logger.error("Unable to find product {}", title);
					em.abortIfActive();
					return RestResponse.serverError(nls);
				}
				productList.add(p);
			}
			pcs.lap("loop");
			final AppsServices servicesAccess = new AppsServices(request, em);
			final Set<String> sectionAppRegular = new HashSet<String>();
			sectionAppRegular.add("App Section");
			Map<String, Application> appMap = ApplicationUtil.toMap(AppsServices.getFilteredApplicationsWithSelect(em, servicesAccess.isOnPremises(), false, servicesAccess.getIfweURL(), "", sectionAppRegular));
			pcs.lap("applications");

			final ProfileRoleList processList = new ProfileRoleList();
			for (final Product p : productList) {
				// IFW gets no role of its own; its applications are folded into CSV below.
				if (p.getName().equals("IFW"))
					continue;
				Set<String> allApps = new HashSet<String>();
				for (final String s : userApps.getApplicationsByProduct(p.getName())){
					Application app = appMap.get(s);
					// Applications that are unknown to the filtered map, or whose section is
					// "lma", never make a product visible.
					if (app != null && !app.getSection().equalsIgnoreCase("lma"))
						allApps.add(s);
				}
				if (p.getName().equals("CSV")) { // Merge IFW with CSV
					for (final String s : userApps.getApplicationsByProduct("IFW")){
						Application app = appMap.get(s);					
						if (app != null && !app.getSection().equalsIgnoreCase("lma"))
							allApps.add(s);
					}
				}
				if (allApps.isEmpty())
					logger.debug("Product {} does not grant any apps (menu me)", p);
				// Option products, and products with no visible applications, get no role. Active
				// is true only when the product name is listed in the user's active_roles
				// preference.
				if (!ProductUtil.isOption(p) && !allApps.isEmpty() ) {
					final ProfileRole role = new ProfileRole();
					processList.getRole().add(role);
					role.setId(p.getName());
					role.setTitle(p.getTitle());
					role.setTooltip(p.getTooltip());
					if (activeroles.contains(p.getName()))
						role.setActive(true);
					else
						role.setActive(false);
				}
			}

			// Commit closes the read-only transaction; nothing was written.
			em.commit();
			pcs.lap("commit").log();
			return Response.ok(processList).cacheControl(RestUtil.noCache()).build();

		} catch (Exception e) {
			logger.error("Exception in GET /user/process", e);
			em.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * REST API to get a user "compass" preference
	 * <pre>
	 *
	 * Request: GET /REST/user/preference
	 *     with parameters
	 *   - name        String    Compass preference name
	 *   
	 * Response: the value of the preference as plain text, or a server error with the error message
	 * </pre>
	 * @param request
	 * @param name The key of compass preference
	 * @throws MatrixException 
	 **/
	@GET
	@Path("/preference")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getPreference(@Context HttpServletRequest request
			, @DefaultValue("") @QueryParam("name") String name) throws MatrixException {

		final PCS pcs = new PCS("get-user-preference");
		// The name is checked before authentication, so an empty name costs no context.
		if (name.isEmpty()) {
			return RestResponse.badRequest("argument name is required");
		}
		// Try-with-resources closes the context even when an error escapes as an exception other
		// than MatrixException or MQLException.
		try (final matrix.db.Context context = this.getAuthenticatedContext(request, false)) {
			final Matrix em = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, em));
			try {
				em.beginTransactionReadOnly();
				pcs.lap("transaction");
				final Person me = BusinessObjectFactory.getInstance().getPerson(em.getUser());
				final String preference = AffinityUtil.fetch(em, me).getAffinity(name);
				pcs.lap("fetch");
				em.commit();
				pcs.lap("commit").log();
				return Response.ok(preference).cacheControl(RestUtil.noCache()).build();
			} catch (MatrixException | MQLException e) {
				logger.error("Exception in GET /user/preference", e);
				em.abortIfActive();
				return RestResponse.serverError(e.getMessage());
			}
		}
	}

	/**
	 * REST API to update a Compass preference value
	 * <pre>
	 *
	 * Request: PUT /REST/user/preference
	 *   with parameters
	 *   - name       String    optional    ""  preference name
	 *   - value      String    optional    ""
	 *   - platform   String    optional    ""  platform to store under the app preference
	 *   		Used only together with app
	 *   - app        String    optional    ""  application to update in Compass preference
	 *   		Used only together with platform
	 *   - install    String    optional    ""  preferred install to update in Compass preference
	 *   
	 * Response: success, a bad request when the value is too long, or a server error with the error message
	 * </pre>
	 * @param request
	 **/

	@PUT
	@Path("/preference")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response setPreference(@Context HttpServletRequest request
			, @DefaultValue("") @FormParam("name") String name
			, @DefaultValue("") @FormParam("value") String value
			, @DefaultValue("") @FormParam("platform") String platform
			, @DefaultValue("") @FormParam("app") String app
			, @DefaultValue("") @FormParam("install") String install
			) throws MatrixException {

		final PCS pcs = new PCS("put-user-preference");
		final NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		final matrix.db.Context context = this.getAuthenticatedContext(request, false);
		final Matrix em = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, em));
		try {
			// Values over 1024 characters are refused unless the name is listed as a Compass-call
			// preference. Nothing is written in that case.
			if(value.length() > 1024 && ! CompassConfig.isCallCompassPreferences(name)) {
				logger.error("Length of value : {}" , value.length());
				return RestResponse.badRequest("Bad input, the value is too long");
			}
			
			em.beginTransactionReadWrite();
			pcs.lap("transaction");
			final Person me = BusinessObjectFactory.getInstance().getPerson(em.getUser());
			final Affinity ap = AffinityUtil.fetch(em, me);
			pcs.lap("fetch");

			// The three updates are independent, and any combination may run in one call. App and
			// platform take effect only together, storing the platform under the app name.
			if (!install.isEmpty()) {
				ap.setAffinity("preferred_Install", install);
				PersonServices.refreshCompassID(em, ap, false);
			}
			if (!platform.isEmpty() && !app.isEmpty()) {
				ap.setAffinity(app, platform);
				PersonServices.refreshCompassID(em, ap, false);
			}
			if (!name.isEmpty()) {
				ap.setAffinity(name, value);
				// The Compass ID is refreshed after every change here except a plain name/value
				// pair. For a plain name, only active_roles triggers the refresh.
				if (name.equals("active_roles"))
					PersonServices.refreshCompassID(em, ap, false);
			}
			// The affinity is written only when something changed, so an empty call commits
			// without an update.
			if (ap.hasUpdatedAttributes()) {
				AffinityUtil.update(em, ap);
				pcs.lap("update");
			}
			// Changing "dnsa" also bumps the startup last-modified mark for the current user.
			if ("dnsa".equals(name)) {
				PersonUtil.updateStartupLastModified(em, em.getUser());
			}
			em.commit();
			pcs.lap("commit").log();
			return RestResponse.success(nls.getMessage("success"));

		} catch (MatrixException | MQLException e) {
			logger.error("Exception in PUT /user/preference", e);
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}

   
    @GET
    @Path ("/getPreferences")
    @Produces ({"application/ds-json", "application/json", "text/plain"})
      /**
       * Read a preference/setting for the current user.
       */
      public Response getUserPreferences(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("name") String name) throws MatrixException
      {
        PCS pcs = new PCS ("get-user-preference");
        if (name.isEmpty())
          return RestResponse.badRequest("argument name is required");
        
        boolean threed = false;

        matrix.db.Context context = getAuthenticatedContext(request, threed);
        Matrix session = new Matrix(context);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, session));
        try
        {
          session.beginTransactionReadOnly();
          pcs.lap ("transaction");
          
          // User
          Person user = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          
          // Affinity
          Affinity affinity = AffinityUtil.fetch (session, user);
          String value = affinity.getAffinity(name);
          pcs.lap("fetch");
          session.commit();
          pcs.lap("commit").log();
          return Response.ok(value).cacheControl(RestUtil.noCache()).build();
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in GET /user/getPreferences", ex);
          session.abortIfActive();
          return RestResponse.serverError(ex.getMessage());
        }
        finally
        {
          context.shutdown();
        }
      }
    
    @GET
    @Path ("/setPreferences")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      /**
       * Set a preference/setting for the current user.
       * <p>The name+value is stored as an affinity attribute.
       */
      public Response setUserPreferences(@Context HttpServletRequest request, 
    		  @DefaultValue("") @QueryParam ("name")  String name,
    	      @DefaultValue("") @QueryParam ("value") String value,
    	      @DefaultValue("") @QueryParam ("preferredPlatform") String preferredPlatform,
    	      @DefaultValue("") @QueryParam ("preferredInstall") String preferredInstall,
    	      @DefaultValue("") @QueryParam ("preferredCatEnv") String preferredCatEnv,
    	      @DefaultValue("") @QueryParam ("appid") String appid) throws MatrixException
      {
        PCS pcs = new PCS ("get-user-setpreference");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        boolean threed = false;
        matrix.db.Context context = getAuthenticatedContext(request, threed);
        Matrix session = new Matrix(context);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, session));
        try
        {
			if (value.length() > 1024 && !CompassConfig.isCallCompassPreferences(name)) {
				logger.error("Length of value : {}", (value.length()));
				return RestResponse.badRequest("Bad input, the value is too long");
			}
			session.beginTransactionReadWrite();
			pcs.lap("transaction");
			// User
			Person user = BusinessObjectFactory.getInstance().getPerson(session.getUser());


			// Affinity
			Affinity affinity = AffinityUtil.fetch(session, user);
			pcs.lap("fetch");

			logger.debug("Before decoding value : {}", value);
			value = URLDecoder.decode(value, "UTF-8");
			logger.debug("After decoding value : {}", value);
			
			if(!preferredInstall.isEmpty()){
				affinity.setAffinity("preferred_Install", preferredInstall);
				PersonServices.refreshCompassID(session, affinity, false);
			}

			if (!preferredPlatform.isEmpty() && !appid.isEmpty() && (preferredCatEnv.isEmpty())) {
				affinity.setAffinity(appid, preferredPlatform);
				PersonServices.refreshCompassID(session, affinity, false);
			}

			if (!preferredPlatform.isEmpty() && !appid.isEmpty() && (!preferredCatEnv.isEmpty())) {


				String catEnvPreferences = affinity.getAffinity("catEnvPreferences");

				if (null == catEnvPreferences || catEnvPreferences.trim().isEmpty()) {
					JsonObjectBuilder applicationcontext = Json.createObjectBuilder();
					JsonObjectBuilder spcontext = Json.createObjectBuilder();
					spcontext.add(preferredPlatform.trim(), preferredCatEnv.trim());
					applicationcontext.add(appid.trim(), spcontext.build());
					catEnvPreferences = applicationcontext.build().toString();
					affinity.setAffinity("catEnvPreferences", catEnvPreferences);
					logger.debug("Set new catEnv Preference to : {} ",
							affinity.getAffinity("catEnvPreferences"));
					PersonServices.refreshCompassID(session, affinity, false);
				} else {
					JsonObject obj = Json.createReader(new StringReader(catEnvPreferences))
							.readObject();
					logger.debug("Updation existing catEnv Preference from : {}",
							obj.toString());
					JsonObjectBuilder applicationcontexts = Json.createObjectBuilder();
					obj.entrySet().forEach((entry) -> {
						applicationcontexts.add(entry.getKey(), entry.getValue());
					});

					JsonObjectBuilder spcontext = Json.createObjectBuilder();
					spcontext.add(preferredPlatform.trim(), preferredCatEnv.trim());
					applicationcontexts.add(appid.trim(), spcontext.build());
					affinity.setAffinity("catEnvPreferences", applicationcontexts.build().toString());
					logger.debug("Updation existing catEnv Preference to : {}",
							affinity.getAffinity("catEnvPreferences"));
					PersonServices.refreshCompassID(session, affinity, false);
				}
			}
			
			
			if (!name.isEmpty())
			  {
				affinity.setAffinity(name, value);
				if(name.equals("active_roles"))
				{
					PersonServices.refreshCompassID(session, affinity, false);
				}
			  }	
			if (affinity.hasUpdatedAttributes())
            {
              AffinityUtil.update(session, affinity);
              pcs.lap ("update");
            }
            if ("dnsa".equals(name))
            {
                PersonUtil.updateStartupLastModified(session, session.getUser());
            }
            session.commit();
            pcs.lap("commit").log();
            return RestResponse.success(nls.getMessage("success"));
          }
        catch (MatrixException | UnsupportedEncodingException | MQLException ex)
        {
          logger.error("Exception in GET /user/setPreferences", ex);
          return RestResponse.serverError(ex.getMessage());
        }
        finally
        {
          context.shutdown();
        }
      }
    
    @GET
    @Path ("/getlegal")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      public Response getLegal(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("platform") String platform) throws MatrixException, IOException
      {
        PCS pcs = new PCS ("get-user-getlegal");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        // The platform name is placed inside a quoted MQL literal
        if (platform != null && platform.indexOf('\'') >= 0)
          return RestResponse.badRequest("invalid argument platform");
        matrix.db.Context context = getAuthenticatedContext(request, false);
        Matrix session = new Matrix(context);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, session));
        try
        {
          session.beginTransactionReadOnly();
          pcs.lap ("transaction");
          // Person
          Person person = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          MQLFactory factory = new MQLFactory();
          // Query
          MQLWhere where;
          if (platform==null || platform.isEmpty())
          {
            where = factory.where().where(MatrixUtil.attribute("Environment Type") + " == \'" + ComputingEnvironment.Type.Platform + "\'");
          }
          else
          {
            where = factory.where().
              where(MatrixUtil.attribute("Environment Type") + " == \'" + ComputingEnvironment.Type.Platform + "\'").
              andWhere("name == \'" + platform + "\'");
          }
          MQLStatement query = factory.expand().businessobject (factory.businessobject (person)). // the person
            to().relationship ("Has Members").whereBusinessobject (where). // all relationships that point to a platform
            selectRelationship (factory.select().
              add ("id"). // relationship ID
              addAllAttributes (new HasMembers().getAttributes().keySet()). // the relationship schema
              addFrom ("id"). // connected business object ID
              addAllAttributesFrom (new ComputingEnvironment("").getAttributes().keySet())). // the platform schema
            build();
          // Execute
          try (Reader reader = MQLCommand.executeStreamed (session.getContext(), query))
          {
            MQLParserRelationship parser = new MQLParserRelationship();
            parser.parse(reader);
            List<IRelationship> results = parser.getResult();
            pcs.lap ("query");
            session.commit();
            pcs.lap ("commit");
            // Process
            UserToS userToS = new UserToS();
            userToS.setCode(0);
            userToS.setMessage(nls.getMessage ("success"));
            userToS.setUser (person.getName());
            int count = 0;
            List<EnvToS> environments = userToS.getTos();
            for (IRelationship result : results)
            {
              HasMembers hasMembers = new HasMembers (result);
              EnvToS environment = new EnvToS();
              environment.setId (hasMembers.getComputingEnvironment().getName());
              environment.setTos (hasMembers.getComputingEnvironment().getTOS());
              environment.setDp (hasMembers.getComputingEnvironment().getDP());
              environment.setCookies(hasMembers.getComputingEnvironment().isCookiesNotify());
              environment.setAccepted (hasMembers.isTOSAccepted() && hasMembers.isDPAccepted());
              environment.setAcceptedTOS (hasMembers.isTOSAccepted());
              environment.setAcceptedDP (hasMembers.isDPAccepted());
              environment.setAcceptedCookies(hasMembers.isCookiesAccepted());
              environment.setManager(hasMembers.isAdmin());
              environment.setDisplayName(hasMembers.getComputingEnvironment().getDisplayName());
              environments.add (environment);
              count++;
            }
            userToS.setCount(count);
            pcs.lap("process").log();
            return Response.ok(userToS).cacheControl(RestUtil.noCache()).build();
          }
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in GET /user/getlegal", ex);
          session.abortIfActive();
          return RestResponse.serverError(ex.getMessage());
        }
        finally
        {
          context.shutdown();
        }
      }

    @POST
    @Path ("/setlegal")
    @Consumes ("application/x-www-form-urlencoded")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      public Response setLegal(@Context HttpServletRequest request, @DefaultValue ("") @FormParam ("envids") String envids)
      {
        PCS pcs = new PCS ("post-user-setlegal");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        if (envids.isEmpty())
          return RestResponse.badRequest("argument envids is required");
        try (matrix.db.Context context = getAuthenticatedContext(request, false))
        {
          Matrix session = new Matrix (context);
          pcs.lap("authenticate");
          logger.info(RestUtil.dump(request, session));
          session.beginTransactionReadWrite();
          pcs.lap ("transaction");
          // User
          Person person = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          session.fetch (person);
          pcs.lap("user");
          // Anything to do?
          List<String> envs = Util.csvToList (envids);
          for (String env : envs)
          {
            HasMembers hasMembers = new HasMembers (new ComputingEnvironment (env), person);
            session.fetch (hasMembers);
            boolean doUpdate = false;
            if (!hasMembers.getComputingEnvironment().getTOS().isEmpty())
            {
              hasMembers.setTOSAccepted(true);
              doUpdate = true;
            }
            if (!hasMembers.getComputingEnvironment().getDP().isEmpty())
            {
              hasMembers.setDPAccepted(true);
              doUpdate = true;
            }
            if (doUpdate)
            {
              session.update (hasMembers);
            }
          }
          pcs.lap ("environments");

          PersonServices.updateLastModified(session, person);
          PersonUtil.updateStartupLastModified(session, person.getName());

          session.commit();
          pcs.lap ("commit").log();
          // Report back a success
          return RestResponse.success(nls.getMessage ("success"));
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in POST /user/setlegal", ex);
          return RestResponse.serverError (ex.getMessage());
        }
      }

    @POST
    @Path ("/setlegal/cookie")
    @Consumes ("application/x-www-form-urlencoded")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      public Response cookies(@Context HttpServletRequest request, @DefaultValue ("") @FormParam ("envids") String envids)
      {
        PCS pcs = new PCS ("post-user-setlegal-cookie");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        if (envids.isEmpty())
          return RestResponse.badRequest("argument envids is required");
        try (matrix.db.Context context = getAuthenticatedContext(request, false))
        {
          Matrix session = new Matrix (context);
          pcs.lap("authenticate");
          logger.info(RestUtil.dump(request, session));
          session.beginTransactionReadWrite();
          pcs.lap ("transaction");
          // User
          Person person = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          session.fetch (person);
          pcs.lap("user");
          // Anything to do?
          List<String> envs = Util.csvToList (envids);
          for (String env : envs)
          {
            HasMembers hasMembers = new HasMembers (new ComputingEnvironment (env), person);
            session.fetch (hasMembers);
            if (hasMembers.getComputingEnvironment().isCookiesNotify())
            {
              hasMembers.setCookiesAccepted(true);
              hasMembers.setCookieAcceptedDate(new Date());
            }
            PersonServices.updateLastModified(session, person);
            session.update (hasMembers);
          }
          pcs.lap ("environments");

          PersonUtil.updateStartupLastModified(session, person.getName());

          session.commit();
          pcs.lap ("commit").log();
          // Report back a success
          return RestResponse.success(nls.getMessage ("success"));
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in POST /user/cookies", ex);
          return RestResponse.serverError (ex.getMessage());
        }
      }
    
    @GET
    @Path ("/setFavorite")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      /**
       * Store a user's favorite apps as an affinity attribute.
       */
      public Response setFavoriteApps2(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("value") String apps) throws MatrixException
      {
        PCS pcs = new PCS ("get-user-setfavorite");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        matrix.db.Context context = getAuthenticatedContext(request, false);
        Matrix session = new Matrix(context);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, session));
        try
        {
          session.beginTransactionReadWrite();
          pcs.lap ("transaction");
          // User
          Person user = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          session.fetch(user);
          pcs.lap("user");
          // Affinity
          Affinity affinity = AffinityUtil.fetch (session, user);
          affinity.setAffinity("favorite_apps", apps);
          PersonServices.refreshCompassID(session, affinity);
          AffinityUtil.update(session, affinity);
          pcs.lap ("update");
          session.commit();
          pcs.lap("commit").log();
          return RestResponse.success(nls.getMessage ("success"));
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in GET /user/setFavorite", ex);
          session.abortIfActive();
          return RestResponse.serverError(ex.getMessage());
        }
        finally
        {
          context.shutdown();
        }
      }
    
    @POST
    @Path ("/setFavorite")
    @Consumes ("application/x-www-form-urlencoded")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
    /**
     * Store a user's favorite apps as an affinity attribute, optionally per platform.
     */
    public Response setFavoriteApps(@Context HttpServletRequest request, @DefaultValue("") @FormParam ("value") String apps, @DefaultValue("") @FormParam ("platform") String platform ) throws MatrixException
    {
    PCS pcs = new PCS ("post-user-setfavorite");
    NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
    matrix.db.Context context = getAuthenticatedContext(request, false);
    Matrix session = new Matrix(context);
    pcs.lap("authenticate");
    logger.info(RestUtil.dump(request, session));
    try
    {
      session.beginTransactionReadWrite();
      pcs.lap ("transaction");
      // User
      Person user = BusinessObjectFactory.getInstance().getPerson (session.getUser());
      session.fetch(user);
      pcs.lap("user");
      // Affinity
      Affinity affinity = AffinityUtil.fetch (session, user);
      apps = URLDecoder.decode(apps,"UTF-8");
      if(!platform.trim().isEmpty()){
    	  affinity.setAffinity("favorite_apps_" + platform.trim().toUpperCase(), apps);
      }else{
    	  affinity.setAffinity("favorite_apps", apps); 
      }
      PersonServices.refreshCompassID(session, affinity, false);
      AffinityUtil.update(session, affinity);
      pcs.lap ("update");
      session.commit();
      pcs.lap("commit").log();
      return RestResponse.success(nls.getMessage ("success"));
    }
    catch (MatrixException | UnsupportedEncodingException | MQLException ex)
    {
      logger.error("Exception in POST /user/setFavorite", ex);
      session.abortIfActive();
      return RestResponse.serverError(ex.getMessage());
    }
    finally
    {
      context.shutdown();
    }
  }


    @GET
    @Path("/startup")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response startup(
        @Context final HttpServletRequest request,
        @DefaultValue("") @QueryParam("platform") final String platform,
        @QueryParam("roles") final boolean displayroles,
        @DefaultValue("FALSE") @QueryParam("PMP") final String publicMarketplace,
        @DefaultValue("false") @QueryParam("cors") final boolean cors,
        @DefaultValue("") @HeaderParam("Last-Modified") final String lastModified)
        throws MatrixException
    {
        final long beginTime = System.nanoTime();
        final boolean pmpPushPlatform = ("true".equalsIgnoreCase(publicMarketplace)) ? true : false;

        final NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());

        final AuditLog log = new AuditLog(request, platform);
        log.addInput("platform", platform);
        log.addInput("roles", "" + displayroles);

        final StartupLog startupLog = new StartupLog();

        final PCS pcs = new PCS("startup");

        final Map<CASUtil.Attribute, String> casInfos = RestCASUtil.getUserInfos(request);

        pcs.lap("passport");
        log.addCasInfo(casInfos);

        String managerName = null;
        Matrix factory = null;
        matrix.db.Context _context = null;
        try
        {
            _context = getAuthenticatedContext(request, false);
            log.setContext(_context);
            factory = new Matrix(_context);
            managerName = factory.getUser();
            logger.debug("managerName = {}", managerName);
        } catch (final Exception e)
        {
            logger.debug("Exception for getAuthenticatedContext {}", e.getMessage());

            factory = new Matrix();
            factory.authenticateAsDBAdmin();

            managerName = PassportServices.getPassportId(factory, casInfos);
            logger.debug("managerName = {}", managerName);
        }
        pcs.lap("authenticate");

        try
        {
            logger.info(RestUtil.dump(request, factory));

            factory.beginTransactionReadWrite();

            // The startup cache key is per user. Its RFC 1123 timestamp drives conditional
            // responses and is created on first use.
            final CacheManagerRepository cacheRepo = FactoryRepository.getInstance()
                    .getCacheManagerRepository(factory);
            final CacheManager cache = cacheRepo
                    .getCacheManager("last-modified-startup-" + managerName);

            if (!factory.existsAndFetch(cache))
            {
                cache.setValue(DateUtil.getRFC1123DateFormat().format(new Date()));
                cacheRepo.create(cache);
            }

            factory.commitWithCheck();

            // RFC 1123 has second precision, so the client header matches only when it equals the
            // stored value to the second.
            final Date lastModifiedDate = DateUtil.getRFC1123DateFormat().parse(cache.getValue());

            if (!lastModified.isEmpty())
            {
                try
                {
                    final Date clientLastModified = DateUtil.getRFC1123DateFormat()
                            .parse(lastModified);
                    if (clientLastModified.equals(lastModifiedDate))
                    {
                        // With cors, 204 is returned instead of 304 for an unchanged resource.
                        return (cors) ? Response.status(Response.Status.NO_CONTENT).build()
                                : Response.status(Response.Status.NOT_MODIFIED).build();
                    }
                } catch (final ParseException e)
                {
                    logger.warn("Cannot parse client Last-Modified header, ignore value", e);
                }
            }

            final boolean cloud = EnvPropertyUtil.isCloud(factory.getContext());

            final Startup startup = new Startup();

            startup.setSuccess(true);
            startup.setCode(0);
            startup.setAdmin(false);
            startup.setPending(false);
            startup.setKo(false);
            // coachmark shown unless the user opted out
            startup.setShowCoachmark(true);

            Person person = BusinessObjectFactory.getInstance().getPerson(managerName);
            logger.debug("Connected user is {}", person.getName());

            // On cloud an unknown user name is final. On premise the person is looked up again by
            // the passport email before giving up.
            if (!factory.existsAndFetch(person))
            {
                if (cloud)
                {
                    logger.debug("The user {} does not exists", managerName);
                    log.addInput("message", "invitation.not.invited");
                    log.saveLog(AuditEventType.LOGIN, false);
                    final String message = nls.getMessage("invitation.not.invited");

                    startupLog.saveLog(managerName, "ko", message);
                    return RestResponse.warningMessage(message);
                }
                else
                {
                    person = PersonUtil.fetchByEmailLegacy(factory,
                            PersonServices.getEmailFromPassportWithGoodCase(factory, casInfos));
                    if (person == null)
                    {
                        logger.debug("The user {} does not exists", managerName);
                        log.addInput("message", "invitation.not.invited");
                        log.saveLog(AuditEventType.LOGIN, false);
                        final String message = nls.getMessage("invitation.not.invited");

                        startupLog.saveLog(managerName, "ko", message);
                        return RestResponse.warningMessage(message);
                    }
                }
            }
            pcs.lap("fetch-user");

            String dnsa = AffinityUtil.fetch(factory, person).getAffinity("dnsa");
            logger.debug("dnsa: {}", dnsa);
            pcs.lap("fetch-dnsa");

            if (!dnsa.isEmpty())
            {
                // The dnsa affinity hides the coachmark when it equals "true", ignoring case. An
                // empty value keeps the default of showing it.
                startup.setShowCoachmark(!dnsa.equalsIgnoreCase("true"));
            }

            // expired roles to auto remove, by tenant then by environment
            final Map<String, Map<String, Set<License>>> licensesToRemove = new HashMap<>();

            boolean success = false;
            if (!platform.isEmpty())
            {
                factory.beginTransactionReadWrite();
                final ComputingEnvironment environment = new ComputingEnvironment(platform);
                factory.fetch(environment);
                pcs.lap("fetch-CE");

                // Collecting relation attributes
                final List<String> hasMembersAttributes = new ArrayList<String>();
                hasMembersAttributes.add("CEnv User Role");
                hasMembersAttributes.add("CEnv Cookies Acceptance Date");
                hasMembersAttributes.add("CEnv User Visibility");
                hasMembersAttributes.add("CEnv DP Acceptance");
                hasMembersAttributes.add("CEnv User State");
                hasMembersAttributes.add("User Casual");
                hasMembersAttributes.add("CEnv TOS Acceptance");
                hasMembersAttributes.add("CEnv Cookies Acceptance");

                // Collecting environment attributes
                final List<String> attributes = new ArrayList<String>();
                attributes.add("Cookies Message");
                attributes.add("Cookies Language");
                attributes.add("Cookies Validity");
                attributes.add("Privacy Language");
                attributes.add("Cookies Notify");
                attributes.add("Privacy Message");
                attributes.add("Environment TOS");
                attributes.add("Footer Display");
                attributes.add("Environment Type");
                attributes.add("Environment DP");
                attributes.add("Legal Infos");
                attributes.add("Environment Cookies");
                attributes.add("Environment Name");
                attributes.add("AUTO_REMOVE_EXPIRED_ROLE");
                attributes.add("Linked Environment");

                final List<HasMembers> allHasMembers = PersonUtil.getHasMembersRelations(factory, person,
                        hasMembersAttributes, attributes);
                pcs.lap("fetch-relationsNEW");

                // pending PMP platforms to consume
                final Set<ComputingEnvironment> allPendingEnvironment = new HashSet<ComputingEnvironment>();

                HasMembers hasMember = null;
                for (final HasMembers hasMembers : allHasMembers)
                {
                    // On a non-public platform the scan stops at the matching relation. Pending
                    // PMP platforms are then collected only from the relations before it.
                    if (hasMembers.getComputingEnvironment().getName().equals(environment.getName()))
                    {
                        hasMember = hasMembers;
                        // on a public platform keep scanning to collect pending PMP platforms
                        if (!ComputingEnvironmentUtil.isPublic(environment))
                        {
                            break;
                        }
                    }
                    if (hasMembers.isPending() && BusinessMngtServices
                            .isPMPPushedPlatform(factory, hasMembers.getComputingEnvironment().getName()))
                    {
                        allPendingEnvironment.add(hasMembers.getComputingEnvironment());
                    }
                }

                if (hasMember == null)
                {
                    // no relation on this platform: only a pending replacement can grant access
                    final Invitation invitation = InvitationUtil.fetchNonConsumedForUser(factory, person, environment, true);
                    if (invitation != null && !invitation.isConsumed()
                            && invitation.getInvitationType().equals(Invitation.InvitationType.REPLACEMENT))
                    {
                        logger.debug("Consume replacement {} for user {}", invitation.getInvitationID(), person.getName());
                        // Consumption code 0 is success, 1 is another pending push, and any other
                        // value is a failure. The request goes on in every case, with no relation.
                        final int consumption = PlatformServices.consumeReplacement(factory, invitation, casInfos);
                        if (consumption == 0)
                        {
                            logger.debug("Replacement consumption success for {}", managerName);
                            success = true;
                            person = BusinessObjectFactory.getInstance().getPerson(managerName);
                            log.saveLog(AuditEventType.LOGIN_INVITATION, success);
                        }
                        else if (consumption == 1)
                        {
                            logger.warn("Another push request is pending for user {}", managerName);
                            startup.setPending(true);
                        }
                        else
                        {
                            logger.error("Replacement consumption failed for {}", managerName);
                            log.saveLog(AuditEventType.LOGIN_INVITATION, success);
                        }
                    }
                    else
                    {
                        factory.abort();
                        log.addInput("message", "user.noaccess.platform");
                        log.saveLog(AuditEventType.LOGIN, false);

                        final int errorCode = 4;
                        startupLog.saveLog(person.getName(), "ko",
                                "code " + errorCode + " : user.noaccess.platform");
                        return RestResponse.returnError(errorCode, nls, "user.noaccess.platform", person.getLogin(factory));
                    }
                }
                else
                {
                    DSLSInfosUserEnvironments environments = new DSLSInfosUserEnvironments(person.getName());
                    DSLSInfosEnvironments environmentslicenses = new DSLSInfosEnvironments();

                    // A relation that is not granted returns error code 5. A missing relation
                    // without a usable replacement returns error code 4.
                    if (hasMember.isGranted()) // no connection or consumption without a granted relation
                    {
                        if (hasMember.isAdmin())
                        {
                            startup.setAdmin(true);
                        }

                        if (hasMember.isPending())
                        {
                            final Map<String, Object> notification = new HashMap<String, Object>();
                            InvitationServices.consumeInvitation(factory, person, platform, casInfos, log, notification, nls,
                                    environments, environmentslicenses);

                            logger.debug("Consumption for platform {} debug : {}", platform, notification);
                            if (notification.containsKey("error"))
                            {
                                final String errorMessage = (String) notification.get("error");
                                startupLog.saveLog(person.getName(), "ko", errorMessage);
                                return RestResponse.warningMessage(errorMessage);
                            }
                            else
                            {
                                if (notification.containsKey("pending"))
                                {
                                    startup.setPending((Boolean) notification.get("pending"));
                                }
                                else if (notification.containsKey("consumption") &&
                                        (((Integer) notification.get("consumption") == 0) ||
                                                ((Integer) notification.get("consumption") == 5)))
                                {
                                    person = BusinessObjectFactory.getInstance().getPerson(managerName);
                                }

                            }
                        }

                        // consume pending PMP platforms
                        for (final ComputingEnvironment pmpPlatform : allPendingEnvironment)
                        {
                            final Map<String, Object> notification = new HashMap<String, Object>();
                            InvitationServices.consumeInvitation(factory, person, pmpPlatform.getName(), casInfos, log,
                                    notification, nls, environments, environmentslicenses);

                            logger.debug("Consumption for PMP {} debug : {}", pmpPlatform.getName(), notification);
                            // A failed PMP consumption is only logged and does not stop startup.
                            if (notification.containsKey("error"))
                            {
                                logger.error("PMP {} consumption failed", pmpPlatform.getName());
                            }
                        }

                        final UserRole userrole = FactoryRepository.getInstance().getUserRoleRepository(factory)
                                .getUserRole(ProductUtil.firstPlatformLicense(), person.getName(),
                                        hasMember.getComputingEnvironment().getName());

                        if (FactoryRepository.getInstance().getUserRoleRepository(factory).exists(userrole))
                        {
                            FactoryRepository.getInstance().getUserRoleRepository(factory).fetch(userrole);
                            // The same legal rule applies as in the platform-less branch: a
                            // licensed or connected role, or no role record at all.
                            if (userrole.isLicensed() || (!userrole.isLicensed() && userrole.isConnected()))
                            {
                                startupProcessLegal(startup, environment, hasMember, request.getLocale());
                            }
                        }
                        else
                        {
                            startupProcessLegal(startup, environment, hasMember, request.getLocale());
                        }

                        if (cloud)
                        {
                            Map<String, ComputingEnvironment> platforms = new HashMap<String, ComputingEnvironment>();
                            platforms.put(environment.getName(), environment);

                            startupServicesCloud(startup, factory, platforms, person.getName());
                        }
                        else
                        {
                            startupServicesOnPremise(startup, factory, request);
                        }

                        if (displayroles)
                        {
                            // The linked environment, when set, is used alongside the requested
                            // one for products, licenses and DSLS lookups. Otherwise both are the
                            // same environment.
                            final ComputingEnvironment wucepf =
                                    (environment.getLinkedEnvironment() != null && !environment.getLinkedEnvironment().isEmpty()) ?
                                            new ComputingEnvironment(environment.getLinkedEnvironment()) :
                                            environment;

                            if (cloud)
                            {
                                factory.fetch(wucepf);
                            }

                            final Assignation assignation = UserRoleUtil.getUserProducts(factory, person.getName(),
                                    new HashSet<String>(Arrays.asList(environment.getName(), wucepf.getName())));
                            final Set<License> licenses = Stream.concat(
                                    assignation.getLicenses(person.getName(), environment.getName()).stream(),
                                    assignation.getLicenses(person.getName(), wucepf.getName()).stream()).collect(Collectors.toSet());

                            final Map<Product, Product> wucepfsproducts = new PackagingServices()
                                    .prerequisite(
                                            factory, Arrays.asList(environment, wucepf));
                            pcs.lap("fetch-product");
                            LicenseUtil.hydrate(licenses, wucepfsproducts);
                            final Set<License> licensesHydrated = LicenseUtil.hydrated(licenses);
                            pcs.lap("hydrate-product-license");

                            String operatorRole = AffinityUtil.fetch(factory, person).getAffinity("default_role");
                            pcs.lap("fetch-DefaultRole");

                            // A stored default role of CSV is treated as IFW.
                            if (operatorRole.equals("CSV"))
                            {
                                operatorRole = "IFW";
                            }
                            final StartupRoles startupRoles = new StartupRoles();
                            startup.getRoles().add(startupRoles);
                            startupRoles.setPlatform(environment.getName());

                            final List<StartupRolesEntry> entries = new ArrayList<StartupRolesEntry>();
                            boolean defaultFound = false;
                            if (startup.getDefaultRole() == null || startup.getDefaultRole().isEmpty())
                            {
                                startup.setDefaultRole(ProductUtil.firstPlatformLicense());
                            }

                            // DSLS data is fetched only if consumption did not already fill it for
                            // this environment.
                            if (environments.get(environment.getName()).map().isEmpty())
                            {
                                environments = DSLSApi.user(factory,
                                        new HashSet<String>(
                                                Arrays.asList(environment.getName(),
                                                        wucepf.getName())),
                                        person.getLogin(factory));
                            }
                            pcs.lap("DSLSApi-user");

                            if (environmentslicenses.get(environment).map().isEmpty())
                            {
                                environmentslicenses = DSLSApi.environment(factory,
                                        new HashSet<String>(
                                                Arrays.asList(environment.getName(),
                                                        wucepf.getName())));
                            }
                            pcs.lap("DSLSApi-environment");

                            // autogranting licenses to a user
                            final Map<String, Set<License>> licenseFromAutoGrant = new HashMap<>();

                            if (cloud)
                            {
                                final DSLSInfosEnvironments dslsEnv = environmentslicenses;
                                final Set<String> myProductsTrg = licensesHydrated.stream()
                                        .map(License::getTrigram)
                                        .collect(Collectors.toSet());

                                try
                                {
                                    logger.debug("Check auto-grant for platform {}/{}",
                                            environment.getName(), wucepf.getName());
                                    final Map<String, ComputingEnvironment> instanceOfWuFromO =
                                            ComputingEnvironmentUtil
                                                    .instanceOFSCESeveralsEnv(
                                                            factory, (Set<String>) new HashSet<String>(
                                                                    Arrays.asList(environment.getName(),
                                                                            wucepf.getName())));

                                    if (instanceOfWuFromO != null)
                                    {
                                        final Supplier<Stream<Map<License, DSLSLicense>>> supplier =
                                                () -> instanceOfWuFromO
                                                        .values()
                                                        .stream()
                                                        .map(dslsEnv::get)
                                                        .map(DSLSInfosEnvironment::map);

                                        // Auto-grant applies only when no DSLS product on either
                                        // tenant has a total above 1.
                                        final boolean withoutUnicity = supplier.get()
                                                .flatMap(map -> map.values()
                                                        .stream())
                                                .filter(dslsLic -> dslsLic.getTotal() > 1)
                                                .findAny()
                                                .isPresent();

                                        // every DSLS license of both tenants is unique
                                        if (!withoutUnicity)
                                        {
                                            logger.info(
                                                    "DSLS for tenant {} contains only unique licenses",
                                                    environment.getName());

                                            final UserRepository userrep =
                                                    new UserRepository(factory.getContext());
                                            final int counterOf = userrep
                                                    .countOn(platform);
                                            // only for a user alone on the tenant
                                            if (counterOf == 1)
                                            {
                                                logger.info("User {} is unique on tenant {} and own : {}",
                                                        person.getName(), environment.getName(),
                                                        myProductsTrg);

                                                // grant every tenant license the user does not own yet

                                                final Map<String, Set<License>> toBeAdded =
                                                        new HashMap<>();
                                                final Map<String, String> instances =
                                                        new HashMap<>();
                                                instances.put(
                                                        instanceOfWuFromO.get(
                                                                environment.getName())
                                                                .getOnlineInstance(),
                                                        environment.getName());
                                                instances.put(
                                                        instanceOfWuFromO.get(
                                                                wucepf.getName())
                                                                .getOnlineInstance(),
                                                        wucepf.getName());

                                                supplier.get()
                                                        .flatMap(map -> map.values()
                                                                .stream())
                                                        .filter(dslsLic -> !myProductsTrg
                                                                .contains(
                                                                        dslsLic.getTrigram()))
                                                        .forEach(dslsLic -> {
                                                            final String tenantForAutoGrant =
                                                                    instances.get(
                                                                            dslsLic.onlineInstance());
                                                            if (!toBeAdded
                                                                    .containsKey(
                                                                            tenantForAutoGrant))
                                                            {
                                                                toBeAdded.put(
                                                                        tenantForAutoGrant,
                                                                        new HashSet<>());
                                                            }
                                                            try
                                                            {
                                                                toBeAdded.get(
                                                                        tenantForAutoGrant)
                                                                        .add(License
                                                                                .fromUid(dslsLic
                                                                                        .getTrigram(),
                                                                                        dslsLic.onlineInstance(), true, true));
                                                            }
                                                            catch (final Exception e)
                                                            {
                                                                logger.error(
                                                                        "add license failed for tenant {} :",
                                                                        tenantForAutoGrant, e);
                                                            }
                                                        });

                                                if (!toBeAdded.isEmpty())
                                                {
                                                    logger.info(
                                                            "licenses {} need to be auto-granted",
                                                            toBeAdded);
                                                    try
                                                    {
                                                        logger.info("autogrant products: {}",
                                                                toBeAdded);
                                                        final GrantLicense updatedUsers =
                                                                LicensesServices.grantLicenses(
                                                                        factory, Arrays.asList(
                                                                                person),
                                                                        toBeAdded, environment.getName(),
                                                                        Locale.ENGLISH);

                                                        final String twoUser =
                                                                person.getName();
                                                        final Set<String> granted =
                                                                updatedUsers
                                                                        .getStatus()
                                                                        .stream()
                                                                        .flatMap(tentantStatuses -> tentantStatuses
                                                                                .getUsers()
                                                                                .stream()
                                                                                .filter(statusUser -> twoUser
                                                                                        .equalsIgnoreCase(statusUser.getId()))
                                                                                .flatMap(statusUser -> statusUser
                                                                                        .getOk()
                                                                                        .stream()))
                                                                        .collect(Collectors.toSet());

                                                        logger.debug("[AUTO-GRANT] licenses granted: {}", granted);
                                                        // Only trigrams that the grant status reports as OK
                                                        // for this user, matched ignoring case, are added as
                                                        // auto-granted roles.
                                                        toBeAdded.forEach((tenantForAutoGrant, product) -> {
                                                                    product.stream().filter(license -> granted.contains(license.getTrigram()))
                                                                            .forEach(license -> {
                                                                                if (!licenseFromAutoGrant.containsKey(tenantForAutoGrant))
                                                                                {
                                                                                    licenseFromAutoGrant.put(tenantForAutoGrant, new HashSet<>());
                                                                                }
                                                                                logger.debug("[AUTO-GRANT] Add role {} to licensesAutoGranted", license.getTrigram());
                                                                                licenseFromAutoGrant.get(tenantForAutoGrant)
                                                                                        .add(new LicenseStartup(license.getTrigram(),
                                                                                                license.getOnlineinstance(),
                                                                                                license.getCasual(), true, true,
                                                                                                true, ""));
                                                                            });

                                                                    if (licenseFromAutoGrant.containsKey(tenantForAutoGrant))
                                                                    {
                                                                        LicenseUtil.hydrate(
                                                                                licenseFromAutoGrant.get(tenantForAutoGrant),
                                                                                wucepfsproducts);
                                                                    }
                                                                });
                                                    }
                                                    catch (final Exception e)
                                                    {
                                                        logger.error("grant license failed :", e);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (MatrixException | MQLException e)
                                {
                                    logger.error("issue with instance of CE : ", e);
                                }
                            }

                            // keep only the licenses that are not expired
                            for (final License license : licensesHydrated)
                            {
                                // rich client licenses are checked on the linked environment
                                final ComputingEnvironment ce = (license.getProduct() != null && license.getProduct().isRichClient()) ?
                                        wucepf :
                                        environment;

                                if (LicensesServices.isExpired(factory, license.getCasual(), license.getTrigram(), person, ce,
                                        environmentslicenses.get(ce), environments.get(ce.getName())) && !ProductUtil.isCustomRole(license.getProduct()))
                                {
                                    if (environment.isAutoRemoveExpiredRole() &&
                                            !ProductUtil.isCustomApp(license.getProduct()) &&
                                            !"ifw".equalsIgnoreCase(license.getTrigram()) &&
                                            license.isLicensed())
                                    {
                                        // Removals are grouped by the requested environment as the
                                        // outer key and by the checked environment as the inner
                                        // key.
                                        if (!licensesToRemove.containsKey(environment.getName()))
                                        {
                                            final Map<String, Set<License>> li = new HashMap<>();
                                            li.put(environment.getName(), new HashSet<>());
                                            licensesToRemove.put(environment.getName(), li);
                                        }
                                        final Map<String, Set<License>> li = licensesToRemove.get(environment.getName());
                                        if (!li.containsKey(ce.getName()))
                                        {
                                            li.put(ce.getName(), new HashSet<>());
                                        }
                                        li.get(ce.getName()).add(License.fromUid(license.getUid(), ce.getOnlineInstance(),
                                                license.isLicensed(), license.isRestricted()));

                                        logger.info(String.format("auto remove role %s from tenant %s and user %s",
                                                license.getTrigram(), ce.getName(), person.getName()));
                                    }
                                    continue;
                                }

                                logger.debug("the license {} is available for user {}", license.getTrigram(), person.getName());

                                boolean isConnected = false;

                                if (!license.isLicensed())
                                {
                                    final Set<UserRole> set = FactoryRepository.getInstance().getUserRoleRepository(factory)
                                            .getUserRoleOnTenant(license.getTrigram(),
                                                    person.getName(), ce.getName(), false, true,
                                                    Integer.toString(license.getCasual()));

                                    if (set.size() == 1)
                                    {
                                        for (final UserRole userRole : set)
                                        {
                                            if (userRole.isConnected())
                                            {
                                                isConnected = true;
                                                logger.debug("connected for UserRole {}", userRole);
                                            }
                                        }
                                    }
                                }

                                if (license.isLicensed() || isConnected)
                                {
                                    final StartupRolesEntry entry = new StartupRolesEntry();
                                    entry.setId(license.getTrigram());
                                    entry.setName(license.getProduct().getTitle());
                                    entry.setDefault(license.getTrigram().equals(operatorRole));
                                    if (license.getTrigram().equals(operatorRole))
                                    {
                                        defaultFound = true;
                                    }
                                    entries.add(entry);
                                }
                            }
                            if (environment.isPlatform() && hasMember.isAdmin())
                            {
                                final StartupRolesEntry operatorEntry = new StartupRolesEntry();
                                operatorEntry.setId("Operator");
                                operatorEntry.setName("Platform Manager");
                                operatorEntry.setDefault("Operator".equals(operatorRole));

                                if ("Operator".equals(operatorRole))
                                {
                                    defaultFound = true;
                                }
                                entries.add(operatorEntry);
                            }

                            // If the stored default role is not among the entries, the first entry
                            // becomes the default before sorting.
                            if (!defaultFound && !entries.isEmpty())
                            {
                                entries.get(0).setDefault(true);
                            }

                            // Order entries so default role appear first
                            Collections.sort(entries, new Comparator<StartupRolesEntry>() {
                                @Override
                                public int compare(final StartupRolesEntry c1, final StartupRolesEntry c2)
                                {
                                    return (c1.isDefault()) ? -1 : (c2.isDefault() ? 1 : 0);
                                }
                            });

                            startupRoles.getRoles().addAll(entries);

                            if (!licenseFromAutoGrant.isEmpty())
                            {
                                final Map<String, List<StartupRolesEntry>> rolesByEnv = startup.getRoles().stream()
                                        .map(role -> new AbstractMap.SimpleEntry<>(role.getPlatform(), role.getRoles()))
                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                                licenseFromAutoGrant.forEach((tenantForAutoGrant, product) -> {
                                    // All auto-granted roles are added to the requested platform's
                                    // block, whichever tenant granted them.
                                    final List<StartupRolesEntry> rolesForTenant =
                                            rolesByEnv.get(environment.getName());

                                    product.forEach(license -> {
                                        logger.debug("[AUTO-GRANT] Add role {} to startup for tenant {}", license.getTrigram(),
                                                tenantForAutoGrant);

                                        final StartupRolesEntry operatorEntry = new StartupRolesEntry();
                                        operatorEntry.setId(license.getTrigram());
                                        operatorEntry.setName(license.getProduct().getTitle());
                                        operatorEntry.setDefault(false);
                                        rolesForTenant.add(operatorEntry);
                                    });
                                });
                            }

                            final Set<String> allIDs = new HashSet<>();
                            String operatorRoleId = null;

                            for (final StartupRoles sr : startup.getRoles())
                            {
                                for (final StartupRolesEntry sre : sr.getRoles())
                                {
                                    allIDs.add(sre.getId());

                                    if (sre.isDefault())
                                    {
                                        operatorRoleId = sre.getId();
                                        startup.setDefaultRole(operatorRoleId);
                                    }
                                }
                            }

                            final String priorityRole = PersonServices.priorityRole(allIDs);
                            if (!priorityRole.isEmpty())
                            {
                                operatorRoleId = priorityRole;
                                startup.setDefaultRole(operatorRoleId);

                                for (final StartupRoles sr : startup.getRoles())
                                {
                                    for (final StartupRolesEntry sre : sr.getRoles())
                                    {
                                        if (sre.getId().equals(operatorRoleId))
                                        {
                                            sre.setDefault(true);
                                        }
                                        else
                                        {
                                            sre.setDefault(false);
                                        }
                                    }
                                }
                            }
                            pcs.lap("Display-Role");
                        }
                    }
                    else
                    {
                        factory.abort();
                        log.addInput("message", "user.noaccess.platform");
                        log.saveLog(AuditEventType.LOGIN, false);

                        final int errorCode = 5;
                        startupLog.saveLog(person.getName(), "ko",
                                "code " + errorCode + " : user.noaccess.platform");
                        return RestResponse.returnError(errorCode, nls, "user.noaccess.platform", person.getLogin(factory));
                    }
                }
            }
            else
            {

                logger.debug("platformid is Empty");

                final List<String> attributes = new ArrayList<String>();
                attributes.add("Cookies Message");
                attributes.add("Cookies Language");
                attributes.add("Cookies Validity");
                attributes.add("Privacy Language");
                attributes.add("Cookies Notify");
                attributes.add("Privacy Message");
                attributes.add("Environment TOS");
                attributes.add("Footer Display");
                attributes.add("Environment Type");
                attributes.add("Environment DP");
                attributes.add("Legal Infos");
                attributes.add("Environment Cookies");
                attributes.add("Environment Name");
                attributes.add("CrossCompany");
                attributes.add("AUTO_REMOVE_EXPIRED_ROLE");
                attributes.add("Linked Environment");

                List<HasMembers> allHasMembers = PersonUtil.getHasMembersRelationsPCS(factory, person, attributes);
                pcs.lap("fetch-relations");

                final List<HasMembers> allGrantedRelations = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetPending(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatform());

                // denied relations
                final List<HasMembers> linkdLicWU = HasMembersUtil.filter(allHasMembers, HasMembersUtil.getRoleSetDenied(),
                        null, null, ComputingEnvironmentUtil.getTypeSetPlatform());

                final Map<String, HasMembers> allGrantedRelationsByCE = HasMembersUtil.mapByComputingEnvironmentName(allGrantedRelations);

                logger.debug("value of cloud {}", cloud);

                final Set<Invitation> invitations = InvitationUtil.fetchAllInvitationsWithManagerPCS1(factory, person,
                        false);

                final StringBuilder errorMessage = new StringBuilder();

                final Map<ComputingEnvironment, Integer> tenantDataForMail = new HashMap<>();
                boolean forbiddenTenant = false;
                boolean noProductToSync = false;
                boolean expiredTenant = false;
                boolean allActiveTenantExpired = false;
                boolean allPendingTenantExpired = false;
                boolean deletedTenant = false;
                final StringBuilder forbiddenTenantList = new StringBuilder();
                final StringBuilder expiredTenantList = new StringBuilder();
                final StringBuilder deletedTenantList = new StringBuilder();
                final StringBuilder successfullTenantList = new StringBuilder();
                final List<String> failNoProductTenantList = new ArrayList<>();

                boolean atLeastOneInvitation = false;

                for (final Map.Entry<String, HasMembers> entry : allGrantedRelationsByCE.entrySet())
                {
                    // Pending granted relations are consumed before the invitations loop, and
                    // atLeastOneInvitation forces a reload of the relations afterwards.
                    final ComputingEnvironment env = new ComputingEnvironment(entry.getKey());
                    FirstManagerServices.consumePlatform(factory, env, casInfos, null, 3, 3000, false, person);
                    atLeastOneInvitation = true;
                }

                // Any transaction left open by the consumption calls is aborted, so invitation
                // consumption starts without one.
                factory.abortIfActive();
                pcs.lap("auto-consumption");

                for (final Invitation invitation : invitations)
                {
                    // An invitation is consumed only if it is unconsumed, of type INVITATION, and
                    // its action names a platform with a pending admin or member relation.
                    // Replacements are consumed whatever relations exist.
                    if (!invitation.isConsumed() && allGrantedRelationsByCE.containsKey(invitation.getAction())
                            && invitation.getInvitationType().equals(Invitation.InvitationType.INVITATION))
                    {
                        logger.debug("Consume invitation {} for user {}", invitation.getInvitationID(), managerName);
                        log.setPlatform(invitation.getAction());
                        log.saveLog(AuditEventType.INVITE_ACCEPT, true);
                        final int consumption = PlatformServices.consumeInvitation(factory, invitation, managerName, casInfos);
                        atLeastOneInvitation = true;

                        logger.debug("RESULT OF CONSUMPTION IS:{}", consumption);
                        if (consumption == 0)
                        {
                            logger.debug("Invitation consumption success for {}", managerName);
                            person = BusinessObjectFactory.getInstance().getPerson(managerName);
                            success = true;
                            log.saveLog(AuditEventType.LOGIN_INVITATION, success);
                            successfullTenantList.append(invitation.getAction()).append("\n");

                        }
                        else if (consumption == 1)
                        {
                            logger.warn("Another push request is pending for user {}", managerName);
                            startup.setPending(true);
                            log.addInput("message", "Invitation consumption failed with code: " + consumption);
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                        }

                        else if (consumption == 3)
                        {
                            logger.error("No license platform found in DSLS while consuming invitation");
                            log.addInput("message", "No license platform found in DSLS while consuming invitation");
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                            failNoProductTenantList.add(invitation.getAction());
                        }

                        else if (consumption == 4)
                        {
                            logger.error("No product to synchronize while consuming invitation for {} on platform {}", managerName,
                                    invitation.getAction());
                            noProductToSync = true;
                        }

                        else if (consumption == 5)
                        {
                            logger.debug("user {} has been updated to trigram", managerName);
                            person = BusinessObjectFactory.getInstance().getPerson(managerName);
                            logger.error("Invitation consumption failed for {}", managerName);
                            // A tenant is reported as forbidden only once and never after it
                            // succeeded. The check is a substring test on newline-joined names, so
                            // a name contained in another name also matches.
                            if (!forbiddenTenantList.toString().contains(invitation.getAction()) &&
                                    !successfullTenantList.toString().contains(invitation.getAction()))
                            {
                                forbiddenTenant = true;
                                log.addInput("message", "Invitation consumption failed for " + managerName);
                                log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                                forbiddenTenantList.append(invitation.getAction()).append("\n");
                            }
                        }

                        else
                        {
                            logger.error("Invitation consumption failed for {}", managerName);
                            if (!forbiddenTenantList.toString().contains(invitation.getAction()) &&
                                    !successfullTenantList.toString().contains(invitation.getAction()))
                            {
                                forbiddenTenant = true;
                                log.addInput("message", "Invitation consumption failed for " + managerName);
                                log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                                forbiddenTenantList.append(invitation.getAction()).append("\n");
                            }
                        }
                    }
                    else if (!invitation.isConsumed()
                            && invitation.getInvitationType().equals(Invitation.InvitationType.REPLACEMENT))
                    {
                        logger.debug("Consume replacement {} for user {}", invitation.getInvitationID(), person.getName());
                        final int consumption = PlatformServices.consumeReplacement(factory, invitation, casInfos);
                        atLeastOneInvitation = true;
                        if (consumption == 0)
                        {
                            logger.debug("Replacement consumption success for {}", managerName);
                            success = true;
                            person = BusinessObjectFactory.getInstance().getPerson(managerName);
                            log.saveLog(AuditEventType.LOGIN_INVITATION, success);
                        }
                        else if (consumption == 1)
                        {
                            logger.warn("Another push request is pending for user {}", managerName);
                            startup.setPending(true);
                        }
                        else
                        {
                            logger.error("Replacement consumption failed for {}", managerName);
                            forbiddenTenant = true;
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                            forbiddenTenantList.append(invitation.getAction()).append("\n");
                        }
                    }
                }

                pcs.lap("consume");
                // refresh list because user could have consume new platform relation
                if (atLeastOneInvitation)
                {
                    allHasMembers = PersonUtil.getHasMembersRelationsPCS(factory, person, attributes);
                    logger.debug(
                            "HasMembersRelations is now Updated with the new consumed Tenants");
                }

                final List<HasMembers> allGrantedRelationsActive = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatform());

                logger.debug("value of allGrantedRelations : {}", allGrantedRelationsActive);

                pcs.lap("fetch-Granted-relations");

                factory.beginTransactionReadWrite();
                pcs.lap("transaction");

                if (forbiddenTenant)
                {
                    errorMessage.append(nls.getMessage("invitation.not.consumed")).append("\n");
                    errorMessage.append(forbiddenTenantList);
                    pcs.lap("fail-consumption");
                }

                if (!failNoProductTenantList.isEmpty())
                {
                    errorMessage.append(nls.getMessage("invitation.platform.licences.missing")).append("\n");
                    errorMessage.append(String.join("\n", failNoProductTenantList)).append("\n");
                }

                if (!linkdLicWU.isEmpty())
                {
                    logger.debug("denied relation exists");
                    errorMessage.append(nls.getMessage("user.removedplatform.tenants"));
                    errorMessage.append("\n");

                    for (final HasMembers hasMember : linkdLicWU)
                    {

                        errorMessage.append(hasMember.getComputingEnvironment().getDisplayName())
                                .append("\n");
                        // Mail states are 1 for denied, 2 for deleted and 3 for expired. These
                        // numbers are compared with the values stored in the notification
                        // affinity.
                        tenantDataForMail.put(hasMember.getComputingEnvironment(), 1);
                    }

                    pcs.lap("denied-builder");
                }

                final Map<String, HasMembers> allRelByCE = HasMembersUtil.mapByComputingEnvironmentName(allHasMembers);
                pcs.lap("fetch-Hrelations");

                // Verify no invitation on deleted platform
                logger.debug("checking if user has deleted platform");
                for (final Invitation invitation : invitations)
                {
                    // An invitation whose platform has no relation but still exists is reported as
                    // a deleted tenant, with mail state 2. A platform that no longer exists is
                    // only logged.
                    if (!allRelByCE.containsKey(invitation.getAction()))
                    {
                        final ComputingEnvironment environment = new ComputingEnvironment(invitation.getAction());

                        if (factory.exists(environment))
                        {
                            factory.fetch(environment);
                            deletedTenant = true;
                            deletedTenantList.append(environment.getDisplayName()).append("\n");

                            tenantDataForMail.put(environment, 2);
                        }
                        logger.debug("Found deleted platform {}", invitation.getAction());
                    }
                }
                if (deletedTenant)
                {
                    errorMessage.append((nls.getMessage("user.deletedplatform.tenants")));
                    errorMessage.append("\n");
                    errorMessage.append(deletedTenantList);
                    pcs.lap("delete-builder");
                }

                final List<HasMembers> activePlatformRelations = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatform());

                final Map<String, HasMembers> allGrantedRelationsActiveByCE = HasMembersUtil.mapByComputingEnvironmentName(activePlatformRelations);

                final List<HasMembers> allPendingRelation = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetPending(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatform());

                final Map<String, HasMembers> allRelationsPendingByCE = HasMembersUtil.mapByComputingEnvironmentName(allPendingRelation);

                final DSLSInfosEnvironments allPendingRelationsTenantContent = DSLSApi.environment(factory,
                        allRelationsPendingByCE.keySet());
                pcs.lap("fetch-DSLS");

                final DSLSInfosUserEnvironments userLicensePending = DSLSApi.dslsInfosUserEnvironmentsPCS(factory,
                        allRelationsPendingByCE.keySet(), person.getLogin(factory));

                // Check Pending relation is valid
                logger.debug("Check expired tenant Pending");
                final Set<String> removedPendingTenants = new HashSet<>();
                final Set<String> platformAlreadyRemoved = new HashSet<>();

                for (final Map.Entry<String, HasMembers> entry : allRelationsPendingByCE.entrySet())
                {
                    final String env = entry.getKey();
                    final HasMembers pendingRelation = entry.getValue();

                    final DSLSInfosEnvironment pendingDSLSEnvironment = allPendingRelationsTenantContent.get(factory, env);
                    final int casual = allRelationsPendingByCE.get(env).getCasual();

                    boolean pmp = false;
                    // A pending tenant counts as expired only when both the first platform license
                    // and MPU are expired for the user. One valid license of the two keeps the
                    // tenant.
                    if (LicensesServices.isExpired(factory, casual, ProductUtil.firstPlatformLicense(),
                            person, pendingRelation.getComputingEnvironment(), pendingDSLSEnvironment,
                            userLicensePending.get(env))
                            &&
                            LicensesServices.isExpired(factory, casual, "MPU",
                                    person, pendingRelation.getComputingEnvironment(), pendingDSLSEnvironment,
                                    userLicensePending.get(env)))
                    {

                        pmp = BusinessMngtServices.isPMPPushedPlatform(factory, env);
                        logger.debug("PMP={}", pmp);
                        if (!pmp)
                        {
                            logger.debug("No platform IFW or MPU license found in DSLS for env {}", env);
                            removedPendingTenants.add(env);
                        }
                    }

                    // Only the plain PMP flag is checked here, whether or not the licenses
                    // expired. When the request is not a PMP push, a PMP-pushed tenant is recorded
                    // so it is left out of both relation maps and of the roles and legal steps
                    // further down.
                    if (!pmpPushPlatform && pmp)
                    {
                        platformAlreadyRemoved.add(env);
                    }
                }
                pcs.lap("pmpRemoval");

                if (!removedPendingTenants.isEmpty())
                {
                    logger.debug("Found expired tenants, remove tenants [{}]",
                            Util.dump(removedPendingTenants));
                    final Iterator<HasMembers> iterator = allHasMembers.iterator();
                    while (iterator.hasNext())
                    {
                        final HasMembers relPending = iterator.next();
                        if (removedPendingTenants.contains(relPending.getComputingEnvironment().getName()))
                        {
                            expiredTenant = true;
                            logger.debug("Expired tenant exists");
                            expiredTenantList.append(relPending.getComputingEnvironment().getName())
                                    .append("\n");
                            tenantDataForMail.put(relPending.getComputingEnvironment(), 3);
                            iterator.remove();
                        }
                    }

                    for (final String removedTenant : removedPendingTenants)
                    {
                        allRelationsPendingByCE.remove(removedTenant);
                    }

                    if (allRelationsPendingByCE.isEmpty())
                    {
                        allPendingTenantExpired = true;
                        logger.debug("All platforms Pending are expired");
                    }
                }
                pcs.lap("expiredPending");

                final List<HasMembers> allRelationsActive = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatformAndWU());
                final Map<String, ComputingEnvironment> allPlatforms = HasMembersUtil.toComputingEnvironmentMap(allRelationsActive);

                // fetch tenant level for active
                pcs.lap("fetch-DSLS-active-tenant-begin");
                final DSLSInfosEnvironments allRelationsTenantContent = DSLSApi.environment(factory, allPlatforms.keySet());
                pcs.lap("fetch-DSLS-active-tenant-end");

                logger.debug("Check expired tenant Active");
                final Set<String> removedActiveTenants = new HashSet<>();
                final Set<String> activePmpTenants = new HashSet<>();
                final DSLSInfosUserEnvironments userLicense = DSLSApi.dslsInfosUserEnvironmentsPCS(factory,
                        allGrantedRelationsActiveByCE.keySet(), person.getLogin(factory));
                logger.debug("value of allGrantedRelationsActiveByCE : {}", allGrantedRelationsActiveByCE.keySet());
                logger.debug("value of allGrantedRelationsPendingByCE : {}", allRelationsPendingByCE.keySet());

                for (final Map.Entry<String, HasMembers> entry : allGrantedRelationsActiveByCE.entrySet())
                {
                    final String env = entry.getKey();
                    final HasMembers activeRelation = entry.getValue();

                    final DSLSInfosEnvironment activeDSLSEnvironment = allRelationsTenantContent.get(factory, env);

                    // An empty user-license entry for an active tenant is filled from the active
                    // lookup. This lets the expiry check below reuse userLicensePending for
                    // tenants that are not pending.
                    if (userLicensePending.get(env).map().isEmpty())
                    {
                        pcs.lap("DSLSApi.user#1");
                        pcs.lap("fetch-DSLS-active-tenant-in-if-condition");
                        userLicensePending.add(userLicense.get(env));
                        pcs.lap("DSLSApi.user#2");
                    }

                    final int casual = allGrantedRelationsActiveByCE.get(env).getCasual();

                    boolean pmp = false;
                    logger.debug("PMP={}", pmp);
                    pcs.lap("DSLSApi.user#3");
                    // The same two-license rule applies here: both must be expired. Expired
                    // PMP-pushed tenants are kept as activePmpTenants and passed to the
                    // notification thread; they are not removed.
                    if (LicensesServices.isExpired(factory, casual, ProductUtil.firstPlatformLicense(), person,
                            activeRelation.getComputingEnvironment(), activeDSLSEnvironment, userLicensePending.get(env))
                            &&
                            LicensesServices.isExpired(factory, casual, "MPU",
                                    person, activeRelation.getComputingEnvironment(), activeDSLSEnvironment,
                                    userLicensePending.get(env)))
                    {
                        pmp = BusinessMngtServices.isPMPPushedPlatform(factory, env);
                        logger.debug("PMP={}", pmp);

                        if (!pmp)
                        {
                            logger.debug("No platform license IFW or MPU found in DSLS for env {}", env);
                            removedActiveTenants.add(env);
                        }
                        else
                        {
                            logger.debug("{} is an active PMP", env);
                            activePmpTenants.add(env);
                        }
                    }
                    pcs.lap("DSLSApi.user#4");

                    if (!pmpPushPlatform && pmp)
                    {
                        platformAlreadyRemoved.add(env);
                    }
                }
                // This has to run after both expiry loops. Those loops add to
                // platformAlreadyRemoved, and removing entries earlier would change what they
                // iterate over.
                for (final String p : platformAlreadyRemoved)
                {
                    allRelationsPendingByCE.remove(p);
                    allGrantedRelationsActiveByCE.remove(p);
                }
                pcs.lap("check-expired-tenant");

                if (!removedActiveTenants.isEmpty())
                {
                    logger.debug("Found expired tenants, remove tenants [{}]",
                            Util.dump(removedActiveTenants));
                    final Iterator<HasMembers> iterator = allHasMembers.iterator();
                    while (iterator.hasNext())
                    {
                        final HasMembers relActive = iterator.next();
                        if (removedActiveTenants.contains(relActive.getComputingEnvironment().getName()))
                        {
                            expiredTenant = true;
                            logger.debug("Expired tenant exists");
                            expiredTenantList.append(relActive.getComputingEnvironment().getDisplayName())
                                    .append("\n");
                            tenantDataForMail.put(relActive.getComputingEnvironment(), 3);
                            iterator.remove();
                        }
                    }

                    for (final String removedTenant : removedActiveTenants)
                    {
                        allGrantedRelationsActiveByCE.remove(removedTenant);
                    }

                    if (allGrantedRelationsActiveByCE.isEmpty())
                    {
                        allActiveTenantExpired = true;
                        logger.debug("All platforms Active are expired");
                    }
                }

                if (expiredTenant)
                {
                    errorMessage.append((nls.getMessage("user.licencesexpired.tenants")));
                    errorMessage.append("\n");
                    errorMessage.append(expiredTenantList).append("\n");
                    pcs.lap("expired-builder");
                }

                // Manager mails are considered only when no active and no pending relation is left
                // after the expiry and PMP filtering.
                if (allGrantedRelationsActiveByCE.isEmpty() && allRelationsPendingByCE.isEmpty())
                {
                    final Set<Invitation> allInvitations = new HashSet<Invitation>(
                            InvitationUtil.fetchAllInvitationsWithManagerPCS1(factory, person, false));

                    pcs.lap("fetch-invitations");

                    final Set<String> removedId = removedActiveTenants;
                    for (final Invitation invitation : allInvitations)
                    {
                        final Person manager = BusinessObjectFactory.getInstance().getPerson(invitation.getManager());
                        if (factory.existsAndFetch(manager))
                        {
                            final String CEnvId = invitation.getAction();

                            if (removedId.contains(CEnvId))
                            { // at most one mail every 24 hours to the inviting manager
                                final ComputingEnvironment ce = new ComputingEnvironment(CEnvId);
                                if (!factory.existsAndFetch(ce))
                                {
                                    logger.debug("the computing environment {} does not exist", CEnvId);
                                    continue;
                                }

                                try
                                {
                                    // This fetch only checks that the manager has a HasMembers
                                    // relation on the platform. If that fails with an
                                    // MQLException, the manager is skipped and gets no mail.
                                    final HasMembers ceToCEAdmin = new HasMembers(ce, manager);

                                    final List<String> HasMembersRelationAttributes = new ArrayList<>();
                                    HasMembersRelationAttributes.add("CEnv User State");

                                    factory.fetchHasMembersAttributes(ceToCEAdmin, HasMembersRelationAttributes);

                                } catch (final MQLException e)
                                {
                                    logger.debug("Error when trying to fetch hasMembers relation -> {}",
                                            e.getMessage());
                                    continue;
                                }
                                factory.fetch(person);

                                final MailThread.MailErrorToAdminThread persond =
                                        new MailThread.MailErrorToAdminThread(factory, new InternetAddress(manager.getEmailAddress()),
                                                request.getLocale(),
                                                manager, person, ce,
                                                6);

                                // Save the time at which the invitation was sent and update it.

                                if (invitation.getSentTime().isEmpty())
                                {
                                    // The mail thread starts before the sent time is saved and
                                    // committed, so the mail still goes out if the update or
                                    // commit fails.
                                    persond.start();
                                    invitation.setSentTime(String.valueOf(System.currentTimeMillis()));
                                    factory.update(invitation);
                                    factory.commit();
                                }
                                else
                                {
                                    // The sent time is stored as epoch milliseconds in a string
                                    // written by this method. A value that is not numeric makes
                                    // parseLong throw, which ends in the server-error response.
                                    final long invitationTime = Long.parseLong(invitation.getSentTime());
                                    final long currentTime = System.currentTimeMillis();

                                    // send again only when more than 24 hours have passed since the last mail
                                    if (currentTime - invitationTime > 86400000L)
                                    {
                                        persond.start();
                                        invitation.setSentTime(String.valueOf(System.currentTimeMillis()));
                                        factory.update(invitation);
                                        factory.commit();
                                    }
                                }
                                pcs.lap("Sent-mail");
                            }
                        }
                    }
                    logger.debug("All platforms are expired");
                    pcs.lap("check-CE-MailExpired");
                }

                final Affinity affinity = AffinityUtil.fetch(factory, person);
                final Map<String, Integer> currentNotif =
                        affinity.getNotification();
                final Map<String, Integer> resetNotif =
                        new HashMap<>(currentNotif);
                final Map<String, Integer> toDisplay = new HashMap<>();
                final Map<String, Integer> notifToSend = new HashMap<>();
                final Map<String, String> displayNames = new HashMap<>();

                final Set<String> oldTenants = new HashSet<>();
                final Set<String> notifTenants = new HashSet<>();
                // tenants reported in this call
                for (final ComputingEnvironment ce : tenantDataForMail.keySet())
                {
                    oldTenants.add(ce.getName());
                }

                // A stored notification for a tenant that was not reported in this call is dropped
                // from the stored map. If that tenant is still active, it is sent once with state
                // 0 so the client can clear it.
                for (final Map.Entry<String, Integer> entry : resetNotif.entrySet())
                {
                    if (!oldTenants.contains(entry.getKey()))
                    {
                        notifTenants.add(entry.getKey());
                        if (allPlatforms.containsKey(entry.getKey()))
                        {
                            toDisplay.put(allPlatforms.get(entry.getKey()).getName(), 0);
                            displayNames.put(allPlatforms.get(entry.getKey()).getName(),
                                    allPlatforms.get(entry.getKey()).getDisplayName());
                        }
                    }
                }

                for (final String notif : notifTenants)
                {
                    resetNotif.remove(notif);
                }
                final Set<ComputingEnvironment> toRemoveFromTenantData = new HashSet<>();
                // A tenant whose stored state equals the new state is not sent again. A new or
                // changed state is stored and sent. For example, stored {A=3} with a new A=3 sends
                // nothing, while a new A=1 stores and sends A=1.
                for (final Map.Entry<ComputingEnvironment, Integer> entry : tenantDataForMail.entrySet())
                {
                    logger.debug("PJH1: tenant to check {} | {}", entry.getKey(),
                            entry.getValue());

                    // tenantDataForMail values:
                    // - denied => 1
                    // - deleted => 2
                    // - licenses expired => 3

                    if (currentNotif.containsKey(entry.getKey().getName()))
                    {
                        if (currentNotif.get(entry.getKey().getName())
                                .equals(entry.getValue()))
                        {
                            toRemoveFromTenantData.add(entry.getKey());
                            logger.debug("PJH1: tenant to remove {} | {}", entry.getKey(),
                                    entry.getValue());
                        }
                        else
                        {
                            // replace old value by new value
                            resetNotif.put(entry.getKey().getName(), entry.getValue());
                        }
                    }
                    else
                    {
                        resetNotif.put(entry.getKey().getName(), entry.getValue());
                    }
                }

                for (final ComputingEnvironment ce : toRemoveFromTenantData)
                {
                    tenantDataForMail.remove(ce);
                }
                if (!tenantDataForMail.isEmpty())
                {
                    for (final Map.Entry<ComputingEnvironment, Integer> entry : tenantDataForMail.entrySet())
                    {
                        notifToSend.put(entry.getKey().getName(), entry.getValue());
                        displayNames.put(entry.getKey().getName(), entry.getKey().getDisplayName());
                    }
                }

                notifToSend.putAll(toDisplay);
                final String notificationValue = affinity.setNotification(resetNotif);
                // The affinity is rewritten and committed only when the map changed. A new
                // read-write transaction is opened right away because the rest of the flow expects
                // one to be active.
                if (resetNotif.keySet().size() != currentNotif.keySet().size() ||
                        !resetNotif.keySet().containsAll(currentNotif.keySet()) ||
                        !resetNotif.equals(currentNotif))
                {
                    AffinityUtil.setAffinity(factory, person, "notification", notificationValue);
                    factory.commit();
                    factory.beginTransactionReadWrite();
                    logger.debug("AFFINITY UPDATED");
                }

                if (allGrantedRelationsActive.isEmpty() || allActiveTenantExpired)
                {
                    // The call fails only if no active relation is left and it is not the case
                    // that an invitation succeeded while some pending tenant is still valid.
                    if (!(success && !allPendingTenantExpired))
                    {
                        // If there is no error text and nothing is missing for synchronisation,
                        // the user was never invited and gets the generic not-invited message.
                        if (errorMessage.toString().isEmpty() && !noProductToSync)
                        {
                            factory.commit();
                            logger.debug("RETURN: user {} has no invitations", person);
                            log.addInput("message", "invitation.not.invited");
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);

                            final String message = nls.getMessage("invitation.not.invited");
                            startupLog.saveLog(person.getName(), "ko", message);
                            return RestResponse.warningMessage(message);
                        }

                        if (factory.isTransactionActive())
                        {
                            factory.commit();
                        }

                        // A missing-product case is reported on its own only when no consumption
                        // was forbidden. Otherwise the collected error text is returned.
                        if (noProductToSync && forbiddenTenant == false)
                        {
                            logger.debug("RETURN: user {} has no license true for invitation", person);
                            log.addInput("message", "invitation.not.assigned");
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);

                            final String message = nls.getMessage("invitation.not.assigned");
                            startupLog.saveLog(person.getName(), "ko", message);
                            return RestResponse.warningMessage(message);
                        }

                        logger.debug("RETURN: user {} has no access see message displayed", person);
                        log.addInput("message", errorMessage.toString());
                        log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                        final String message = errorMessage.toString();
                        startupLog.saveLog(person.getName(), "ko", message);
                        return RestResponse.warningMessage(message);
                    }
                }
                logger.debug("The user is granted: allGrantedRelations.size({}) || allPlatformActiveExpired({}) || invitationSuccess({}) ||  allPlatformPendingExpired({})",
                        allGrantedRelationsActive.size(), allActiveTenantExpired, success, allPendingTenantExpired);

                NotificationServices.sendStates(factory, notifToSend, displayNames, managerName);

                if (cloud)
                {

                    logger
                            .debug("------------------------connect attempt from : {} ----------------------------------------",
                                    person.getName());

                    final NotificationThread.NotificationThreadSendStartup notifyThread =
                            new NotificationThread.NotificationThreadSendStartup(factory, person, removedActiveTenants,
                                    allHasMembers, allRelationsTenantContent, activePmpTenants);
                    notifyThread.setName("3DCompass-startup-NotificationThreadSendStartup-"
                            + person.getName());
                    notifyThread.start();

                    pcs.lap("Notification");
                }

                pcs.lap("Final-Startup-Message");

                if (!HasMembersUtil
                        .filter(allHasMembers, HasMembersUtil.getRoleSetAdmin(), HasMembersUtil.getStateSetActive(), null,
                                ComputingEnvironmentUtil.getTypeSetPlatform())
                        .isEmpty())
                {
                    startup.setAdmin(true);
                }

                final Map<String, ComputingEnvironment> allGrantedPlatforms = HasMembersUtil.toComputingEnvironmentMap(
                        HasMembersUtil.filter(allHasMembers, HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null,
                                ComputingEnvironmentUtil.getTypeSetPlatform()));

                final Map<String, ComputingEnvironment> adminPlatforms = HasMembersUtil.toComputingEnvironmentMap(
                        HasMembersUtil.filter(allHasMembers, HasMembersUtil.getRoleSetAdmin(), HasMembersUtil.getStateSetActive(), null,
                                ComputingEnvironmentUtil.getTypeSetPlatformAndWU()));

                final UserRole userrole = FactoryRepository.getInstance().getUserRoleRepository(factory).getUserRole();
                final List<String> utils = new ArrayList<>();
                utils.add(userrole.getAttrLicensed());
                utils.add(userrole.getAttrConnected());

                final Set<String> envids = new HashSet<>();
                final Map<String, Set<ComputingEnvironment>> wuToWa = allGrantedPlatforms.values()
                        .stream()
                        .filter(ComputingEnvironment::isPlatform)
                        .filter(ce -> ce.getLinkedEnvironment() != null && !ce.getLinkedEnvironment().isEmpty())
                        .collect(Collectors.groupingBy(ComputingEnvironment::getLinkedEnvironment,
                                Collectors.mapping(Function.identity(), Collectors.toSet())));
                logger.debug("wuToWa : {}", wuToWa);
                for (final String envrole : allGrantedPlatforms.keySet())
                {
                    if (platformAlreadyRemoved.contains(envrole))
                    {
                        continue;
                    }

                    envids.add(envrole);
                }
                logger.debug("Value of envids : {}", envids);

                final UserRoleRepository userrolerepo = FactoryRepository.getInstance().getUserRoleRepository(factory);
                final List<UserRole> listUserRoles = userrolerepo.getUserRolesPCS(ProductUtil.firstPlatformLicense(), person.getName(),
                        envids, utils);

                logger.trace("value of listUserRoles : {}", listUserRoles);
                for (final String envrole : allGrantedPlatforms.keySet())
                {
                    if (platformAlreadyRemoved.contains(envrole))
                    {
                        continue;
                    }

                    // allGrantedPlatforms and allGrantedRelationsActiveByCE are built from the
                    // same active platform filter. The second one only had expired and
                    // already-removed tenants taken out, and both of those are skipped or no
                    // longer present here, so rel is expected to be non-null.
                    final HasMembers rel = allGrantedRelationsActiveByCE.get(envrole);
                    final int cookiesValidity = allGrantedPlatforms.get(rel.getComputingEnvironment().getName()).getCookiesValidity();
                    final Date cookieAcceptedDate = rel.getCookieAcceptedDate();
                    if (rel.isCookiesAccepted() != false)
                    {
                        if (cookieAcceptedDate != null)
                        {
                            // cookie acceptance is no longer valid
                            if (DateUtil.addMonths(cookieAcceptedDate, cookiesValidity).compareTo(new Date()) < 0)
                            {
                                rel.setCookiesAccepted(false);
                                factory.update(rel);
                            }
                        }
                    }

                    final UserRole ur = userrolerepo.getUserRole(ProductUtil.firstPlatformLicense(), person.getName(), rel.getComputingEnvironment().getName());
                    logger.debug("ur : {}", ur);
                    // Legal data is processed when the platform role is licensed or connected, or
                    // when no platform role exists at all. A role that exists but is neither
                    // licensed nor connected gets no legal data.
                    if (listUserRoles.contains(ur))
                    {
                        final UserRole urLicensed = listUserRoles.get(listUserRoles.indexOf(ur));
                        if (urLicensed.isLicensed() ||
                                (!urLicensed.isLicensed() && urLicensed.isConnected()))
                        {
                            startupProcessLegal(startup, rel.getComputingEnvironment(), rel, request.getLocale());
                        }
                    }
                    else
                    {
                        startupProcessLegal(startup, rel.getComputingEnvironment(), rel, request.getLocale());
                    }
                }

                pcs.lap("Process-Legal");

                // Role Section
                if (displayroles)
                {

                    final Map<Product, Product> wucepfsproducts = new PackagingServices().prerequisite(factory,
                            allGrantedPlatforms.values());
                    pcs.lap("fetch-product-cache");

                    /*** Autogranting part ***/
                    // for autogranting licenses
                    final Map<String, Set<License>> licensesAutoGranted = new HashMap<>();

                    String operatorRole = affinity.getAffinity("default_role");

                    pcs.lap("fetch-defaultRole");

                    if (operatorRole.equals("CSV"))
                    {
                        operatorRole = "IFW";
                    }

                    boolean firstConnection = false;
                    boolean defaultFound = false;

                    pcs.lap("before-assignation");

                    final Assignation assignation = UserRoleUtil.getUserProductsStartup(factory, person.getName(),
                            allPlatforms.keySet());
                    pcs.lap("end-assignation");

                    LicenseUtil.hydrate(assignation.getLicenses(), wucepfsproducts);

                    pcs.lap("products");

                    final DSLSInfosUserEnvironments userenv = DSLSApi.dslsInfosUserEnvironmentsPCS(factory,
                            allPlatforms.keySet().stream().filter(p -> (allGrantedRelationsActiveByCE.containsKey(p))).collect(Collectors.toSet()),
                            person.getLogin(factory));

                    for (final Map.Entry<String, ComputingEnvironment> entry : allPlatforms.entrySet())
                    {
                        final String envrole = entry.getKey();
                        final ComputingEnvironment envToCheck = entry.getValue();

                        logger.debug("Granted env : {}", envrole);
                        final DSLSInfosEnvironment environment = allRelationsTenantContent.get(factory, envrole);
                        if (userLicensePending.get(envrole).map().isEmpty())
                        {
                            userLicensePending.add(userenv.get(envrole));
                        }

                        final StartupRoles startupRoles = new StartupRoles();
                        startupRoles.setPlatform(envrole);
                        final List<StartupRolesEntry> entries = new ArrayList<StartupRolesEntry>();

                        if (startup.getDefaultRole() == null || startup.getDefaultRole().isEmpty())
                        {
                            startup.setDefaultRole(ProductUtil.firstPlatformLicense());
                        }
                        pcs.lap("get-product-" + person.getName() + "-" + envrole);
                        final Set<License> setLicenses = assignation.getLicenses(person.getName(), envrole);

                        // # AUTO-GRANT autogranting a product

                        logger.trace("value of setLicenses : {}", setLicenses);
                        logger.trace("size of setLicenses : {}", setLicenses.size());

                        if (cloud && envToCheck.isPlatform() &&
                                envToCheck.getLinkedEnvironment() != null
                                && !envToCheck.getLinkedEnvironment().isEmpty())
                        {
                            final ComputingEnvironment ce = envToCheck;

                            final Set<License> ceAndWUProduct = Stream.concat(
                                    setLicenses.stream(),
                                    assignation.getLicenses(person.getName(), ce.getLinkedEnvironment()).stream())
                                    .collect(Collectors.toSet());
                            final Set<String> myProductsTrg = ceAndWUProduct.stream()
                                    .map(License::getTrigram)
                                    .collect(Collectors.toSet());

                            try
                            {
                                logger.debug("Check auto-grant for platform {}/{}", ce.getName(),
                                        ce.getLinkedEnvironment());
                                final Map<String, ComputingEnvironment> instanceOfWuFromO =
                                        ComputingEnvironmentUtil
                                                .instanceOFSCESeveralsEnv(
                                                        factory, (Set<String>) new HashSet<String>(
                                                                Arrays.asList(ce.getName(),
                                                                        ce.getLinkedEnvironment())));

                                if (instanceOfWuFromO != null)
                                {

                                    final Supplier<Stream<Map<License, DSLSLicense>>> supplier =
                                            () -> instanceOfWuFromO
                                                    .values()
                                                    .stream()
                                                    .map(allRelationsTenantContent::get)
                                                    .map(DSLSInfosEnvironment::map);

                                    final boolean withoutUnicity = supplier.get()
                                            .flatMap(map -> map.values()
                                                    .stream())
                                            .filter(dslsLic -> dslsLic.getTotal() > 1)
                                            .findAny()
                                            .isPresent();

                                    // every DSLS license of both tenants is unique
                                    if (!withoutUnicity)
                                    {
                                        logger.info(
                                                "DSLS for tenant {} contains only unique licenses",
                                                envrole);

                                        final UserRepository userrep =
                                                new UserRepository(factory.getContext());
                                        final int counterOf = userrep
                                                .countOn(envrole);

                                        // only for a user alone on the tenant
                                        if (counterOf == 1)
                                        {
                                            logger.info("User {} is unique on tenant {} and own : {}",
                                                    person.getName(), envrole, myProductsTrg);

                                            // grant every tenant license the user does not own yet

                                            final Map<String, Set<License>> toBeAdded =
                                                    new HashMap<>();
                                            final Map<String, String> instances =
                                                    new HashMap<>();
                                            instances.put(
                                                    instanceOfWuFromO.get(
                                                            ce.getName())
                                                            .getOnlineInstance(),
                                                    ce.getName());
                                            instances.put(
                                                    instanceOfWuFromO.get(
                                                            ce.getLinkedEnvironment())
                                                            .getOnlineInstance(),
                                                    ce.getLinkedEnvironment());

                                            supplier.get()
                                                    .flatMap(map -> map.values()
                                                            .stream())
                                                    .filter(dslsLic -> !myProductsTrg
                                                            .contains(
                                                                    dslsLic.getTrigram()))
                                                    .forEach(dslsLic -> {
                                                        final String tenantForAutoGrant =
                                                                instances.get(
                                                                        dslsLic.onlineInstance());
                                                        if (!toBeAdded
                                                                .containsKey(
                                                                        tenantForAutoGrant))
                                                        {
                                                            toBeAdded.put(
                                                                    tenantForAutoGrant,
                                                                    new HashSet<>());
                                                        }
                                                        try
                                                        {
                                                            toBeAdded.get(
                                                                    tenantForAutoGrant)
                                                                    .add(License
                                                                            .fromUid(dslsLic
                                                                                    .getTrigram(),
                                                                                    dslsLic.onlineInstance(), true, true));
                                                        }
                                                        catch (final Exception e)
                                                        {
                                                            logger.error(
                                                                    "add license failed for tenant {} :",
                                                                    tenantForAutoGrant, e);
                                                        }
                                                    });

                                            if (!toBeAdded.isEmpty())
                                            {
                                                logger.info(
                                                        "licenses {} need to be auto-granted",
                                                        toBeAdded);
                                                try
                                                {
                                                    logger.info("autogrant products: {}",
                                                            toBeAdded);
                                                    final GrantLicense updatedUsers =
                                                            LicensesServices.grantLicenses(
                                                                    factory, Arrays.asList(
                                                                            person),
                                                                    toBeAdded, ce.getName(),
                                                                    Locale.ENGLISH);

                                                    final String twoUser =
                                                            person.getName();
                                                    final Set<String> granted =
                                                            updatedUsers
                                                                    .getStatus()
                                                                    .stream()
                                                                    .flatMap(tentantStatuses -> tentantStatuses
                                                                            .getUsers()
                                                                            .stream()
                                                                            .filter(statusUser -> twoUser
                                                                                    .equalsIgnoreCase(statusUser.getId()))
                                                                            .flatMap(statusUser -> statusUser
                                                                                    .getOk()
                                                                                    .stream()))
                                                                    .collect(Collectors.toSet());

                                                    logger.debug("[AUTO-GRANT] licenses granted: {}", granted);
                                                    toBeAdded.forEach((tenantForAutoGrant, product) -> {
                                                                product.stream().filter(license -> granted.contains(license.getTrigram()))
                                                                        .forEach(license -> {
                                                                            if (!licensesAutoGranted.containsKey(tenantForAutoGrant))
                                                                            {
                                                                                licensesAutoGranted.put(tenantForAutoGrant, new HashSet<>());
                                                                            }
                                                                            logger.debug("[AUTO-GRANT] Add role {} to licensesAutoGranted", license.getTrigram());
                                                                            licensesAutoGranted.get(tenantForAutoGrant)
                                                                                    .add(new LicenseStartup(license.getTrigram(),
                                                                                            license.getOnlineinstance(),
                                                                                            license.getCasual(), true, true,
                                                                                            true, ""));
                                                                        });

                                                                if (licensesAutoGranted.containsKey(tenantForAutoGrant))
                                                                {
                                                                    LicenseUtil.hydrate(
                                                                            licensesAutoGranted.get(tenantForAutoGrant),
                                                                            wucepfsproducts);
                                                                }
                                                            });
                                                }
                                                catch (final Exception e)
                                                {
                                                    logger.error("grant license failed :", e);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (MatrixException | MQLException e)
                            {
                                logger.error("issue with instance of CE : ", e);
                            }
                        }

                        boolean atLeastOneRole = false;
                        for (final License license : setLicenses)
                        {
                            final Product product = license.getProduct();

                            logger.trace("value of product : {}", product);

                            final boolean pmpLicense = MarketPlaceServiceConfig.isPMPAndPublic(license.getTrigram());

                            // Licenses without a resolved product are skipped, except PMP public
                            // licenses. Those are still listed below by trigram when the request
                            // is a PMP push.
                            if (product == null && !pmpLicense)
                            {
                                continue;
                            }

                            // Custom roles and, on a PMP push, PMP licenses are kept even if
                            // expired. Any other expired license goes to the auto-remove branch.
                            if (!(LicensesServices.isExpired(factory, license.getCasual(), license.getTrigram(), person, envToCheck,
                                    environment, userLicensePending.get(envrole)))
                                    || (pmpPushPlatform && pmpLicense) || ProductUtil.isCustomRole(product))
                            {
                                logger.debug("the license {} is available for user {}", license.getTrigram(), person.getName());

                                logger.debug("Granted env {} and license {}", envrole,
                                        license.getTrigram());

                                boolean isConnected = false;

                                // A license that is not licensed only shows a role when exactly
                                // one connected user role exists for it on the tenant. Zero or
                                // several matches show nothing.
                                if (!license.isLicensed()) // to manage non licensed products
                                {
                                    Set<UserRole> set = userrolerepo.getUserRoleOnTenant(license.getTrigram(),
                                            person.getName(), envrole, false, true, Integer.toString(license.getCasual()));

                                    if (set.size() == 1)
                                    {
                                        for (final UserRole userRole : set)
                                        {
                                            if (userRole.isConnected())
                                            {
                                                isConnected = true;
                                                logger.debug("connected for UserRole {}", userRole);
                                            }
                                        }
                                    }
                                }

                                boolean entryAdded = false;
                                if (license.isLicensed() || isConnected)
                                {
                                    final StartupRolesEntry entry1 = new StartupRolesEntry();
                                    entry1.setId(license.getTrigram());
                                    // This runs only for licenses with a non-null product. A PMP
                                    // license without a product has no licensed or connected role
                                    // here, or it would reach this line with a null product.
                                    entry1.setName(license.getProduct().getTitle());
                                    entry1.setDefault(license.getTrigram().equals(operatorRole));

                                    if (license.getTrigram().equals(operatorRole))
                                    {
                                        defaultFound = true;
                                    }

                                    if (!ProductUtil.isCustomRole(product))
                                    { // discard if only custom role
                                        atLeastOneRole = true;
                                    }
                                    entries.add(entry1);
                                    entryAdded = true;
                                    logger.debug("Add StartupRolesEntry for license {}", license.getTrigram());
                                }

                                if (pmpPushPlatform && pmpLicense && !entryAdded)
                                { // PMP license listed even without a role
                                    final StartupRolesEntry entry1 = new StartupRolesEntry();
                                    entry1.setId(license.getTrigram());
                                    entry1.setName(license.getTrigram());
                                    entry1.setDefault(false);
                                    entries.add(entry1);
                                    atLeastOneRole = true;
                                    logger.debug("Add StartupRolesEntry for PMP license {}", license.getTrigram());
                                }
                            }
                            else
                            {
                                // An expired license on a platform is marked for removal on every
                                // environment that links to it (wuToWa), or on the platform itself
                                // if none does. The outer key is the linking environment and the
                                // inner key is the tenant holding the license.
                                for (final ComputingEnvironment ceWE : (wuToWa.containsKey(envToCheck.getName())) ?
                                        wuToWa.get(envToCheck.getName()) :
                                        new HashSet<>(Arrays.asList(envToCheck)))
                                {
                                    // IFW, custom apps and unlicensed roles are never
                                    // auto-removed. The environment must also allow
                                    // AUTO_REMOVE_EXPIRED_ROLE.
                                    if (ceWE.isAutoRemoveExpiredRole() &&
                                            !ProductUtil.isCustomApp(product) &&
                                            !"ifw".equalsIgnoreCase(license.getTrigram()) && license.isLicensed())
                                    {
                                        if (!licensesToRemove.containsKey(ceWE.getName()))
                                        {
                                            final Map<String, Set<License>> li = new HashMap<>();
                                            li.put(ceWE.getName(), new HashSet<>());
                                            licensesToRemove.put(ceWE.getName(), li);
                                        }
                                        final Map<String, Set<License>> li = licensesToRemove.get(ceWE.getName());
                                        if (!li.containsKey(envToCheck.getName()))
                                        {
                                            li.put(envToCheck.getName(), new HashSet<>());
                                        }
                                        li.get(envToCheck.getName()).add(License.fromUid(license.getUid(), envToCheck.getOnlineInstance(),
                                                license.isLicensed(), license.isRestricted()));
                                        logger.info(String.format("auto remove role %s from tenant %s and user %s",
                                                license.getTrigram(), envToCheck.getName(), person.getName()));
                                    }
                                }
                            }
                        }

                        // A tenant with only custom roles contributes no StartupRoles and does not
                        // count as a first connection. If every tenant is like that, the call ends
                        // with error code 6.
                        if (atLeastOneRole) // discard tenants holding only custom roles
                        {

                            firstConnection = true; // at least one role for a granted tenant

                            startup.getRoles().add(startupRoles);

                            // platform admins also get the operator role
                            final ComputingEnvironment ce = adminPlatforms.get(envrole);

                            if (ce != null && ce.isPlatform())
                            {
                                final StartupRolesEntry operatorEntry = new StartupRolesEntry();
                                operatorEntry.setId("Operator");
                                operatorEntry.setName("Platform Manager");
                                operatorEntry.setDefault("Operator".equals(operatorRole));

                                if ("Operator".equals(operatorRole))
                                {
                                    defaultFound = true;
                                }

                                entries.add(operatorEntry);
                            }
                            logger.trace("value of entries before collections sort : {}", entries);
                            logger.trace("value of size entries before collections sort : {}", entries.size());
                            // Order entries so default role appear first
                            Collections.sort(entries, new Comparator<StartupRolesEntry>() {
                                @Override
                                public int compare(final StartupRolesEntry c1, final StartupRolesEntry c2)
                                {
                                    return (c1.isDefault()) ? -1 : (c2.isDefault() ? 1 : 0);
                                }
                            });

                            startupRoles.getRoles().addAll(entries);
                        }
                    }

                    if (!licensesAutoGranted.isEmpty())
                    {
                        // The roles map keys by platform and keeps only platforms that received
                        // auto-grants. Duplicate platform keys would make toMap throw, so each
                        // platform must appear at most once in startup.getRoles().
                        final Map<String, List<StartupRolesEntry>> rolesByEnv = startup.getRoles().stream()
                                .filter(role -> licensesAutoGranted.containsKey(role.getPlatform()))
                                .map(role -> new AbstractMap.SimpleEntry<>(role.getPlatform(), role.getRoles()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                        licensesAutoGranted.forEach((tenantForAutoGrant, product) -> {
                            final List<StartupRolesEntry> rolesForTenant;

                            // An auto-grant for a linked environment that has no roles entry yet
                            // gets its own StartupRoles block.
                            if (!rolesByEnv.containsKey(tenantForAutoGrant))
                            {
                                logger.debug("[AUTO-GRANT] Add Entry for tenant WU : {}", tenantForAutoGrant);
                                final StartupRoles startupRoles = new StartupRoles();
                                startupRoles.setPlatform(tenantForAutoGrant);
                                startup.getRoles().add(startupRoles);
                                rolesForTenant = startupRoles.getRoles();
                            }
                            else
                            {
                                rolesForTenant = rolesByEnv.get(tenantForAutoGrant);
                            }
                            product.forEach(license -> {
                                logger.debug("[AUTO-GRANT] Add role {} to startup for tenant {}", license.getTrigram(), tenantForAutoGrant);
                                final StartupRolesEntry entry = new StartupRolesEntry();
                                entry.setId(license.getTrigram());
                                entry.setName(license.getProduct().getTitle());
                                entry.setDefault(false);
                                rolesForTenant.add(entry);
                            });
                        });
                    }

                    // With no stored default among the entries, the first entry of the first
                    // non-empty block becomes the default.
                    if (!defaultFound)
                    {
                        for (int i = 0; i < startup.getRoles().size(); i++)
                        {
                            final List<StartupRolesEntry> entries = startup.getRoles().get(i).getRoles();
                            if (!entries.isEmpty())
                            {
                                entries.get(0).setDefault(true);
                                break;
                            }
                        }
                    }

                    if (!firstConnection)
                    {
                        log.addInput("message", "invitation.not.assigned");
                        log.saveLog(AuditEventType.LOGIN_INVITATION, false);

                        final int errorCode = 6;
                        final String message = "code " + errorCode + " : invitation.not.assigned";
                        startupLog.saveLog(person.getName(), "ko", message);
                        return RestResponse.returnError(errorCode, nls, "invitation.not.assigned");
                    }
                    final Set<String> allIDs2 = new HashSet<>();
                    String operatorRoleId = null;
                    for (final StartupRoles sr : startup.getRoles())
                    {
                        for (final StartupRolesEntry sre : sr.getRoles())
                        {
                            allIDs2.add(sre.getId());
                            if (sre.isDefault())
                            {
                                operatorRoleId = sre.getId();
                                startup.setDefaultRole(operatorRoleId);
                            }
                        }
                    }

                    String priorityRole = null;
                    if (cloud)
                    {
                        priorityRole = PersonServices.priorityRole(allIDs2);
                    }
                    else
                    {
                        priorityRole = PersonServices.priorityRoleOnPremise(allIDs2);
                    }

                    // A non-empty priority role overrides every default flag: it becomes the only
                    // default across all blocks. The cloud and on-premise rules are chosen
                    // separately.
                    if (!priorityRole.isEmpty())
                    {
                        operatorRoleId = priorityRole;
                        startup.setDefaultRole(operatorRoleId);

                        for (final StartupRoles sr : startup.getRoles())
                        {
                            for (final StartupRolesEntry sre : sr.getRoles())
                            {
                                if (sre.getId().equals(operatorRoleId))
                                {
                                    sre.setDefault(true);
                                }
                                else
                                {
                                    sre.setDefault(false);
                                }
                            }
                        }
                    }
                    pcs.lap("Display-Role");
                }
                // End Role Section

                // Services section
                if (cloud)
                {
                    startupServicesCloud(startup, factory, allGrantedPlatforms, person.getName());
                }
                else
                {
                    startupServicesOnPremise(startup, factory, request);
                }
                pcs.lap("startupServicesCloud");
            }
            pcs.lap("data");

            if (!licensesToRemove.isEmpty())
            {

                logger.debug("Auto Ungrant : {}", licensesToRemove);

                for (final Map.Entry<String, Map<String, Set<License>>> entry : licensesToRemove.entrySet())
                {
                    final String toungrant = entry.getKey();
                    final Map<String, Set<License>> licenseFromEnvironment = entry.getValue();

                    logger.debug("product to remove : {}", licenseFromEnvironment);
                    // Auto-ungrant runs once per outer key. Each resulting audit entry uses that
                    // key as its platform, and an empty OK list is logged as a failure.
                    final GrantLicense status = LicensesServices.autoUnGrantLicenses(factory, person, licenseFromEnvironment,
                            "", Locale.ENGLISH);

                    final String twoUser = person.getName();

                    log.setContext(factory.getContext());
                    final Map<String, Set<String>> ungrantuser = status
                            .getStatus()
                            .stream()
                            .flatMap(tentantStatuses -> tentantStatuses
                                    .getUsers()
                                    .stream()
                                    .filter(statusUser -> twoUser.equalsIgnoreCase(statusUser.getId()))
                                    .flatMap(statusUser -> statusUser
                                            .getOk()
                                            .stream())
                                    .map(trg -> new AbstractMap.SimpleEntry<>(toungrant,
                                            trg)))
                            .collect(Collectors
                                    .groupingBy(Map.Entry::getKey,
                                            Collectors.mapping(entry1 -> entry1.getValue(),
                                                    Collectors.toSet())));

                    ungrantuser.entrySet().stream().forEach(e -> {
                        log.setPlatform(e.getKey());
                        log.addInput("userID", twoUser);
                        final String ungrantedRoles = e.getValue().stream().collect(Collectors.joining(","));

                        log.addInput("rolesList", ungrantedRoles);
                        if (!ungrantedRoles.isEmpty())
                        {
                            log.saveLog(AuditEventType.AUTO_REMOVE_EXPIRED_ROLE, true);
                        }
                        else
                        {
                            log.saveLog(AuditEventType.AUTO_REMOVE_EXPIRED_ROLE, false);
                        }
                    });
                }
            }

            try
            {
                // A failure on the final commit is only logged. The response is still successful.
                factory.commitWithCheck();
            } catch (final MatrixException e)
            {
                logger.error("Exception in GET /startup", e);
            }
            pcs.lap("commitWithCheck").log();

            log.saveLog(AuditEventType.LOGIN, true);
            startupLog.saveLog(person.getName(), "ok", "");

            updatePCSStartup(managerName, ((System.nanoTime() - beginTime) / 1000000L));

            return RestResponse.success(startup, request, pcs, lastModifiedDate, RestUtil.noCache()).build();

        } catch (final Exception e)
        {
            logger.error("Exception in GET /startup", e);
            try
            {
                // Any open transaction is aborted before the error response. The finally block
                // shuts the context down on every path.
                factory.abortIfActive();
            } catch (final MatrixException e1)
            {
                logger.error("Exception in GET /startup", e);
            }
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            log.addInput("message", sw.toString());
            log.saveLog(AuditEventType.LOGIN, false);

            final String errorMsg = e.getMessage();
            if (errorMsg != null)
            {
                startupLog.saveLog("callStartupFailed", "ko", errorMsg);
            }

            updatePCSStartup(managerName, ((System.nanoTime() - beginTime) / 1000000L));

            return RestResponse.serverError(errorMsg);
        } finally
        {
            factory.getContext().shutdown();
        }
    }


    private void updatePCSStartup(String key, long value) {
        Cache.pcs.get("startup").put(key, value);
    }

    /**
     * Adds the legal data (terms of service, data privacy, cookies) of the platform to the startup.
     *
     * @param startup
     * @param environment
     * @param hasMembers
     * @param locale
     */
    private void startupProcessLegal(Startup startup, ComputingEnvironment environment, HasMembers hasMembers, Locale locale) {
        var legalData = new LegalData();
        legalData.setId(environment.getName());
        legalData.setDisplayName(environment.getDisplayName());
        legalData.setManager(hasMembers.isAdmin());
        legalData.setTos(environment.getTOS());
        legalData.setDp(environment.getDP());
        // Accepted only when every non-empty legal text has been accepted; an empty TOS or DP
        // string counts as nothing to accept, so an environment with neither is always reported as
        // accepted.
        legalData.setAccepted(
                (environment.getTOS().isEmpty() || hasMembers.isTOSAccepted()) && (environment.getDP().isEmpty() || hasMembers.isDPAccepted()));
        // The per-document flags are sent as-is, so a client can tell which of the two documents
        // still needs acceptance even when the combined flag is false.
        legalData.setAcceptedTOS(hasMembers.isTOSAccepted());
        legalData.setAcceptedDP(hasMembers.isDPAccepted());
        var cookie = new Cookies();
        legalData.setCookie(cookie);
        cookie.setAccepted(hasMembers.isCookiesAccepted());
        // Message and file start as empty strings so the response carries both fields even when
        // cookie notification is off or the message cannot be parsed.
        cookie.setMessage("");
        cookie.setFile("");
        if (environment.isCookiesNotify()) {
            cookie.setFile(environment.getCookies());
            // A malformed cookie message is only logged; the startup still completes with an empty
            // message rather than failing the whole request.
            try {
                if (!environment.getCookiesMessage().isEmpty()) {
                    // The cookie message is localized to the caller's locale, with the
                    // environment's configured cookie language as the fallback locale.
                    cookie.setMessage(JSONServices.i18nMessage(environment.getCookiesMessage(), locale, new Locale(environment.getCookiesLanguage())));
                }
            } catch (JsonParsingException e) {
                LoggerFactory.getLogger(UsersMngtResource.class).error("Cannot parse cookie message", e);
            }
        }
        legalData.setLegalInfo(environment.getLegalInfos());
        legalData.setMessage("");
        // Same rule as the cookie message: a privacy message that fails to parse is logged and
        // left empty, and the legal entry is still added.
        try {
            if (!environment.getPrivacyMessage().isEmpty()) {
                legalData.setMessage(
                        JSONServices.i18nMessage(environment.getPrivacyMessage(), locale, new Locale(environment.getPrivacyLanguage())));
            }
        } catch (JsonParsingException e) {
            LoggerFactory.getLogger(UsersMngtResource.class).error("Cannot parse legal message", e);
        }
        legalData.setFooterDisplay(environment.isFooterDisplay());
        // One LegalData entry is appended per call, so calling this once per environment yields
        // one legal entry per environment.
        startup.getLegal().add(legalData);
    }

    private void startupServicesCloud(Startup startup, Matrix matrix, Map<String, ComputingEnvironment> grantedPlatforms, String personId)
            throws MQLException, MatrixException {
        logger.debug("startupServicesCloud");

        var pcs = new PCS("startupServicesCloud");

        var serviceNames = new HashSet<String>();
        serviceNames.add(AppsMngtConstants.ServiceName.SPACE.name());
        serviceNames.add(AppsMngtConstants.ServiceName.SWYM.name());
        serviceNames.add(AppsMngtConstants.ServiceName.TAGGER.name());
        serviceNames.add(AppsMngtConstants.ServiceName.RTC.name());
        serviceNames.add("3DSEARCH");
        serviceNames.add("SMAExeCloudNDB");
        var patternNames = new HashSet<String>();
        patternNames.add("Service CEnv");
        patternNames.add("Service URL");
        patternNames.add("Service Name");

        // Only the listed service names and the three listed attributes are fetched, and only for
        // the granted platform names; a service of any other name is never returned here.
        Set<Service> services = ServiceUtil.fetchServicesPCS(matrix, grantedPlatforms.keySet(), serviceNames, patternNames);
        pcs.lap("fetchServicesPCS");

        var userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole();
        // Only the licensed and connected flags are read when a user role is fetched, which is all
        // the filter below needs.
        List attributes = new ArrayList<>();
        attributes.add(userRole.getAttrLicensed());
        attributes.add(userRole.getAttrConnected());

        // Caches user roles by name so each role is checked for existence and fetched at most
        // once, even when several services share an environment.
        var filledUserRoles = new HashMap<String, UserRole>();

        for (Service service : services) {
            logger.debug("found service {}", service.getServiceName());
            var ce = grantedPlatforms.get(service.getComputingEnvironment());
            // Services were fetched for the keys of the granted map, so a missing environment
            // means inconsistent data; it aborts the whole startup instead of skipping the
            // service.
            if (ce == null) {
                throw new MQLException("Environment " + service.getComputingEnvironment() + " should exist in granted platforms map");
            }
            var requestedUserRole = FactoryRepository.getInstance().getUserRoleRepository(matrix)
                    .getUserRole(ProductUtil.firstPlatformLicense(), personId, ce.getName());

            // A role that does not exist is never put in the map, so the lookup below yields null
            // for it.
            if (!filledUserRoles.containsKey(requestedUserRole.getName())
                    && FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(requestedUserRole)) {
                FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(requestedUserRole, attributes);
                filledUserRoles.put(requestedUserRole.getName(), requestedUserRole);
            }
            UserRole filledUserRole = filledUserRoles.get(requestedUserRole.getName());
            // A service is kept when the user has no role on that environment, when the role is
            // licensed, or when it is unlicensed but connected; only an existing role that is
            // neither licensed nor connected drops the service.
            if ((filledUserRole == null) || (filledUserRole.isLicensed() || (!filledUserRole.isLicensed() && filledUserRole.isConnected()))) {

                var svc = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
                svc.setId(ce.getName());
                svc.setDisplayName(ce.getDisplayName());
                svc.setUrl(service.getUrl());
                // The switch cases must match the names requested in serviceNames; the PASSPORT
                // and DSLS cases are not in that set and fall through to the default, which adds
                // nothing.
                switch (service.getServiceName()) {
                    case "SPACE":
                        startup.getCstorage().add(svc);
                        break;

                    case "TAGGER":
                        startup.getTagger().add(svc);
                        break;

                    case "3DSEARCH":
                        startup.getSearch().add(svc);
                        break;

                    case "SMAExeCloudNDB":
                        startup.getHpc().add(svc);
                        break;

                    case "RTC":
                        // Instant messaging uses its own type carrying an enabled flag, always
                        // true here, so the shared svc object is not used for RTC.
                        var rtcsvc = new ServiceWithEnabled();
                        rtcsvc.setId(ce.getName());
                        rtcsvc.setDisplayName(ce.getDisplayName());
                        rtcsvc.setUrl(service.getUrl());
                        rtcsvc.setEnabled(true);
                        startup.getInstantMessaging().add(rtcsvc);
                        break;

                    case "SWYM":
                        startup.getSwym().add(svc);
                        break;
                    case "PASSPORT":
                    case "DSLS":
                    default:
                        //nothing to process...
                        break;
                }
            } else {
                logger.debug("User Role {} is not licensed and not connected -> continue", filledUserRole.getName());
            }
        }
        pcs.lap("done").log();
    }

    private void startupServicesOnPremise(Startup startup, Matrix matrix, HttpServletRequest request) throws MQLException, MatrixException {
        // On premise there is a single environment named OnPremise; every service below carries
        // its name and display name as id and label.
        var ce = new ComputingEnvironment("OnPremise");
        matrix.fetch(ce);

        var svcCompass = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
        svcCompass.setId(ce.getName());
        svcCompass.setDisplayName(ce.getDisplayName());
        String enoviaURL = EnvPropertyUtil.getEnoviaURL(matrix.getContext());
        var enorootURL = "";
        if (enoviaURL.isEmpty()) {
            String scheme = request.getScheme();
            String serverName = request.getServerName();
            String contextPath = request.getContextPath();
            enorootURL = scheme + "://" + serverName + ":" + request.getServerPort() + contextPath;
            enorootURL = URLUtil.addSlashIfNeeded(enorootURL);

        } else {
            enorootURL = URLUtil.addSlashIfNeeded(enoviaURL) + URLUtil.stripFirstSlash(request.getContextPath());
        }
        svcCompass.setUrl(enorootURL);
        startup.getCstorage().add(svcCompass);

        String swymUrl = EnvPropertyUtil.getSwymURL(matrix.getContext());
        // Swym is added only when its URL is configured; the HPC, search and tagger entries are
        // always added, even when their property is empty.
        if (!swymUrl.isEmpty()) {
            var svcSwym = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
            svcSwym.setId(ce.getName());
            svcSwym.setDisplayName(ce.getDisplayName());
            svcSwym.setUrl(swymUrl);
            startup.getSwym().add(svcSwym);
        }
        var svcHpc = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
        svcHpc.setId(ce.getName());
        svcHpc.setDisplayName(ce.getDisplayName());
        svcHpc.setUrl(EnvPropertyUtil.getCOSURL(matrix.getContext()));
        startup.getHpc().add(svcHpc);

        var svcSearch = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
        svcSearch.setId(ce.getName());
        svcSearch.setDisplayName(ce.getDisplayName());
        svcSearch.setUrl(EnvPropertyUtil.getSearchURL(matrix.getContext()));
        startup.getSearch().add(svcSearch);

        var svcTagger = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
        svcTagger.setId(ce.getName());
        svcTagger.setDisplayName(ce.getDisplayName());
        // On premise the tagger entry points at the MYAPPS_URL property.
        svcTagger.setUrl(EnvPropertyUtil.getProperty(matrix.getContext(), "MYAPPS_URL"));
        startup.getTagger().add(svcTagger);
    }

    /**
     * Get support mode status of the specified user.
     *
     * <br>
     * <b>URL</b><br>
     * <code>GET https://my.server.example/enovia/resources/appsservices/user/supportmode?user=demo</code>
     *
     * <br>
     * <b>Parameters</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>user</td>
     * <td>The optional login of the user to get the support mode</td>
     * </tr>
     * <tr>
     * <td>userUid</td>
     * <td>The optional uid of the user to get the support mode</td>
     * </tr>
     * </table>
     *
     * <br>
     * <b>Response</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>200 OK</td>
     * <td><code>true</code> or <code>false</code></td>
     * </tr>
     * <tr>
     * <td>401 NOT AUTHORIZED</td>
     * <td>User not authenticated => no body</td>
     * </tr>
     * <tr>
     * <td>403 FORBIDDEN</td>
     * <td>User has not anygrant on the specified user's platforms</td>
     * </tr>
     * <tr>
     * <td>404 NOT FOUND</td>
     * <td>The specified user does not exist</td>
     * </tr>
     * <tr>
     * <td>500 SERVER ERROR</td>
     * <td>No body</td>
     * </tr>
     * </table>
     *
     * @param request the HTTP request
     * @param userLogin The optional login of the user to get the support mode
     * @param userUid The optional uid of the user to get the support mode
     * @return the HTTP response
     * @throws MatrixException
     */
    @GET
    @Path("/supportmode")
    @Produces({"application/ds-json", "application/json", "application/xml"})
    public Response getSupportMode(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("user") String userLogin,
            @DefaultValue("") @QueryParam("userUid") String userUid) throws MatrixException {
        var pcs = new PCS("get-user-supportmode");

        // The context is shut down in the finally block, so every return path below, including 404
        // and 403, releases it.
        var ctx = getAuthenticatedContext(request, false);
        final var matrix = new Matrix(ctx);
        pcs.lap("authenticate");

        logger.info(RestUtil.dump(request, matrix));

        try {
            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");

            // Find user in the session and user to fetch:
            var userInSession = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            Map<String, ComputingEnvironment> userPlatforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, userInSession);
            pcs.lap("managed");

            Person userToFetch = null;
            // The target user is looked up on an arbitrary managed platform; if the caller manages
            // no platform, no lookup happens and the response is 404.
            var anyPlatform = userPlatforms.values().stream().findFirst();
            if (anyPlatform.isPresent()) {
                userToFetch = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(matrix, userUid, userLogin, anyPlatform.get());
            }
            pcs.lap("user");
            if (userToFetch == null) {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(RestUtil.noCache()).build();
            }

            // Check user's platforms with grant:
            Map<String, ComputingEnvironment> userToFetchPlatforms = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, userToFetch);
            pcs.lap("granted");

            boolean hasGrant = false;
            // The caller may read the support mode only when at least one platform granted to the
            // target user is also managed by the caller.
            for (Map.Entry<String, ComputingEnvironment> platform : userToFetchPlatforms.entrySet()) {
                if (userPlatforms.containsKey(platform.getKey())) {
                    hasGrant = true;
                    break;
                }
            }
            if (!hasGrant) {
                logger.warn("User {} is not granted on any of the platforms managed by {}", userToFetch, userInSession);
                return RestResponse.forbidden();
            }

            // Any affinity value other than "true", compared ignoring case, is reported as
            // "false".
            String supportMode = AffinityUtil.fetch(matrix, userToFetch).getAffinity("supportMode").equalsIgnoreCase(
                    "true") ? "true" : "false";
            pcs.lap("affinity");

            matrix.commit();
            pcs.lap("commit").log();
            return Response.ok(supportMode).cacheControl(RestUtil.noCache()).build();
        } catch (MQLException e) {
            logger.error("Exception in GET /user/supportmode", e);
            // Only the MQL error path aborts explicitly; early returns before commit leave the
            // open transaction to the context shutdown.
            matrix.abortIfActive();
            return RestResponse.serverError(e.getMessage());
        } finally {
            ctx.shutdown();
        }
    }

    /**
     * Change support mode of the specified user.
     *
     * <br>
     * <b>URL</b><br>
     * <code>POST https://my.server.example/enovia/resources/appsservices/user/supportmode</code>
     *
     * <br>
     * <b>Parameters</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>user</td>
     * <td>The optional login of the user to change the support mode</td>
     * </tr>
     * <tr>
     * <td>userUid</td>
     * <td>The optional uid of the user to change the support mode</td>
     * </tr>
     * <tr>
     * <td>enable</td>
     * <td><code>true</code> or <code>false</code></td>
     * </tr>
     * </table>
     *
     * <br>
     * <b>Response</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>200 OK</td>
     * <td>{ "success": 200, "message": "Success"}</td>
     * </tr>
     * <tr>
     * <td>401 NOT AUTHORIZED</td>
     * <td>User not authenticated => no body</td>
     * </tr>
     * <tr>
     * <td>403 FORBIDDEN</td>
     * <td>User has not any grant on the specified user's platforms, or invalid CSRF token</td>
     * </tr>
     * <tr>
     * <td>404 NOT FOUND</td>
     * <td>The specified user does not exist</td>
     * </tr>
     * <tr>
     * <td>500 SERVER ERROR</td>
     * <td>No body</td>
     * </tr>
     * </table>
     *
     * @param request the HTTP request
     * @param userLogin The optional login of the user to change the support mode
     * @param userUid The optional uid of the user to change the support mode
     * @param enableStr to enable or disable support mode
     * @return the HTTP response
     * @throws MatrixException
     */
    @POST
    @Path("/supportmode")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({"application/ds-json", "application/json", "application/xml"})
    public Response setSupportMode(@Context HttpServletRequest request, @DefaultValue("") @FormParam("user") String userLogin,
            @DefaultValue("") @FormParam("userUid") String userUid, @DefaultValue("false") @FormParam("enable") String enableStr)
            throws MatrixException {
        var pcs = new PCS("post-user-supportmode");
        var nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());

        // Try-with-resources closes the context on every exit path, so there is no explicit
        // shutdown here.
        try (var ctx = getAuthenticatedContext(request, false)) {
            final var matrix = new Matrix(ctx);
            pcs.lap("authenticate");

            logger.info(RestUtil.dump(request, matrix));

            // The CSRF check runs before the transaction starts; a failing token raises
            // SecurityError, which is answered with 403.
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");

            // Find user in the session and user to modify:
            var userInSession = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            Map<String, ComputingEnvironment> userPlatforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, userInSession);
            pcs.lap("managed");

            Person userToFetch = null;
            var anyPlatform = userPlatforms.values().stream().findFirst();
            if (anyPlatform.isPresent()) {
                userToFetch = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(matrix, userUid, userLogin, anyPlatform.get());
            }
            pcs.lap("user");
            if (userToFetch == null) {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(RestUtil.noCache()).build();
            }

            // Check user's platforms with grant:
            Map<String, ComputingEnvironment> userToFetchPlatforms = ComputingEnvironmentUtil.fetchGrantedOrPendingPlatforms(matrix, userToFetch);
            pcs.lap("granted");

            boolean hasGrant = false;
            for (Map.Entry<String, ComputingEnvironment> platform : userToFetchPlatforms.entrySet()) {
                if (userPlatforms.containsKey(platform.getKey())) {
                    hasGrant = true;
                    break;
                }
            }
            if (!hasGrant) {
                logger.warn("User {} is not granted on any of the platforms managed by {}", userToFetch, userInSession);
                return RestResponse.forbidden();
            }

            // Update support mode:
            AffinityUtil.setAffinity(matrix, userToFetch, "supportMode",
                    enableStr.equals("false") ? "false" : "true");
            pcs.lap("update");

            // The compass ID is refreshed after the affinity is written and before commit, so both
            // changes are committed in one transaction.
            PersonServices.refreshCompassID(matrix, userToFetch);
            pcs.lap("refresh-compass").log();

            matrix.commit();
            pcs.lap("commit").log();
            // The message uses the same exact "false" test as the update, so the text always
            // matches the stored value.
            return RestResponse.success(enableStr.equals("false") ? nls.getMessage("support.deactivated") : nls.getMessage("support.actived"));
        } catch (SecurityError se) {
            logger.error("Exception in POST /user/supportmode", se);
            return RestResponse.error(Response.Status.FORBIDDEN.getStatusCode(), se.getMessage(), "Access forbidden");
        } catch (MQLException e) {
            logger.error("Exception in POST /user/supportmode", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Returns the list of last objects visited by the user in my applications
     *
     * <br>
     * <b>URL</b><br>
     * <code>GET https://203.0.113.1/myApps/resources/appsservices/user/objects</code>
     *
     * <br>
     * <b>Parameters</b><br>
     * none
     *
     * <br>
     * <b>Response</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>200 OK</td>
     * <td>{"objects":[{"id":"ID1","ctx":"CTX1","env":"ENV1", {"id":"ID2","ctx":"CTX2","env":"ENV2", ...]} }</td>
     * </tr>
     * <tr>
     * <td>401 NOT AUTHORIZED</td>
     * <td>User not authenticated => no body</td>
     * </tr>
     * <tr>
     * <td>500 SERVER ERROR</td>
     * <td>{ "success": 500, "message": "Server error"}</td>
     * </tr>
     * </table>
     *
     * @param request the HTTP request
     * @return the HTTP response
     * @throws MatrixException
     */
    @GET
    @Path("/objects")
    @Produces({"application/ds-json", "application/json", "application/xml"})
    public Response getLastObjects(@Context HttpServletRequest request) throws MatrixException {
        var pcs = new PCS("get-user-objects");

        var ctx = getAuthenticatedContext(request, false);
        final var matrix = new Matrix(ctx);
        pcs.lap("authenticate");

        logger.info(RestUtil.dump(request, matrix));

        try {
            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");

            // Find user in the session:
            var userInSession = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

            // Collect the last objects visited by the user, skipping incomplete entries:
            List<Map<String, String>> lastObjects = AffinityUtil.getLastObjectList(matrix, userInSession);
            LastObjectsList objects = new LastObjectsList();
            // Entries missing any of id, ctx or env are skipped silently, so the list may be
            // shorter than the stored one; the original order is kept.
            for (Map<String, String> object : lastObjects) {
                String id = object.get("id");
                String ctxo = object.get("ctx");
                String env = object.get("env");
                if (id != null && ctxo != null && env != null) {
                    LastObject obj = new LastObject();
                    obj.setId(id);
                    obj.setCtx(ctxo);
                    obj.setEnv(env);
                    objects.getObjects().add(obj);
                }
            }

            // Nothing is written here, but the transaction is still committed before the response
            // is built.
            matrix.commit();
            pcs.lap("commit").log();
            return Response.ok(objects).cacheControl(RestUtil.noCache()).build();
        } catch (MQLException e) {
            logger.error("Exception in GET /user/objects", e);
            matrix.abortIfActive();
            return RestResponse.serverError(e.getMessage());
        } finally {
            ctx.shutdown();
        }
    }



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
				Map<Product, Product> prerequisiteMap = new PackagingServices().prerequisite(session, env);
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
				processes.setCount(allProcesses.size());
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


	/**
	 * Fills one role Process for a user and environment; returns false when the role must be
	 * hidden. For prerequisites it recurses through handleRolePrereqAnd/Or with a fresh Process
	 * and an empty custom role list, so nested prerequisites are never matched as custom roles.
	 */
	private boolean handleRole(Matrix matrix, Person p, com.lanvebex.i3dx.appsservices.dto.Process process, License license, ComputingEnvironment computingEnvironment, ComputingEnvironment wuComputingEnvironment, ProductComparator productComparator, Map<License, Set<String>> licensesGroups, Assignation assignation, AvailabilityEnvironments availabilityEnvironments, DSLSInfosUserEnvironments dslsInfosEnvironments, DSLSInfosEnvironments dslsInfos, Map<String, Application> applications, DateFormatter df, NLSCatalog nls, List<Role> customRoles, boolean glOnly, boolean all, Map<com.lanvebex.i3dx.appsservices.dto.Process, Set<String>> groups) throws MatrixException, MQLException {
		logger.trace("Handle for user {} role {}", p, license.getUid());

		boolean isCustomRole = ProductUtil.isCustomRole(license.getProduct());
		boolean isCrossCompany = UserRoleServices.isCrossCompany(license.getTrigram());
	
		// For a custom role the fields are set only if a role in customRoles has the same name as
		// the product. With no match, id, uid and name stay unset.
		if (isCustomRole) {
			for (Role role : customRoles) {
				if (role.getName().equals(license.getProduct().getName())) {
					process.setId(role.getName());
					process.setUid(computingEnvironment.getName() + ":" + role.getName());
					process.setDescription(StringUtil.escapeBRSafe(role.getRoleDescription()));
					process.setIcon(StringUtil.escape(role.getRoleIcon()));
					process.setName(StringUtil.escape(license.getProduct().getTitle()));
					process.setCustom(true);
					break;
				}
			}
		} else {
			process.setId(license.getUid());
			process.setUid(computingEnvironment.getName() + ":" + license.getUid());
			process.setName(license.getProduct().getTitle());
			process.setCustom(false);
			process.setLicensed(license.isLicensed()); 

			if ((computingEnvironment.isCrossCompany()) || (computingEnvironment.isWU())) {
				if (computingEnvironment.isWU()) {
					process.setRestricted(false);
				} else {
					process.setRestricted(license.isRestricted());
				}

				if ((isCrossCompany) || (computingEnvironment.isWU())) {
					process.setCrossCompany(true);
					if (isCrossCompany) {
						// Check if license is disabled
						for (License licens : assignation.getLicenses(p.getName(), computingEnvironment.getName())) {
							// A cross company role is flagged disabled when any cross company
							// license assigned to the user in this environment is unlicensed and
							// has no availability entry or zero free seats. The availability
							// lookup is done with the assigned license, but the licensed check
							// uses the role license.
							if (UserRoleServices.isCrossCompany(licens.getTrigram()) && isLicensedDisabled(license, availabilityEnvironments.get(computingEnvironment.getName()).get(licens))) {
								process.setLicensedDisabled(true);
								break;
							}
						}
					}
				} else {
					process.setCrossCompany(false);
				}
			}
		}
		process.setTrigram(license.getTrigram());
		
		process.setType(computingEnvironment.isPlatform() ? "WA" : "WU"); 
		process.setA2x(license.isA2x()); 
		process.setPlatform(computingEnvironment.getName()); 
		process.setPlatformName(computingEnvironment.isPlatform() ? computingEnvironment.getDisplayName() : nls.getMessage(computingEnvironment.getDisplayName()));
		process.setLabel("");
		if (computingEnvironment.isWU()) {
			Set<String> groupsSet = licensesGroups.get(license);
			if (groupsSet != null) {
				// The WU suffix " (envName)" is added only when the license belongs to more than
				// one group, or always for the InternalDS trigram. Example: env "WU1" with two
				// groups turns "Title" into "Title (WU1)". The inner isWU() test is always true
				// here.
				process.setLabel((computingEnvironment.isWU() ? (groupsSet.size() <= 1 && !license.getTrigram().equals("InternalDS")) ? "" : " (" + computingEnvironment.getName() + ")" : ""));
				process.setName(process.getName() + process.getLabel());
			}
		}
		if ((applications != null) && (!applications.isEmpty())) {
			for (String name : license.getProduct().getDerivative()) {
				// Check if derivative belongs to PI
				Application a = applications.get(name);
				if (a != null) {
					ApplicationDTO app = new ApplicationDTO();
					app.setId(a.getName());
					app.setUid(computingEnvironment.getName() + ":" + a.getName());
					app.setTitle(a.getDisplayName());
					app.setName(a.getDisplayName());
					process.getApplications().add(app);
				}
			}
		}

		process.setApps(process.getApplications().size()); // Apps

		process.setOption(ProductUtil.isOption(license.getProduct()));
		process.setSelfexp(false);
		process.setCasual(license.getCasual());
		process.setDsls(false);
		process.setTotal(0);
		process.setFree(0);
		process.setUsed(0);
		process.setRemove(false);
		process.setPrivate(true);
		process.setStart("");
		process.setExpire("");

		if (ProductUtil.platformLicenseSet().contains(license.getTrigram())) {
			process.setIsPlatform(true);
		}
		
		process.setGranted(!assignation.getUsers(computingEnvironment.getName(), license).isEmpty());

		DSLSInfosUser dslsInfosUser = dslsInfosEnvironments.get(computingEnvironment.getName());

		DSLSLicenseUsage dslsLicenseUsage = dslsInfosUser.get(license);

		if (dslsLicenseUsage != null) {
			// A usage that exists but is not recyclable hides the role, so none of the settings
			// below it take effect.
			if (dslsLicenseUsage.isRecyclable()) {
				process.setDsls(true); // Available but unassigned
				process.setStart(df.getShort(dslsLicenseUsage.getGrant())); // Grant
				process.setStartLong(df.getLong(dslsLicenseUsage.getGrant())); // Grant (date)
				process.setExpire(df.getShort(dslsLicenseUsage.getExpire())); // Expire
				process.setExpireLong(df.getLong(dslsLicenseUsage.getExpire())); // Expire (date)
				Map.Entry<Boolean, String> whyRemove;
				// Only non-casual licenses (casual == 0) ask whether the grant can be released.
				// The answer is cached on the usage object, so later calls for the same usage skip
				// the PersonServices lookup. Casual licenses are always removable.
				if (license.getCasual() == 0) {
					if (dslsLicenseUsage.getReleasableInformation() == null) {
						whyRemove = PersonServices.isReleasabled(dslsLicenseUsage.getGrant(), p.getLogin(matrix), computingEnvironment, license.getTrigram());
						dslsLicenseUsage.setReleasableInformation(whyRemove);
					} else {
						whyRemove = dslsLicenseUsage.getReleasableInformation();
					}
					
					process.setRemove(whyRemove.getKey()); // Removable
					process.setLocked(!whyRemove.getKey());

					process.setHelpMessage(nls.getMessage(whyRemove.getValue()));
				} else {
					process.setRemove(true);
					process.setLocked(false);
				}
				Availability avail = availabilityEnvironments.get(computingEnvironment.getName()).get(license);
				if (avail != null) {
					process.setTotal(avail.getTotal()); // Total
					process.setFree(avail.getFree()); // Free
					// Used is total minus free. Example: total 10 and free 3 give used 7.
					process.setUsed(avail.getTotal() - avail.getFree()); // Used
				}
				process.setWithLicenses(true);
			} else {
				return false;
			}
		} else { // assigned to user (not dsls) (WA: filter in prereq-and) 
			process.setRemove(true);
			process.setLocked(false);

			Availability avail = availabilityEnvironments.get(computingEnvironment.getName()).get(license);
			DSLSLicense dslsLicense = avail != null ? avail.getDSLSLicense() : null;
			if (dslsLicense != null) {
				process.setDsls(true);

				Availability avail2 = availabilityEnvironments.get(computingEnvironment.getName()).get(license);
				if (avail2 != null) {
					process.setTotal(avail2.getTotal()); // Total
					process.setFree(avail2.getFree()); // Free
					process.setUsed(avail2.getTotal() - avail2.getFree()); // Used

					// The expiry date of the DSLS pool is shown only while at least one seat is
					// still free.
					if (avail2.getFree() > 0) {
						process.setExpire(df.getShort(dslsLicense.getExpire())); // Expire
						process.setExpireLong(df.getLong(dslsLicense.getExpire())); // Expire (date)
					}
				}
				process.setWithLicenses(true);
			} else { // Application granted to user does not exist in DSLS pool 	
				if (isCustomRole) {
					logger.debug("License {} is a custom role do nothing: the license does not exist in dsls", license.getTrigram());
					process.setWithLicenses(true);
				} else if (!assignation.getUsers(computingEnvironment.getName(), license).isEmpty()) {
					logger.trace("License {} does not exist in DSLS but is granted to user", license.getTrigram());

					// Check if non-recyclable is assigned (mean self exp)
					if (dslsInfosUser.get(LicenseUtil.toNotRecyclable(license)) != null) {
						// Selfexp active (DSLS)
						logger.trace("License {} exists in DSLS as a self experience in DSLS, hide license here", license);
						return false;
					} else {
						logger.trace("License {} does not exist in DSLS as a self experience, this license has probably expired", license.getTrigram());

						// Active licensed with expired date: let 3DS roles with expired date
						process.setWithLicenses(true);
						// Outside "all" mode, a granted but unlicensed role stays listed with
						// withLicenses false.
						if ((!all) && (!license.isLicensed())) {
							// The role shall not be displayed (only in safe mode / reduce mode)
							process.setWithLicenses(false);
						}
					}
				} else {
					// A role that is not granted and not in the pool is hidden in "all" or glOnly
					// mode, and also when it is a web-only, non cross company product. Otherwise
					// it is listed as unlicensed.
					if ((all) || (glOnly) || ((!license.getProduct().isRichClient()) && (!isCrossCompany))) {
						logger.trace("License {} is a non-cross company WA license or Prereq are not satisfied: hide role", license.getTrigram());

						return false;
					} else {
						process.setWithLicenses(false);
						process.setLicensed(false);
					}
				}
			}
		}

		// A license with groups is recorded in the shared groups map and locked. This overrides
		// any removable or locked state set above.
		if (!license.getGroups().isEmpty()) {
			groups.put(process, Util.csvToSet(license.getGroups()));
			process.setLocked(true);
		} 

		// Availability mirrors whether a DSLS pool entry was found for this license.
		process.setAvailable(process.isDsls()); 

		ProcessPrereq processPrereq = new ProcessPrereq();
		processPrereq.setType(license.getProduct().getPrereq().isConjunction() ? "and" : "or");
		if (license.getProduct().getPrereq().isEmpty()) {
			logger.trace("Prereq DOES NOT exists for license {}", license.getTrigram());

			processPrereq.setEmpty(true);
			process.setPrereq(processPrereq);
		} else {
			boolean richClientPrereq = true;
			// Only the requesting environment decides this. In WU, prerequisites that are all
			// web-only count as no prerequisite.
			if (wuComputingEnvironment.isWU()) {
				// WU: a role without rich client prerequisites is handled as having none
				richClientPrereq = false;
				for (Product product : license.getProduct().getPrereq().getSorted(productComparator)) {
					if (product.isRichClient()) {
						richClientPrereq = true;
					}
				}
			}
			if (!richClientPrereq) {
				processPrereq.setEmpty(true);
				process.setPrereq(processPrereq);
			} else { // Prereq existing
				logger.trace("Prereq exists for license {}", license.getTrigram());

				// The return value then comes from the prerequisite handler, which also replaces
				// the prereq object on this process.
				if (processPrereq.getType().equals("and")) {
					return handleRolePrereqAnd(matrix, p, process, license, computingEnvironment, wuComputingEnvironment, productComparator, licensesGroups, assignation, availabilityEnvironments, dslsInfosEnvironments, dslsInfos, applications, df, nls, glOnly, all, groups);
				}
				return handleRolePrereqOr(matrix, p, process, license, computingEnvironment, wuComputingEnvironment, productComparator, licensesGroups, assignation, availabilityEnvironments, dslsInfosEnvironments, dslsInfos, applications, df, nls, glOnly, all, groups);
			}
		}
		return true;
	}

	/**
	 * Process for WA env to identify if license is disabled.
	 */
	private boolean isLicensedDisabled(License license, Availability avail) {
		return (!license.isLicensed() && (avail == null || avail.getFree() == 0));
	}

	/**
	 * Process for managing prerequisite rule - And.
	 */
	private boolean handleRolePrereqAnd(Matrix matrix, Person p, com.lanvebex.i3dx.appsservices.dto.Process process, License atomicLicense, ComputingEnvironment computingEnvironment, ComputingEnvironment wuComputingEnvironment, ProductComparator productComparator, Map<License, Set<String>> licensesGroups, Assignation assignation, AvailabilityEnvironments availabilityEnvironments, DSLSInfosUserEnvironments dslsInfosEnvironments, DSLSInfosEnvironments dslsInfos, Map<String, Application> applications, DateFormatter df, NLSCatalog nls, boolean glOnly, boolean all, Map<com.lanvebex.i3dx.appsservices.dto.Process, Set<String>> groups) {
		try {
			ProcessPrereq prereq = new ProcessPrereq();
			prereq.setType(atomicLicense.getProduct().getPrereq().isConjunction() ? "and" : "or");
			process.setPrereq(prereq);

			// Start from the first (sorted), then keep the one with the most prerequisites
			int maxPrereq = 0;
			// The first sorted product is the fallback when no candidate has more prerequisites
			// than 0. The candidate with the most prerequisites wins, and on a tie the earlier
			// sorted one is kept. In WU only rich client products count as candidates.
			Product prepare = atomicLicense.getProduct().getPrereq().getSorted(productComparator).first();
			for (Product product : atomicLicense.getProduct().getPrereq().getSorted(productComparator)) {
				if (product.isRichClient() || (!wuComputingEnvironment.isWU())) {
					if (product.getPrereq().get().size() > maxPrereq) {
						maxPrereq = product.getPrereq().get().size();
						prepare = product;
					}
				}
			}

			com.lanvebex.i3dx.appsservices.dto.Process p2 = new com.lanvebex.i3dx.appsservices.dto.Process();	
			// A rich client prerequisite is evaluated in the WA environment; any other is
			// evaluated in the requesting environment.
			if (handleRole(matrix, p, p2, new License(prepare.getName(), atomicLicense.getCasual(), prepare), (prepare.isRichClient() ? computingEnvironment : wuComputingEnvironment), wuComputingEnvironment, productComparator, licensesGroups, assignation, availabilityEnvironments, dslsInfosEnvironments, dslsInfos, applications, df, nls, new ArrayList<Role>(), glOnly, all, groups)) {
				// OBS distinction between WA et WU -> wuComputingEnvironment refers to the environment where the role has been requested -> computingEnvironment is the pointer to the WA environment to handle correct displays
				if ((all) || (glOnly && p2.isWithLicenses()) || (!glOnly && (p2.isWithLicenses() || atomicLicense.getProduct().isRichClient() || UserRoleServices.isCrossCompany(atomicLicense.getProduct().getName())))) {
					prereq.getProcess().add(p2);
				}
			} else {
				// Default process -> break, do not stay role does not exists
				if (atomicLicense.getProduct().getPrereq().isConjunction()) {
					return false;
				}
			}

			if ((atomicLicense.getProduct().getPrereq().isDisjunction()) && (prereq.getProcess().isEmpty())) {
				return false;
			}
			prereq.setEmpty(prereq.getProcess().isEmpty());

		} catch (MatrixException | MQLException e) {
			return false;
		}
		return true;
	}

	/**
	 * Process for managing prerequisite rule - Or.
	 */
	private boolean handleRolePrereqOr(Matrix matrix, Person p, com.lanvebex.i3dx.appsservices.dto.Process process, License atomicLicense, ComputingEnvironment computingEnvironment, ComputingEnvironment wuComputingEnvironment, ProductComparator productComparator, Map<License, Set<String>> licensesGroups, Assignation assignation, AvailabilityEnvironments availabilityEnvironments, DSLSInfosUserEnvironments dslsInfosEnvironments, DSLSInfosEnvironments dslsInfos, Map<String, Application> applications, DateFormatter df, NLSCatalog nls, boolean glOnly, boolean all, Map<com.lanvebex.i3dx.appsservices.dto.Process, Set<String>> groups) {
		try {
			ProcessPrereq prereq = new ProcessPrereq();
			prereq.setType(atomicLicense.getProduct().getPrereq().isConjunction() ? "and" : "or");
			process.setPrereq(prereq);

			// The HashSet removes duplicate products but drops the sorted order, so the order of
			// the prerequisite entries is not stable.
			Set<Product> deduplicate = new HashSet<Product>();
			deduplicate.addAll(atomicLicense.getProduct().getPrereq().getSorted(productComparator));

			for (Product product : deduplicate) {
				if (product.isRichClient() || (!wuComputingEnvironment.isWU())) {
					com.lanvebex.i3dx.appsservices.dto.Process p2 = new com.lanvebex.i3dx.appsservices.dto.Process();
					if (handleRole(matrix, p, p2, new License(product.getName(), atomicLicense.getCasual(), product), (product.isRichClient() ? computingEnvironment : wuComputingEnvironment), wuComputingEnvironment, productComparator, licensesGroups, assignation, availabilityEnvironments, dslsInfosEnvironments, dslsInfos, applications, df, nls, new ArrayList<Role>(), glOnly, all, groups)) {
						// OBS distinction between WA et WU --> wuComputingEnvironment refers to the environment where the role has been requested --> computingEnvironment is the pointer to the WA environment to handle correct displays
						if ((all) || (glOnly && p2.isWithLicenses()) || (!glOnly && (p2.isWithLicenses() || atomicLicense.getProduct().isRichClient() || UserRoleServices.isCrossCompany(atomicLicense.getProduct().getName())))) {
							prereq.getProcess().add(p2);
						}
					} else {
						// Default process -> break, do not stay role does not exists
						if (atomicLicense.getProduct().getPrereq().isConjunction()) {
							return false;
						}
					}
				}
			}
			if ((atomicLicense.getProduct().getPrereq().isDisjunction()) && (prereq.getProcess().isEmpty())) {
				// There is no one valid prerequisite - role shall be removed
				logger.error("Disjunction role {} has no valid prerequisite", atomicLicense.getUid());
				return false;
			}
			prereq.setEmpty(prereq.getProcess().isEmpty());

		} catch (MatrixException | MQLException e) {
			return false;
		}
		return true;
	}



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
