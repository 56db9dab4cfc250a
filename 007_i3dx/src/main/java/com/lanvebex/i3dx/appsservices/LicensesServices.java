package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUser;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.AdminObject;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.RoleConfig;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.dto.GrantLicenseEnv;
import com.lanvebex.i3dx.appsservices.dto.GrantLicenseUser;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.exception.RestException.errorRest;
import com.lanvebex.i3dx.appsservices.federation.UserRoleSynchronizationThread;
import com.lanvebex.i3dx.appsservices.platform.CrossCompanyServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender.RESULT;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackData;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackDataUser;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.user.UserStatus;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;
import com.lanvebex.i3dx.printservices.PrintServices;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class LicensesServices.
 */
public class LicensesServices {

	/**
	 * The Class LicensesGrantStatus.
	 */
	public static class LicensesGrantStatus {
		
		/** The person. */
		public Person person;
		
		/** The license. */
		public License license;
		
		/** The environment. */
		public ComputingEnvironment environment;
		
		/** The code. */
		public int code = -1;
		
		/** The message. */
		public String message = "";

		/**
		 * Instantiates a new licenses grant status.
		 *
		 * @param person the person
		 * @param license the license
		 * @param environment the environment
		 */
		public LicensesGrantStatus(Person person, License license, ComputingEnvironment environment) {
			super();
			this.person = person;
			this.license = license;
			this.environment = environment;
		}
		
	}

	/** The logger. */
	private static final Logger logger = LoggerFactory.getLogger(LicensesServices.class);
	
	/**
	 * Gets the managed computing environment for user and by environments.
	 *
	 * @param matrix the matrix
	 * @param currentUser the current user
	 * @param envNames the env names
	 * @return the managed computing environment for user and by environments
	 */
	private static Map<String, ComputingEnvironment> getManagedComputingEnvironmentForUserAndByEnvironments(
			Matrix matrix, Person currentUser, Set<String> envNames) {
		// Keeps only the environments where currentUser is admin; a lookup failure is logged and
		// counts as not admin, so that environment is dropped rather than aborting the whole call.
		return envNames.stream().filter(name -> {
			boolean isAdmin = false;
			ComputingEnvironment currentEnv = new ComputingEnvironment(name);
			try {
				isAdmin = PersonUtil.isAdmin(matrix, currentUser, currentEnv);
			} catch (MatrixException | MQLException e) {
				logger.error("MQLException", e);
			}
			return isAdmin;
		}).map(name -> {
			ComputingEnvironment obj = new ComputingEnvironment(name);
			try {
				matrix.existsAndFetch(obj);
			} catch (MQLException e) {
				logger.error("MQLException", e);
			}
			return obj;
		}).collect(Collectors.toMap(BusinessObject::getName, obj -> obj));
	}

	/**
	 * Grant licenses.
	 *
	 * @param matrix the matrix
	 * @param persons the persons
	 * @param licensesJson the licenses json
	 * @param platformName the platform name
	 * @param locale the locale
	 * @return the grant license
	 * @throws Exception the exception
	 */
	public static GrantLicense grantLicenses(Matrix matrix, List<Person> persons, String licensesJson,
			String platformName, Locale locale) throws Exception {
		// An empty group means the grant is not tied to any group.
		return grantLicenses(matrix, persons, licensesJson, platformName, "", locale);
	}
	
	/**
	 * Grant licenses.
	 *
	 * @param matrix the matrix
	 * @param persons the persons
	 * @param licensesJson the licenses json
	 * @param platformName the platform name
	 * @param group the group
	 * @param locale the locale
	 * @return the grant license
	 * @throws Exception the exception
	 */
	public static GrantLicense grantLicenses(Matrix matrix, List<Person> persons, String licensesJson,
			String platformName, String group, Locale locale) throws Exception {
		// The JSON is parsed into a map from environment name to the licenses requested on it; no
		// sender or manager is given, so the manager defaults to the connected user further down.
		return grantLicenses(matrix, persons, LicenseUtil.parseLicensesJson(matrix, licensesJson), platformName, group, locale, null, null, new HashSet<>());
	}

	public static GrantLicense grantLicenses(Matrix matrix, List<Person> persons, Map<String, Set<License>> licenses,
			String platformName, Locale locale, UserPushRequestSender sender, Person manager) throws Exception {
		return grantLicenses(matrix, persons, licenses, platformName, "", locale, sender, manager, new HashSet<>());
	}
	
	/**
	 * Grant licenses.
	 *
	 * @param matrix the matrix
	 * @param persons the persons
	 * @param licenses the licenses
	 * @param platformName the platform name
	 * @param locale the locale
	 * @return the grant license
	 * @throws Exception the exception
	 */
	public static GrantLicense grantLicenses(Matrix matrix, List<Person> persons, Map<String, Set<License>> licenses,
			String platformName, Locale locale) throws Exception {
		return grantLicenses(matrix, persons, licenses, platformName, "", locale, null, null, new HashSet<>());
	}
	
	/**
	 * Grant licenses.
	 *
	 * @param matrix the matrix
	 * @param persons the persons
	 * @param licenses the licenses
	 * @param platformName the platform name
	 * @param locale the locale
	 * @param extraLicenses the extra licenses
	 * @return the grant license
	 * @throws Exception the exception
	 */
	public static GrantLicense grantLicenses(Matrix matrix, List<Person> persons, Map<String, Set<License>> licenses,
			String platformName, Locale locale, Set<License> extraLicenses) throws Exception {
		return grantLicenses(matrix, persons, licenses, platformName, "", locale, null, null,
				extraLicenses);
	}

	/**
	 * Grant licenses.
	 *
	 * @param matrix the matrix
	 * @param persons the persons
	 * @param licenses the licenses
	 * @param platformName the platform name
	 * @param group the group
	 * @param locale the locale
	 * @param sender the sender
	 * @param manager the manager
	 * @param extraLicenses the extra licenses
	 * @return the grant license
	 * @throws Exception the exception
	 */
	public static GrantLicense grantLicenses(Matrix matrix, List<Person> persons, Map<String, Set<License>> licenses,
			String platformName, String group, Locale locale, UserPushRequestSender sender, Person manager,
			Set<License> extraLicenses)
			throws Exception {
		// Main grant entry point. The platform is granted first and WUs afterwards. Persons denied
		// on the platform are removed from the caller's list before the WU step, so the persons
		// list passed in is modified.
		logger.debug("list of licensesToGrant on [{}] : {}", licenses.keySet(), licenses.values());

		// Both checks run before any transaction is opened, so nothing needs to be aborted when
		// they fail.
		if (licenses.isEmpty())
			throw new RestException("argument user has wrong value", errorRest.BadRequest);
		if (persons.isEmpty())
			throw new RestException("argument user has wrong value", errorRest.BadRequest);

		final PCS pcs = new PCS("grantLicenses");

		// A transaction the caller already opened is reused, and it is committed further down
		// after the availability check.
		if (!matrix.isTransactionActive())
			matrix.beginTransactionReadWrite();
		pcs.lap("transaction");

		pcs.lap("fetchCE-start");
		// Only these attributes are selected on the platform; the later tests on platform type,
		// cross company and name depend on them.
		Set<String> set = new HashSet<>();
		set.add("Environment Name");
		set.add("Environment Type");
		set.add("CrossCompany");
		set.add("Environment Onlineinstance");
		final ComputingEnvironment environment = ComputingEnvironmentUtil.fetchOnePlatformWithSelect(matrix,
				platformName, set);

		if (environment == null) {
			logger.error("Could not find platform for this enter : {}", platformName);
			matrix.abort();
			throw new RestException("the platform was not found", errorRest.Error);
		}

		pcs.lap("fetchCE-end");

		// platform is OK

		// fill prerequisites products on licenses
		final Map<Product, Product> prerequisites = new PackagingServices().prerequisite(matrix, environment);

		pcs.lap("products");

		// Build Set of all licenses to grant
		LicenseUtil.hydrateDeep(licenses.values(), prerequisites);
		if (!extraLicenses.isEmpty())
			LicenseUtil.hydrate(extraLicenses, prerequisites);

		pcs.lap("licenses");

		// Get user who grant the license
		if (manager == null)
			manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

		logger.debug("manager is {}", manager);

		// Check if user has the right to grant licenses
		// Check if user is admin level minimum on these env

		Map<String, ComputingEnvironment> environments = getManagedComputingEnvironmentForUserAndByEnvironments(matrix,
				manager, new HashSet<String>(licenses.keySet()));

		logger.debug("value of managed Env : {}", environments.keySet());

		pcs.lap("getManagedComputingEnvironmentForUserAndByEnvironments");

		Set<ComputingEnvironment> wus = new HashSet<>();
		Set<License> licensesToGrant = new HashSet<>();

		// Every requested environment has to be managed by the manager. The only fallback is a DS
		// admin session, and even then the environment must exist; any failure aborts the
		// transaction before throwing.
		for (Map.Entry<String, Set<License>> entry : licenses.entrySet()) {
			ComputingEnvironment env = environments.get(entry.getKey());
			if (env == null) {
				logger.warn("User {} tries to grant licenses on env {} but he is not admin of this env", manager,
						entry.getKey());
				if (!matrix.isAuthenticatedAsDSAdmin()) {
					matrix.abortIfActive();
					throw new RestException(errorRest.Forbidden);
				}

				logger.debug("User {} is authenticated as DS Admin", manager);
				env = new ComputingEnvironment(entry.getKey());
				if (!matrix.exists(env)) {
					matrix.abortIfActive();
					throw new RestException("argument user has wrong value", errorRest.BadRequest);
				}

				matrix.fetch(env);
			}

			// A platform key in the request must be the input platform itself. Licenses for
			// another platform are rejected, not silently skipped.
			if (env.isPlatform() && (!env.getName().equals(environment.getName()))) {
				logger.error("User {} tries to grant licenses on platform {} but input platform is {}", manager, env,
						environment);
				matrix.abortIfActive();
				throw new RestException(
						"input platform is " + environment.getName() + " and license platform is " + env.getName(),
						errorRest.BadRequest);
			}

			if (env.isWU())
				wus.add(env);

			for (License license : entry.getValue()) {
				// Licenses that are not recyclable are refused here, and the refusal fails the
				// whole request, not just that license.
				if (!license.isRecyclable()) {
					matrix.abortIfActive();
					throw new RestException("cannot grant self experiences here", errorRest.BadRequest);
				}

				licensesToGrant.add(license);
			}
		}

		pcs.lap("licensesBis");

		pcs.lap("assignation-start");

		// The first argument is passed as null and the product set is built from the requested
		// environment names; this is the current assignation of every target person on those
		// environments.
		Assignation assignation = UserRoleUtil.getProductsWithAllParam(matrix, null, licenses.keySet(),
				persons.stream()
				.map(person -> person.getName())
				.collect(Collectors.toSet()));

		pcs.lap("assignation-end");

		// Fill real prereq of licenses
		LicenseUtil.hydrate(assignation.getLicenses(), prerequisites);

		pcs.lap("licenses");

		pcs.lap("availability-start");

		// Check license availability
		// For each Env, the number of available process is calculated
		final AvailabilityEnvironments envAvailability;
		// On premise, availability is computed from the assignation. Otherwise it is computed only
		// for the licenses being granted, plus every cross company role.
		if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
			envAvailability = AvailabilityServices.availability(matrix, licenses.keySet(), assignation);
		else {
			// Cross company roles are checked with the casual value of an arbitrary requested
			// license, taken from iterator().next(). That assumes all requested licenses share one
			// casual value.
			final int casualValue = licensesToGrant.iterator().next().getCasual();
			// add all the cross company roles to the licenses checked for availability
			final Set<License> ccLicenses = FactoryRepository.getInstance().getUserRoleRepository(matrix).getCrossCompanyRoles().stream().map(ccr->new License(ccr,casualValue)).collect(Collectors.toSet());
			// licensesToGrant gets the cross company roles only to size the availability check;
			// the set is not used for granting afterwards.
			licensesToGrant.addAll(ccLicenses);
			envAvailability = AvailabilityServices.availabilityForEnvsForLicenses(matrix, licenses.keySet(), licensesToGrant);
		}
		pcs.lap("availability-end");

		// The availability snapshot is taken, so the read transaction ends here. Each per-user
		// grant below opens its own transaction.
		matrix.commit(); // commit soon

		pcs.lap("commit");

		// Here count the number of customs and regulars licenses for warning
		// Result for each processes
		final Map<String, Object> result = new HashMap<>();
		int countCustom = 0;
		int countRegular = 0;

		final Map<String, Map<String, UserStatus>> status = new HashMap<>();
		result.put("status", status);

		// Counters decide the "custom." message prefix. A custom app counts as custom only when it
		// is not also a custom role; everything else counts as regular.
		if (environment.isPlatform()) {
			Set<License> lics = LicenseUtil.hydrated(licenses.get(environment.getName()));
			if (lics != null && !lics.isEmpty()) {
				for (License license : lics)
					if (ProductUtil.isCustomApp(license.getProduct()) && !ProductUtil.isCustomRole(license.getProduct()))
						countCustom++;
					else
						countRegular++;

				final List<Person> koPersons = new ArrayList<>();
				logger.trace("Grant license {} to {} on platform {}", lics, persons, platformName);
				// Grant on platform
				status.put(environment.getName(),
						grantProcessesOnPlatform(matrix, persons, environment, lics, assignation,
								envAvailability.get(environment.getName()), group, koPersons, sender, extraLicenses));
				logger.trace("Users KO are {} on platform {}", koPersons, platformName);
				// Persons denied on the platform are dropped here, so they are not granted on any
				// WU either.
				persons.removeAll(koPersons);
			}

			pcs.lap("platform");
		}

		// The WU step only runs when at least one requested environment is a WU and someone is
		// still left after the platform step.
		if (!wus.isEmpty() && !persons.isEmpty()) {

			// Get current granted and environment info

			if (environment.isPlatform()) {

				// The platform key is added to the caller's map so the second assignation also
				// returns what was just granted on the platform. This mutates the licenses
				// argument.
				if (!licenses.keySet().contains(environment.getName())) {
					licenses.put(environment.getName(), new HashSet<>());
				}

				pcs.lap("assignation-start-2");

				// The assignation is refetched because the platform grant above changed what users
				// own. WU prerequisites are then checked against the current state.
				assignation = UserRoleUtil.getProductsWithAllParam(matrix, null, licenses.keySet(),
						persons.stream()
						.map(person -> person.getName())
						.collect(Collectors.toSet()));
				
				pcs.lap("assignation-end-2");

				// Fill real prereq of licenses
				LicenseUtil.hydrate(assignation.getLicenses(), prerequisites);

				pcs.lap("licenses");
			}

			for (final ComputingEnvironment wu : wus) {
				final Set<License> lics = licenses.get(wu.getName());
				if (lics != null && !lics.isEmpty()) {

					// WU licenses are all counted as regular, whether or not they are custom.
					countRegular += lics.size();
					final Map<String, UserStatus> wuStatus = new HashMap<>();
					status.put(wu.getName(), wuStatus);
					// Grant wu
					for (Person p : persons) {
						logger.trace("Grant license {} to {} on environment {}", lics, p.getName(), wu.getName());
						// Statuses are keyed by login, not by person name. The platform step uses
						// the same key, which lets the federation lookup below match persons by
						// login.
						wuStatus.put(p.getLogin(matrix),
								grantProcessesOnWU(matrix, p, wu, lics, assignation.getLicensesByUser(p.getName()),
										envAvailability.get(wu.getName()), group, environment.isCrossCompany(),
										environment.isWU(), extraLicenses));
					}
				}
			}

			pcs.lap("wus");
		}

		result.put("custom", countCustom);
		result.put("regular", countRegular);

		// Convert from UserStatus to GrantLicense
		final GrantLicense returnStatus = new GrantLicense();
		returnStatus.setCode(0);
		
		int globalOk = 0;
		int globalKO = 0;
		int globalOwned = 0;
		// Each per-license code is folded into ok, owned or ko: code 0 is ok, 1 is owned, and any
		// other code (3 denied, 4 waiting for callback, 5 failed, -1 unset) is counted as ko.
		for (Entry<String, Map<String, UserStatus>> envStatuses : status.entrySet()) {
			final GrantLicenseEnv grantLicenseEnv = new GrantLicenseEnv();
			grantLicenseEnv.setId(envStatuses.getKey());
			returnStatus.getStatus().add(grantLicenseEnv);

			for (Entry<String,UserStatus> entryUserStatusTemp : envStatuses.getValue().entrySet()) {
				final GrantLicenseUser grantLicenseUser = new GrantLicenseUser();
				grantLicenseUser.setId(entryUserStatusTemp.getKey());
				grantLicenseUser.setSynchro(entryUserStatusTemp.getValue().getResult());
				grantLicenseEnv.getUsers().add(grantLicenseUser);
				final Set<Entry<String, String>> data = new HashSet<>();
				int index = 0;
				for (Entry<License, LicensesGrantStatus> entryUserStatus : entryUserStatusTemp.getValue().getStatus().entrySet()) {
					final License license = entryUserStatus.getKey();
					
					switch (entryUserStatus.getValue().code) {
					case 0:
						globalOk++;
						grantLicenseUser.getOk().add(license.getUid());
						break;
					case 1:
						globalOwned++;
						grantLicenseUser.getOwned().add(license.getUid());
						break;
					default:
						globalKO++;
						grantLicenseUser.getKo().add(license.getUid());
						break;
					}

				}
				// A notification is sent only to users who got at least one new grant. Owned and
				// ko entries never trigger one.
				if(!grantLicenseUser.getOk().isEmpty()) {
					
					logger.trace("Prepare Notification for user {}", grantLicenseUser);
					
					Set<String> intersection = Util.listToSet(grantLicenseUser.getOk());
					String messageDescription;
					// The message key depends on the ok count: 1 gives "one", 2 gives "two", and
					// more than 2 gives "plural" with an empty intersection and no role titles.
					// Because the enclosing check already ensures ok is not empty, the else branch
					// cannot be reached.
					if (grantLicenseUser.getOk().size() == 1)
						messageDescription = "licence.role.grant.one";
					else if (grantLicenseUser.getOk().size() == 2)
						messageDescription = "licence.role.grant.two";
					else if (grantLicenseUser.getOk().size() > 2) {
						messageDescription = "licence.role.grant.plural";
						intersection = new HashSet<>();
					} else {
						logger.error("Prepare Notification error for user {}", grantLicenseUser);
						continue;
					}
					logger.trace("nlsNode = {}", messageDescription);
					
					if (grantLicenseUser.getOk().size() <= 2) {
						for (String productName : grantLicenseUser.getOk()) {
							// A uid such as "ABC:1" is cut at the colon to get the product name,
							// e.g. "ABC:1" becomes "ABC". Uids starting with "MAP-" or "RAP-", and
							// uids of 3 characters or less, are left whole.
							if (productName.length() > 3 && productName.contains(":") && !productName.startsWith("MAP-")
									&& !productName.startsWith("RAP-")) {
								productName = productName.split(":")[0];
							}
							// A product missing from the prerequisites map is skipped, so the
							// message gets no "roleN" entry for it.
							Product product = prerequisites.get(new Product(productName));
							if (product != null) {
								String productTitle = prerequisites.get(product).getTitle();
								// Custom Apps should use the app name as suffix in the role message
								if (productTitle.isEmpty() && ProductUtil.isTrueCustomApp(product)) {
									Application customApp = new Application(product.getName());
									if (matrix.existsAndFetch(customApp, Arrays.asList("App Name")))
										productTitle = customApp.getAppName();
								}

								// Keys are numbered in the order they are found: role1, role2.
								data.add(new SimpleEntry<String, String>("role" + (++index), productTitle));
							}
						}
					}
					//Notification
					NotificationThread.NotificationThreadSendGrant threadRequest = new NotificationThread.NotificationThreadSendGrant(matrix,
							grantLicenseEnv.getId(), grantLicenseUser.getId(), messageDescription,
							data, intersection);
					threadRequest.setName("roleRequestThread");
					threadRequest.start();

					//Federation
					if (FeatureRepositoryImpl.isCompassFederationActivated(matrix)) {
						// The federation thread needs the Person; status ids are logins, so the
						// person is matched by login. If no one matches, no synchronisation thread
						// is started.
						Optional<Person> rightPersonToGiveRole = persons.stream().filter(person -> person.getLogin(matrix).equals(grantLicenseUser.getId())).findFirst();
						if (rightPersonToGiveRole.isPresent())
							new UserRoleSynchronizationThread(new Matrix(matrix.cloneContext()), grantLicenseEnv.getId(),
									rightPersonToGiveRole.get()).start();
					}
				}
			}
		}
		
		logger.debug("------------------- ok : {}    ko : {}    owned : {} --------------------",
				globalOk, globalKO, globalOwned);

		final NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", locale);
		// The "custom." prefix is used only when every counted license was custom, e.g. 2 custom
		// and 0 regular gives "custom.", while 2 custom and 1 regular gives "".
		final String isCustom = (countCustom > 0 && countRegular == 0) ? "custom." : "";
		// Code 1 is returned when anything failed, or when nothing was granted or owned. Code 0 is
		// returned when everything was ok or already owned.
		if (globalKO > 0) {
			returnStatus.setCode(1);
			if (globalOk > 0)
				returnStatus.setMessage(catalog.getMessage("user.process.grant.custom.success.partial"));
			else
				returnStatus.setMessage(catalog.getMessage("error.severe"));

		} else if (globalOk == 1 || (globalOk == 0 && globalOwned == 1)) {
			returnStatus.setMessage(catalog.getMessage("user.process.grant." + isCustom + "success.singular"));
		} else if (globalOk > 1 || globalOwned > 1) {
			returnStatus.setMessage(catalog.getMessage("user.process.grant." + isCustom + "success.plural"));
		} else {
			logger.debug("No license to grant ko = ok = owned = 0");
			returnStatus.setMessage(catalog.getMessage("error.severe"));
			returnStatus.setCode(1);					
		}

		
		pcs.lap("result").log();

		return returnStatus;
	}

	/**
	 * Grant processes on wu.
	 *
	 * @param matrix the matrix
	 * @param person the person
	 * @param wu the wu
	 * @param licenses the licenses
	 * @param owns the owns
	 * @param availability the availability
	 * @param isCC the is CC
	 * @param isWUOnly the is WU only
	 * @return the user status
	 * @throws Exception the exception
	 */
	public static UserStatus grantProcessesOnWU(Matrix matrix, Person person, ComputingEnvironment wu,
			Set<License> licenses, Set<License> owns, AvailabilityEnvironment availability, boolean isCC,
			boolean isWUOnly) throws Exception {
		// Runs with no group and no exemptions. Every licensed non-custom role is checked for
		// availability.
		return grantProcessesOnWU(matrix, person, wu, licenses, owns, availability, "", isCC, isWUOnly, new HashSet<>());
	}

	/**
	 * Grant processes on wu.
	 *
	 * @param matrix the matrix
	 * @param person the person
	 * @param wu the wu
	 * @param licenses the licenses
	 * @param owns the owns
	 * @param availability the availability
	 * @param isCC the is CC
	 * @return the user status
	 * @throws Exception the exception
	 */
	public static UserStatus grantProcessesOnWU(Matrix matrix, Person person, ComputingEnvironment wu,
			Set<License> licenses, Set<License> owns, AvailabilityEnvironment availability, boolean isCC)
					throws Exception {
		return grantProcessesOnWU(matrix, person, wu, licenses, owns, availability, "", isCC, false, new HashSet<>());
	}

	/**
	 * Grant processes on WU: add products in User Role and also try to Grant
	 * WU if not already granted on user who was added.
	 *
	 * @param matrix       the matrix
	 * @param person       the person
	 * @param wu           the wu
	 * @param licenses     the licenses
	 * @param owns         the owns
	 * @param availability the availability
	 * @param group        the group
	 * @param isCC         the is CC
	 * @param isWUOnly     the is WU only
	 * @param exempt       the licenses exempt from availability check
	 * @return the user status
	 * @throws Exception the exception
	 */
	public static UserStatus grantProcessesOnWU(Matrix matrix, Person person, ComputingEnvironment wu,
			Set<License> licenses, Set<License> owns, AvailabilityEnvironment availability, String group, boolean isCC,
			boolean isWUOnly, Set<License> exempt) throws Exception {
		// Grants licenses on a WU and makes sure the person is a member of the WU. It opens and
		// commits its own transaction, so the caller must not hold one open.
		if (!wu.isWU())
			throw new Exception("Called grantProcessesOnWU with platform environment " + wu);

		final UserStatus status = new UserStatus();

		status.setResult(RESULT.WU_SYNCHRO);

		logger.debug("Grant processes to user {} on wu {} licenses [{}]", person, wu, LicenseUtil.dumpSet(licenses));
		logger.debug("User already owns licenses [{}]", LicenseUtil.dumpSet(owns));

		// In case of group grant of applications, we ensure that licensed and restricted flags are all the same
		// Just take those found on the application that is already granted 
		if(isCC && licenses.size() > 1) { 
			boolean appLicensed = false;
			boolean appRestricted = false;
			boolean appFound = false;
			for(License l : licenses) { 
				if(l.isGranted()) { 
					appLicensed = l.isLicensed();
					appRestricted = l.isRestricted();
					appFound = true; 
					break;
				}
			}
			// if one is already granted, force all granting licensed and restricted values on it : 
			if(appFound) { 
				for(License l : licenses) { 
					l.setLicensed(appLicensed);
					l.setRestricted(appRestricted);
				}
			}
		}
		
		// This is a copy, so removing InternalDS below does not change the caller's owns set.
		final Set<License> owned = new HashSet<>(owns);

		// Filter existings prerequisites
		// Get casual value
		final int casual = owned.iterator().hasNext() ? owned.iterator().next().getCasual() : 0;
		final License intds = new License("InternalDS", casual);
		if (owned.contains(intds)) {
			owned.remove(intds);
			logger.debug("Remove InternalDS from prerequisites");
		}

		// start transaction as here DB connexion may happened
		matrix.beginTransactionReadWrite();

		// toKeep holds what is owned plus what can be added. Requested licenses that are not in it
		// failed on prerequisites or availability.
		final Set<License> toKeep = handlePrerequisitesToAdd(licenses, owned, exempt, availability, isWUOnly);

		logger.debug("Licenses to keep = {}", toKeep.stream().map(e -> e.getTrigram()).collect(Collectors.toSet()));

		licenses.stream().filter(x -> !toKeep.contains(x)).forEach(l -> {
			final LicensesGrantStatus lgs = new LicensesGrantStatus(person, l, wu);
			status.getStatus().put(l, lgs);
			// Code 5 means the grant was refused because of prerequisites or availability.
			lgs.code = 5;
			logger.debug("Grant product {} failed", l.getTrigram());
		});

		final Affinity affinity = AffinityUtil.fetch(matrix, person);
		final Set<String> activeRoles = Util.csvToSet(affinity.getAffinity("active_roles"));

		for (License l : toKeep) {
			// toKeep also contains licenses that were already owned and not requested; only
			// requested ones get a status.
			if (licenses.contains(l)) {
				final LicensesGrantStatus lgs = new LicensesGrantStatus(person, l, wu);
				status.getStatus().put(l, lgs);
				if (!owned.contains(l)) {
					ProductServices.grantProduct(matrix, person, wu.getName(), l, group);
					lgs.code = 0;
					logger.debug("Successfully granted product {}", l, wu, person);
					activeRoles.add(l.getTrigram());
				} else {
					// Code 1 means the license was already owned. With a group, the group is added
					// to the existing user role's csv list once, and is never duplicated.
					lgs.code = 1;
					logger.debug("Product {} already owned", l);
					if (!group.isEmpty()) {
						UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix)
								.getUserRole(l.getTrigram(), person.getName(), wu.getName());
						logger.debug("group {} is not empty -> add group to UserRole {}", group, userRole.getName());

						if(FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(userRole)) {
							FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(userRole);
							logger.debug("groups value is {}", userRole.getGroups());	
							if(!userRole.getGroups().isEmpty()) {
								if (!Util.csvToList(userRole.getGroups()).contains(group))
									userRole.addGroup(group);
							}else {
								userRole.setGroups(group);
							}
							FactoryRepository.getInstance().getUserRoleRepository(matrix).update(userRole);
							logger.debug("New groups value is {}", userRole.getGroups());
						}
					}
				}

				logger.debug("Done product {} on wu {} for user {}", l, wu, person);
			}

		}

		// Membership on the WU is added only if missing. The user is PENDING when some platform
		// they are pending on links to this WU, and none of their granted platforms links to it;
		// otherwise the user is ACTIVE.
		boolean isGranted = PersonUtil.isGranted(matrix, person, wu);
		if (!isGranted) {
			logger.debug("User {} is not granted on wu {} yet", person, wu);

			// the user is pending on the wu when pending on a linked platform he is not granted on
			boolean isGrantedOnLinked = false;
			final Map<String, ComputingEnvironment> grantedEnvironments = ComputingEnvironmentUtil
					.fetchGrantedPlatforms(matrix, person);
			for (Map.Entry<String, ComputingEnvironment> env : grantedEnvironments.entrySet()) {
				isGrantedOnLinked = isGrantedOnLinked || env.getValue().getLinkedEnvironment().equals(wu.getName());
			}
			boolean isPending = false;
			if (!isGrantedOnLinked) {
				final Map<String, ComputingEnvironment> pendingEnvironments = ComputingEnvironmentUtil
						.fetchPendingPlatforms(matrix, person);
				for (Map.Entry<String, ComputingEnvironment> env : pendingEnvironments.entrySet()) {
					isPending = isPending || env.getValue().getLinkedEnvironment().equals(wu.getName());
				}
			}

			final HasMembers.State state = isPending ? HasMembers.State.PENDING : HasMembers.State.ACTIVE;

			PlatformServices.grantWU(matrix, person, wu, state);

			logger.debug("User {} successfully granted on wu {}", person, wu);
		} else
			logger.debug("User {} is already granted on wu {}", person, wu);

		// The person's affinity is stamped and written back, with the newly granted trigrams added
		// to active_roles, in the same transaction as the grants.
		PersonServices.refreshCompassID(matrix, affinity,false);
		PersonServices.updateLastModified(matrix, affinity,false);
		PersonUtil.updateStartupLastModified(matrix, person.getName());

		affinity.setAffinity("active_roles", Util.dump(activeRoles));
		AffinityUtil.update(matrix, affinity);

		matrix.commit();

		return status;
	}

	
	/**
	 * Grant processes on platform.
	 *
	 * @param matrix  the matrix
	 * @param persons the list of persons
	 * @return Map<String, UserStatus>
	 * @throws Exception the Exception
	 */
	public static Map<String, UserStatus> grantProcessesOnPlatform(Matrix matrix, List<Person> persons,
			ComputingEnvironment envArg, Set<License> licenses, Assignation assignation,
			AvailabilityEnvironment availability) throws Exception {
		// Runs with no group and no push sender; the sender is built per user as needed. Denied
		// persons are collected into a throwaway list.
		return grantProcessesOnPlatform(matrix, persons, envArg, licenses, assignation, availability, "",
				new ArrayList<>(), null, new HashSet<>());
	}

	/**
	 * Grant processes on platform.
	 * 
	 * @param matrix the matrix
	 * @param persons the persons
	 * @param envArg the platform
	 * @param licenses the licenses to grant
	 * @param assignation the current assignation
	 * @param availability the availability
	 * @param group the group
	 * @param koPersons filled with the persons denied on the platform
	 * @param sender the sender, built on the fly if null
	 * @param exempt the licenses exempt from availability check
	 * @return the status for each user login
	 * @throws Exception the exception
	 */
	public static Map<String, UserStatus> grantProcessesOnPlatform(Matrix matrix, List<Person> persons,
			ComputingEnvironment envArg, Set<License> licenses, Assignation assignation,
			AvailabilityEnvironment availability, String group, List<Person> koPersons,
			UserPushRequestSender sender, Set<License> exempt) throws Exception {
		// Grants licenses on the platform one person at a time, each in its own transaction.
		// Persons denied on the platform are added to koPersons. The result is keyed by login.
		if (!envArg.isPlatform())
			throw new Exception("Called grantProcessesOnPlatform with wu environment " + envArg);

		final PCS pcs = new PCS("grant processes on platform");

		// noPush records whether the caller passed no sender. A sender built for one user must not
		// be reused for the next, so it is reset at the start of each loop pass.
		boolean noPush = (sender == null) ? true : false;
		final ComputingEnvironment platform = envArg;

		final Map<String, UserStatus> statusPlatform = new HashMap<>();
		logger.debug("Grant processes on platform {} to users [{}] processes [{}]", platform,
				PersonUtil.dumpList(persons), LicenseUtil.dumpSet(licenses));

		final String platformName = platform.getName();

		UserRoleRepository repo = FactoryRepository.getInstance().getUserRoleRepository(matrix);

		for (Person person : persons) {
			logger.debug("Handle user {}", person);

			final Set<License> úserLicencessToAdd = new HashSet<>();
			boolean updateUserRole = false;

			final String id = person.getName();

			final UserStatus status = new UserStatus();

			statusPlatform.put(person.getLogin(matrix), status);

			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			// Fetch if exists role
			final HasMembers role = new HasMembers(platform, person);
			matrix.fetch(role);
			final Set<License> owned = assignation.getLicenses(id, platformName);

			// For a denied user, every requested license is reported as owned (code 1) or denied
			// (code 3). The user's transaction is aborted, so nothing is written for that user.
			if (role.isDenied()) {
				logger.warn("User {} is denied on platform {} abort grant product", person, platform);

				for (final License l : licenses) {
					final LicensesGrantStatus lgs = new LicensesGrantStatus(person, l, platform);
					status.getStatus().put(l, lgs);
					status.setResult(RESULT.FAILED_MYAPPS);
					if (owned.contains(l))
						lgs.code = 1;
					else
						lgs.code = 3;
				}

				koPersons.add(person);
				matrix.abort();
				pcs.lap("abort");
				continue;
			}

			final Affinity affinity = AffinityUtil.fetch(matrix, person);
			final Set<String> activeRoles = Util.csvToSet(affinity.getAffinity("active_roles"));

			PersonServices.refreshCompassID(matrix, affinity, false);
			PersonServices.updateLastModified(matrix, affinity, false);
			PersonUtil.updateStartupLastModified(matrix, id);

			// isWUOnly is false here, so every prerequisite counts, not just rich client ones.
			final Set<License> toKeep = handlePrerequisitesToAdd(licenses, owned, exempt, availability, false);

			logger.debug("Licenses to keep = {}", toKeep.stream().map(e -> e.getTrigram()).collect(Collectors.toSet()));

			licenses.stream().filter(x -> !toKeep.contains(x)).forEach(l -> {
				final LicensesGrantStatus lgs = new LicensesGrantStatus(person, l, platform);
				status.getStatus().put(l, lgs);
				lgs.code = 5;
				logger.debug("Grant product {} failed", l.getTrigram());
			});

			for (License l : toKeep) {
				if (licenses.contains(l)) {
					final LicensesGrantStatus lgs = new LicensesGrantStatus(person, l, platform);
					status.getStatus().put(l, lgs);

					if (!owned.contains(l)) {
						// Licenses not yet owned are only collected here. Custom ones are granted
						// at once below; regular ones wait for the push or the pending path.
						úserLicencessToAdd.add(l);
					} else {
						lgs.code = 1;
						logger.debug("User already owns product {}", l);

						if (!group.isEmpty()) {
							final UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix)
									.getUserRole(l.getTrigram(), person.getName(), platform.getName());

							if(FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(userRole)) {
								FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(userRole);
								logger.debug("Add group {} to UserRole {} with groups {}", group, userRole.getName(),
										userRole.getGroups());

								if (!userRole.getGroups().isEmpty()) {
									if (!Util.csvToList(userRole.getGroups()).contains(group))
										userRole.addGroup(group);
								} else {
									userRole.setGroups(group);
								}

								FactoryRepository.getInstance().getUserRoleRepository(matrix).update(userRole);
								logger.debug("New groups value is {}", userRole.getGroups());
								updateUserRole = true;
							}
						}
					}

				}
			}

			// Drops the sender built for the previous user so each user gets their own push data.
			if (noPush)
				sender = null;

			if (úserLicencessToAdd.isEmpty()) {
				logger.debug("No process to grant to {} on {}", person, platform);
				// With nothing new to grant, the user is done unless a caller-provided sender
				// marks this user as force. A commit happens only if group changes were written.
				if (sender == null || (sender != null && !sender.getData().get().get(id).isForce())) {
					if (status.isOK())
						status.setResult(RESULT.SUCCESS);

					if (updateUserRole) {
						matrix.commit();
						pcs.lap("commit");
					} else {
						matrix.abort();
						pcs.lap("abort");
					}

					continue;
				}
			}

			logger.debug("Handle custom applications");

			final Set<License> regularLicences = new HashSet<>();
			final Set<License> customRoles = new HashSet<>();

			// USER ROLE UPDATE
			boolean updateUR = false;
			boolean updateUR_FlagFound = false;
			boolean updateUR_NoLicense = false;
			boolean userRole_hasLicense = false;
			boolean updateUR_licensed = false;
			boolean updateUR_restricted = false;

			// The user's role on the first platform license is used as the reference for cross
			// company licensed and restricted flags. userRole_hasLicense records whether that role
			// exists.
			final UserRole refUserRole = repo.getUserRole(ProductUtil.firstPlatformLicense(), id, platformName);
			if (repo.exists(refUserRole)) {
				repo.fetch(refUserRole);
				userRole_hasLicense = true;
				logger.debug("first platform license {} -> licensed: {}, restricted: {}", refUserRole.getRoleID(),refUserRole.isLicensed(),refUserRole.isRestricted());
			}

			for (License l : úserLicencessToAdd) {
				// l is custom
				if (ProductUtil.isCustomApp(l.getProduct())) {
					ProductServices.grantProduct(matrix, person, platformName, l, group);
					status.getStatus().get(l).code = 0;
					activeRoles.add(l.getTrigram());
					if (ProductUtil.isCustomRole(l.getTrigram()))
						customRoles.add(l);

					logger.debug("Granted product {} on platform {} to user {}", l, platform, person);

				}
				// l is regular
				else {
					regularLicences.add(l);

					// handle all the cross company roles for the update user role process
					if(!updateUR_NoLicense && platform.isCrossCompany() && userRole_hasLicense && UserRoleServices.isCrossCompany(l.getTrigram())) {
						if(availability.get(l) == null) { // no license attached 
							logger.debug("Role to grant {} (no license available) -> licensed: {}, restricted: {}", l.getTrigram(),l.isLicensed(),l.isRestricted());
							updateUR_FlagFound = true;
							updateUR_NoLicense = true;
							updateUR_licensed = false;
							updateUR_restricted = true; 
						} else if(l.isGranted()) { // if a role is already granted, we keep its values
							updateUR_FlagFound = true;
							updateUR_licensed = l.isLicensed();
							updateUR_restricted = l.isRestricted();
							logger.debug("Role to grant {} -> licensed: {}, restricted: {}", l.getTrigram(),updateUR_licensed,updateUR_restricted);
						} 
						
						if(updateUR_FlagFound) { 
							// Restricted only matters when the role is licensed. For example,
							// reference licensed=false against target licensed=false means no
							// update, whatever the restricted flags are.
							if(refUserRole.isLicensed() != updateUR_licensed || (refUserRole.isLicensed() && refUserRole.isRestricted() != updateUR_restricted)) { 
								logger.debug("updateUR -> true");
								updateUR = true;
							}
						}
					}
					
				}
			}
			// END USER ROLE UPDATE

			logger.debug("Done custom applications");
			// With only non-role custom apps granted, the affinity is saved and committed without
			// a push, unless a provided sender forces this user.
			if (regularLicences.isEmpty() && customRoles.isEmpty()) {
				logger.debug("No more process to grant to {} on {}", person, platform);
				if (sender == null || (sender != null && !sender.getData().get().get(id).isForce())) {
					if (status.isOK())
						status.setResult(RESULT.SUCCESS);

					affinity.setAffinity("active_roles", Util.dump(activeRoles));
					AffinityUtil.update(matrix, affinity);
					matrix.commit();
					pcs.lap("commit");
					continue;
				}
			}

			int ko = 0;
			// All cross company roles are rewritten with the chosen flags. Any status code other
			// than 0 sets ko, which blocks the push below and rolls the user back.
			if (updateUR) {  // handle the user role update with the transaction opened
				final Set<License> licenseSet = new HashSet<>();
				final Set<String> ccRoles = FactoryRepository.getInstance().getUserRoleRepository(matrix).getCrossCompanyRoles();
				for(String ccRole : ccRoles) { 
					License l = new License(ccRole);
					l.setLicensed(updateUR_licensed);
					l.setRestricted(updateUR_restricted);
					licenseSet.add(l);
				}

				logger.debug("Update licenses {} to {} on platform {}", licenseSet, id, platformName);
				final CrossCompanyServices ccServices = new CrossCompanyServices(matrix);
				final Map<License, LicensesGrantStatus> result = ccServices.updateProcessesOnPlatform(matrix, person, platform, licenseSet, owned, availability);
				logger.debug("Update cross company roles -> end");
				
				for (Map.Entry<License, LicensesGrantStatus> entry : result.entrySet()){
					if (entry.getValue().code != 0)
						ko++;
				}
				
				logger.debug("ko = {}", ko);
				
				// the cross company update may have closed the transaction
				if (!matrix.isTransactionActive()) {
					matrix.beginTransactionReadWrite();
					pcs.lap("transaction2");
				}

			}

			// A push happens only when none is already running for this user and platform, and the
			// cross company update had no failure.
			if (PushUtil.canPush(matrix, id, platformName) && ko == 0) {
				boolean callbackOnly = false;

				if (sender == null) {

					logger.debug("Handle regular applications");
					final String company = affinity.getAffinity("company_" + platform.getName());
					final PushData syncData = new PushData(platformName);
					final PushDataUser pushDataUser = new PushDataUser(matrix, person, platformName, role.isPending());
					pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
					pushDataUser.setRole(role.isAdmin() ? 1 : 0);
					pushDataUser.setStatus(role.getVisibility().toString().toLowerCase());
					pushDataUser.setLocation(role.getLocation());
					if (company != null && !company.isEmpty())
						pushDataUser.setCompany(company);

					syncData.add(pushDataUser);

					// Prepare data for cb
					PushCallbackData cbData = null;
					PushCallbackDataUser cbDataUser = new PushCallbackDataUser(person);
					Set<License> pushCbLicenseList = null;

					// A pending user gets the regular roles written directly in the database with
					// code 0. An active user gets code 4: the roles are only granted when the push
					// callback arrives.
					if (role.isPending()) {
						logger.debug("User {} is pending on platform {}", person, platform);

						for (final License l : regularLicences) {
							// Cross company roles take the flags chosen above, or the reference
							// role's flags when none were found.
							if(UserRoleServices.isCrossCompany(l.getTrigram()) && platform.isCrossCompany() && userRole_hasLicense) { 					
								if(updateUR_FlagFound) { 
									l.setLicensed(updateUR_licensed);
									l.setRestricted(updateUR_restricted);
								}else { 
									l.setLicensed(refUserRole.isLicensed());
									l.setRestricted(refUserRole.isRestricted());
								}
							}

							ProductServices.grantProduct(matrix, person, platformName, l, group);
							status.getStatus().get(l).code = 0;
							logger.debug("Granted product {} on platform {} to user {}", l, platform, person);

							activeRoles.add(l.getTrigram());
						}

						pcs.lap("grantProducts");

						pushDataUser.setActive(0);
						pushDataUser.setState(0);
					} else {
						logger.debug("User {} is active on platform {}", person, platform);
						if (!regularLicences.isEmpty()) {
							for (final License l : regularLicences) {
								if(UserRoleServices.isCrossCompany(l.getTrigram()) && platform.isCrossCompany() && userRole_hasLicense) {
									if(updateUR_FlagFound) { 
										l.setLicensed(updateUR_licensed);
										l.setRestricted(updateUR_restricted);
									}else { 
										l.setLicensed(refUserRole.isLicensed());
										l.setRestricted(refUserRole.isRestricted());
									}
								}
								status.getStatus().get(l).code = 4;
							}
							cbData = new PushCallbackData(platformName);
							cbDataUser.addLicenses(regularLicences);
							cbDataUser.setGrantLicenses();
							cbDataUser.setGroups(group);
							cbData.add(cbDataUser);
							pushCbLicenseList = new HashSet<>(regularLicences);
						}

						pushDataUser.setActive(1);
						pushDataUser.setState(1);
					}

					affinity.setAffinity("active_roles", Util.dump(activeRoles));

					// The default role is recomputed from the newly granted regular trigrams only.
					if (!regularLicences.isEmpty())
						affinity.setAffinity("default_role",
								PersonServices.defaultRole(LicenseUtil.toTrigrams(regularLicences)));

					AffinityUtil.update(matrix, affinity);

					logger.debug("Done on platform {} user {}", platform, person);

					// This commit must come before the sender is built and started, so the push
					// reads the updated database state.
					matrix.commit();

					pcs.lap("commit");

					sender = new UserPushRequestSender(matrix, syncData, pushCbLicenseList, cbData);

					pcs.lap("prepare");

					logger.debug("Done regular applications");
				} else if (sender.getCallback().get().get(id) != null) {
					logger.debug("Use batch invite sender");

					callbackOnly = true;

					if (!regularLicences.isEmpty()) {
						sender.getCallback().get().get(id).addLicenses(regularLicences);
						sender.getCallback().get().get(id).setGrantLicenses();
					}

					matrix.commit();

					pcs.lap("commit");
				}

				final Set<License> owns2 = UserRoleUtil.getUserProducts(matrix, id, platformName);
				// Owned products are hydrated with prerequisites from all products, not just this
				// platform's, before deciding what to synchronize.
				LicenseUtil.hydrate(owns2, new PackagingServices().prerequisite());

				final Set<License> toSynchronize = UserRoleServices.synchronizable(matrix, owns2, platform, id);

				if (role.isActive() || callbackOnly) {
					// Synchronize all owned licences of the user for this platform
					final String sameOnlineInstance = affinity.getAffinity("onlineinstance_" + platformName);
					
					logger.debug("sameOnlineInstance = {}", sameOnlineInstance);

					for (final License l : regularLicences) {

						// The && binds tighter than ||: InternalDS is synchronized even when not
						// hydrated. Unlicensed cross company roles are only added when a user role
						// exists on the online instance recorded in the affinity.
						if (l.isHydrated() && ProductUtil.isSynchronizable(l.getProduct())
								|| l.getTrigram().equals("InternalDS"))

							if (l.isLicensed()) {
								// add regular licenses
								toSynchronize.add(l);

							}else if(!sameOnlineInstance.isEmpty() && UserRoleServices.isCrossCompany(l.getTrigram()) && platform.isCrossCompany()) { 
								final Set<UserRole> rs = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRoleOnOnlineinstance(l.getTrigram(), id, true, false, Integer.toString(l.getCasual()), sameOnlineInstance);
								if(!rs.isEmpty()) { 
									final License lic = new License(l.getTrigram(), sameOnlineInstance, l.getCasual(),true);
									toSynchronize.add(lic);
									logger.debug("add license {} to synchronize", lic);
								}
							}
					}
				}

				logger.debug("Products to synchronize are [{}]", LicenseUtil.dumpSet(toSynchronize));
				logger.debug("Product that will be granted on callback for users are [{}]",
						LicenseUtil.dumpSet(regularLicences));

				sender.getData().get().get(id).addLicense(toSynchronize);

				if (!customRoles.isEmpty()) {
					customRoles.addAll(owns2.stream().filter(x -> ProductUtil.isCustomRole(x.getTrigram())).collect(Collectors.toSet()));
					logger.debug("Custom roles to synchronize are [{}]", LicenseUtil.dumpSet(customRoles));
					sender.getData().get().get(id).addCustomRoles(customRoles);
				}

				logger.debug("Begin PUSH");

				// For a pending user (without callbackOnly), the push is started but not awaited,
				// and the user is reported SUCCESS right away.
				sender.start();

				if (role.isActive() || callbackOnly) {
					sender.join();
					logger.debug("Done PUSH");
				} else {
					status.setResult(RESULT.SUCCESS);
					continue;
				}

				logger.debug("Checking callback result on platform {} for user {}", platform, id);

				final RESULT result = sender.getResult().get(id);

				status.setResult(result);

				// After the push, each callback license gets code 0 when the push result is
				// SUCCESS, or 5 otherwise.
				int code = 5;
				if (result == RESULT.SUCCESS) {
					logger.debug("User {} is OK on platform {}", id, platform);
					code = 0;
				} else
					logger.warn("User {} synchro is KO on platform", id, platform);

				if (!regularLicences.isEmpty()) {
					for (final License l : sender.getCallback().get().get(id).getLicenses()) {
						status.getStatus().get(l).code = code;
					}
				}
			} else {
				// rollback update user role
				matrix.abortIfActive();

				logger.warn("Another push request is running for user {} on platform {} or update is ko", id, platform);
				if (regularLicences.isEmpty())
					status.setResult(RESULT.SUCCESS);
				else {
					for (final License l : regularLicences) {
						status.getStatus().get(l).code = 5;
						logger.debug("Granted product {} on platform {} to user {} failed", l, platform, person);
					}

					status.setResult(RESULT.FAILED_MYAPPS);
				}
			}
		}
		return statusPlatform;
	}

	/**
	 * Returns false when the user consumes the license or when the environment's total minus
	 * in-use is at least 0. It returns true only when the license is absent from envInfos and not
	 * consumed, e.g. total 5 and inuse 5 gives available 0, so false.
	 */
	public static boolean isExpired2(int casual, String trigram, Person p, ComputingEnvironment tenant, DSLSInfosEnvironment envInfos, DSLSInfosUser usage) {
		boolean isExpired = true;
		int available = -1;
		// logic: to release a license, it should be owned prior to this and it should not be in use
		final License l0 = new License(trigram, casual);
		if (envInfos.get(l0) != null) {
			available = envInfos.get(l0).getTotal() - envInfos.get(l0).getInuse();
		}

		logger.debug("check if the license {} casual {} is available for the user {} on platform {}",
				l0.getTrigram(), casual, p.getName(), tenant.getName());

		if (DSLSApi.isConsumed(usage, l0) || available >= 0) {
			isExpired = false;
			logger.debug("the license {} is available for user {} on tenant {}", l0.getTrigram(), p.getName(),
					tenant.getName());
		}
		return isExpired;
	}

	/**
	 * Same test as isExpired2, with one more case. A cross company role on a cross company tenant
	 * that is unlicensed but connected counts as not expired when DSLS usage on its online
	 * instance still lists the license.
	 */
	public static boolean isExpired(Matrix matrix, int casual, String trigram, Person p, ComputingEnvironment tenant,
			DSLSInfosEnvironment envInfos, DSLSInfosUser usage) throws MQLException, MatrixException, DSLSException {
		boolean isExpired = true;
		int available = -1;
		// logic: to release a license, it should be owned prior to this and it should not be in use
		final License l = new License(trigram, casual);
		if (envInfos.get(l) != null) {
			available = envInfos.get(l).getTotal() - envInfos.get(l).getInuse();
		}

		logger.debug("check if the license {} casual {} is available for the user {} on platform {}",
				l.getTrigram(), casual, p.getName(), tenant.getName());

		if (!DSLSApi.isConsumed(usage, l) && available < 0) {
			// if not licensed and connected
			if (UserRoleServices.isCrossCompany(trigram) && tenant.isCrossCompany()) {
				final UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole();

				final List<String> fieldsSelect = new ArrayList<>();
				fieldsSelect.add(userRole.getAttrLicensed());
				fieldsSelect.add(userRole.getAttrConnected());
				fieldsSelect.add(userRole.getAttrOnlineinstance());
				Set<UserRole> userRoleSet = FactoryRepository.getInstance().getUserRoleRepository(matrix)
						.getUserRolePCS(trigram, p.getName(), tenant.getName(), fieldsSelect);
				// The extra check applies only when exactly one matching user role is found.
				if (userRoleSet.size() == 1 && !userRoleSet.iterator().next().isLicensed()
						&& userRoleSet.iterator().next().isConnected()) {
					UserRole userRoleTemp = userRoleSet.iterator().next();
					logger.debug("User Role {} is not licensed and connected", userRoleTemp.getName());

					if (!userRoleTemp.getOnlineinstance().isEmpty()) {

						final DSLSInfosUser usageBis = new DSLSInfosUser(userRoleTemp.getOnlineinstance(),
								p.getLogin(matrix));
						final String[] array = { p.getLogin(matrix) };
						final List<com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage> usageTemp = DSLSApi.getUsage(userRoleTemp.getOnlineinstance(), array, (String[]) null);
						usageBis.addList(usageTemp);
						isExpired = usageBis.map().containsKey(l) ? false : true;
					}
				}
			}
		} else {
			isExpired = false;
			logger.debug("the license {} is available for user {} on tenant {}", l.getTrigram(), p.getName(),
					tenant.getName());
		}
		return isExpired;
	}

	/**
	 * Admin forcing remove : check release ability, then remove product.
	 *
	 * @param matrix    the matrix
	 * @param person    the person
	 * @param licensesJson the release json
	 * @param platformName the platform name
	 * @param locale       the locale
	 * @return the grant license
	 * @throws Exception the exception
	 */

	public static GrantLicense unGrantLicenses(Matrix matrix, Person person, String licensesJson,
			String platformName, Locale locale) throws Exception {
		return unGrantLicenses(matrix, person, licensesJson, platformName, locale, "");
	}
	
	/**
	 * Admin forcing remove : check release ability, then remove product.
	 *
	 * @param matrix    the matrix
	 * @param person    the person
	 * @param licensesJson the release json
	 * @param platformName the platform name
	 * @param locale       the locale
	 * @param group        the group
	 * @return the grant license
	 * @throws Exception the exception
	 */

	public static GrantLicense unGrantLicenses(Matrix matrix, Person person, String licensesJson,
			String platformName, Locale locale, String group) throws Exception {

		logger.debug("Ungrant roles {} for user {}", licensesJson, person);

		return unGrantLicenses(matrix, person, LicenseUtil.parseLicensesJson(matrix, licensesJson), platformName, locale, group);
	}

	/**
	 * auto-ungrants an application
	 * 
	 * @param matrix the matrix
	 * @param person the person
	 * @param licensesJson the licenses to remove
	 * @param platformName platform from which the role will be removed
	 * @param locale the locale
	 * @return the grant license
	 * @throws Exception the exception
	 */
	public static GrantLicense autoUnGrantLicenses(Matrix matrix, Person person, Map<String, Set<License>> licensesJson,
			String platformName, Locale locale) throws Exception {
		// Runs as an auto-ungrant, which skips the manager rights check and removes WU roles
		// through handleAutoRemoveRoleWU.
		return unGrantLicenses(matrix, person, licensesJson, platformName, locale, "", null, null, true);
	}

	
	/**
	 * Admin forcing remove : check release ability, then remove product.
	 *
	 * @param matrix       the matrix
	 * @param person       the person
	 * @param licensesJson the release json
	 * @param platformName the plaform name
	 * @param locale       the locale
	 * @return the grant license
	 * @throws Exception the exception
	 */

	public static GrantLicense unGrantLicenses(Matrix matrix, Person person, Map<String, Set<License>> licensesJson, String platformName,
			Locale locale) throws Exception {
		return unGrantLicenses(matrix,person, licensesJson,  platformName,  locale, "");
	}

	/**
	 * Admin forcing remove : check release ability, then remove product.
	 *
	 * @param matrix       the matrix
	 * @param person       the person
	 * @param licensesJson the release json
	 * @param platformName the platform name
	 * @param locale       the locale
	 * @param group        the group
	 * @return the grant license
	 * @throws Exception the exception
	 */

	public static GrantLicense unGrantLicenses(Matrix matrix, Person person, Map<String, Set<License>> licensesJson, String platformName,
			Locale locale, String group) throws Exception {
		return unGrantLicenses(matrix,person, licensesJson, platformName, locale, group, null);
	}

	/**
	 * Admin forcing remove : check release ability, then remove product.
	 *
	 * @param matrix       the matrix
	 * @param person       the person
	 * @param licensesToRemove the licenses to remove
	 * @param platformName the platform name
	 * @param locale       the locale
	 * @param group        the group
	 * @param sender       the sender if null is built on the fly
	 * @return the grant license
	 * @throws Exception the exception
	 */
	
	public static GrantLicense unGrantLicenses(Matrix matrix, Person person, Map<String, Set<License>> licensesToRemove,
			String platformName, Locale locale, String group, final UserPushRequestSender sender) throws Exception {
		return unGrantLicenses(matrix, person, licensesToRemove, platformName, locale, group, sender, null);
	}

	/**
	 * Admin forcing remove : check release ability, then remove product.
	 *
	 * @param matrix the matrix
	 * @param person the person
	 * @param licensesToRemove the licenses to remove
	 * @param platformName the platform name
	 * @param locale the locale
	 * @param group the group
	 * @param sender the sender if null is built on the fly
	 * @param manager the manager
	 * @return the grant license
	 * @throws Exception the exception
	 */

	public static GrantLicense unGrantLicenses(Matrix matrix, Person person,
			Map<String, Set<License>> licensesToRemove, String platformName, Locale locale, String group,
			final UserPushRequestSender sender, Person manager) throws Exception {
		return unGrantLicenses(matrix, person, licensesToRemove, platformName, locale, group, sender, manager, false);
	}

	public static GrantLicense unGrantLicenses(Matrix matrix, Person person,
			Map<String, Set<License>> licensesToRemove, String platformName, Locale locale, String group,
			UserPushRequestSender sender, Person manager, boolean isAutoUngrant)
					throws Exception {
		// Main removal entry point. Any RestException is rethrown after the transaction is
		// aborted; any other exception is wrapped as a RestException of type Error.
		final PCS pcs = new PCS("delete-licenses-user");

		if( licensesToRemove.isEmpty()) {
			matrix.abortIfActive();
			throw new RestException("wrong licenses argument value", errorRest.BadRequest);
		}

		if ((person == null || person.getName().isEmpty())) {
			matrix.abortIfActive();
			throw new RestException("argument user is required", errorRest.BadRequest);
		}

		final NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", locale);


		try {

			if (!matrix.isTransactionActive()) {
				matrix.beginTransactionReadWrite();
				pcs.lap("transaction");
			}

			// Get manager who remove the process
			if (manager == null)
				manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			logger.debug("manager is {} - isAuthenticatedAsDSAdmin {} - isAutoUngrant {}", manager, matrix.isAuthenticatedAsDSAdmin(), isAutoUngrant);

			final String id = person.getName();

			// prepare to update latest date of modification of the user
			PersonUtil.updateStartupLastModified(matrix, id);

			// Granted on env
			final Map<String, ComputingEnvironment> granted = ComputingEnvironmentUtil
					.fetchGrantedOrPendingEnvironments(matrix, person);
			logger.debug("granted env = [{}]", granted.keySet());

			pcs.lap("granted");

			// Filtering requested envs
			final Set<String> envs = granted.values().stream()
					.filter(e -> licensesToRemove.containsKey(e.getName()))
					.flatMap(e -> {
						return Stream.of(e.getName(), e.getLinkedEnvironment());
					}).filter(e -> !e.isEmpty()).collect(Collectors.toSet());

			final PackagingServices ps = new PackagingServices();

			// Collect products
			final Collection<ComputingEnvironment> platforms = granted.values().stream()
					.filter(e -> envs.contains(e.getName()) && e.isPlatform()).collect(Collectors.toSet());
			final Map<Product, Product> prerequisites = ps.prerequisite(matrix, platforms);

			pcs.lap("products");

			LicenseUtil.hydrateDeep(licensesToRemove.values(), prerequisites);

			final Map<String, ComputingEnvironment> wus = new HashMap<>();
			final Map<String, ComputingEnvironment> platformsToAuthorizeRemoval = new HashMap<>();

			// Fetches assignations for both the user and the manager, because the rights check
			// compares what each of them owns.
			final Assignation assignation = UserRoleUtil.getProductsWithAllParam(matrix, new HashSet<>(), envs,
					Stream.of(id, manager.getName()).collect(Collectors.toSet()));

			pcs.lap("assignation");

			final Map<String, ComputingEnvironment> managerEnvironments = ComputingEnvironmentUtil.fetchManagedEnvironments(matrix, manager);
			logger.debug("managed env = [{}]", managerEnvironments.keySet());

			pcs.lap("managed");

			// sort the requested environments into platforms and wus, checking the manager rights
			for (Entry<String, Set<License>> e : licensesToRemove.entrySet()) {
				
				// Check if license to grant is from the platform managed by the user
				final ComputingEnvironment environment = managerEnvironments.get(e.getKey());
				ComputingEnvironment env = new ComputingEnvironment(e.getKey());

				if (environment == null) {
					matrix.fetch(env);
				} else {
					env = environment;
				}

				// Removal is forbidden unless one of these holds: the manager manages the
				// environment, PrintServices allows it, the session is DS admin, or this is an
				// auto-ungrant.
				if (environment == null
						&& !PrintServices.canUngrantRole(matrix, env, manager, e.getValue(), assignation.getLicenses(id, env.getName()) , assignation.getLicenses(manager.getName(), env.getName()))
						&& !matrix.isAuthenticatedAsDSAdmin() && !isAutoUngrant) {
					logger.error("User {} tries to remove licenses on env null but he is not admin of this env", manager);
					matrix.abortIfActive();
					throw new RestException(errorRest.Forbidden);
				}

				if (env.isPlatform())
					platformsToAuthorizeRemoval.put(env.getName(), env);

				else if (env.isWU())
					wus.put(env.getName(), env);
			}
			
			pcs.lap("autorisation");

			// end of DB access zone
			matrix.commit();

			pcs.lap("commit");

			// licenses owned by the user on the requested environments
			final Set<License> ownedByUser = assignation.getLicensesByUser(id);
			
			// we'll start our result code at 0, such as, if everything is OK
			final GrantLicense returnStatus = new GrantLicense();
			returnStatus.setCode(0);
			
			logger.trace("ProductUtil.platformLicenseSet() {}", ProductUtil.platformLicenseSet());
			logger.trace("owns.iterator().next().getTrigram() {}", ownedByUser.iterator().next().getTrigram());
			// only a platform license is owned: nothing to remove
			if (ownedByUser.size() == 1 && ProductUtil.platformLicenseSet().contains(ownedByUser.iterator().next().getTrigram())) {
				logger.debug("There is no role to remove");
				returnStatus.setCode(2); // no role to remove
				final GrantLicenseEnv ge = new GrantLicenseEnv();
				returnStatus.getStatus().add(ge); // => envs
				ge.setId("");
				final GrantLicenseUser gu = new GrantLicenseUser();
				ge.getUsers().add(gu); //=> ref user
				gu.setId(person.getLogin(matrix));
				gu.setSynchro(RESULT.SUCCESS);
				returnStatus.setMessage(catalog.getMessage("user.process.remove.success.no.role"));
				return returnStatus;
			}

			// hydrate the owned licenses
			LicenseUtil.hydrate(ownedByUser, prerequisites);
			
			// licensesList flattened
			Set<License> licensesList = licensesToRemove.values().stream()
					.collect(() -> new HashSet<>(),
							(c, e3) -> c.addAll(e3),
							(c1, c2) -> c1.addAll(c2));

			
			// group update or pending grant: roles still held by a group are kept out of the removal
			if(!group.isEmpty() || sender != null)  {
				
				matrix.beginTransactionReadWrite();
				
				final Set<String> usersToCheck = new HashSet<>();
				usersToCheck.add(id);
		    	final Set<String> platformsToCheck = new HashSet<>();
		    	platformsToCheck.addAll(platformsToAuthorizeRemoval.keySet().stream().collect(Collectors.toSet()));
				platformsToCheck.addAll(wus.keySet().stream().collect(Collectors.toSet()));
				final List<UserRole> userRoles = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRoles(usersToCheck, platformsToCheck, licensesList.stream().map(e -> e.getTrigram()).collect(Collectors.toSet())); 

				if(logger.isTraceEnabled())
					userRoles.stream().forEach(r -> logger.trace("User role = {}", r.dump()));
				
				String goodLinkedEnv = "";
				// With a group: removing that group from a role's csv list leaves either other
				// groups (the role is kept) or no group at all. In the second case the role is
				// marked granted. It stays out of the removal unless it was not granted before and
				// is not IFW.
				if(!group.isEmpty()) {  // group update
					for (UserRole ur : userRoles) {
						final License l = new License(ur.getRoleID(), Integer.parseInt(ur.getCasualhour()));
						if (licensesList.contains(l)) {
							String groupValues = ur.getGroups();
							if(!groupValues.isEmpty()) {
								logger.debug("UserRole {} group: {}", ur.getName(), groupValues);
								final List<String> valuesList = Util.csvToList(groupValues);
								
								if (valuesList.contains(group)) {
									if (valuesList.size() == 1) {
										ur.setGroups("");
										logger.debug("New groups value is empty");
										if(!ur.isGranted()) { 
											ur.setGranted(true);
											logger.debug("Set granted true");
											
											// IFW roles are kept out of the removal as well
											if(l.getTrigram().equals("IFW")) { 
												licensesList.remove(l);
												logger.debug("Remove {} from set", ur.getRoleID());
												goodLinkedEnv = ur.getComputingEnvironment();
											}
										}else { 
											// the role stays granted: drop it from the removal list
											licensesList.remove(l);
											logger.debug("Remove {} from set", ur.getRoleID());
											goodLinkedEnv = ur.getComputingEnvironment();
										}
										FactoryRepository.getInstance().getUserRoleRepository(matrix).update(ur);
									} else {
										valuesList.remove(group);
										ur.setGroups(Util.dump(valuesList));
										FactoryRepository.getInstance().getUserRoleRepository(matrix).update(ur);
										logger.debug("New groups value : {}", ur.getGroups());
										// other groups still hold the role: drop it from the removal list
										licensesList.remove(l);
										logger.debug("Remove {} from set", ur.getRoleID());
										goodLinkedEnv = ur.getComputingEnvironment();
									}
								}else {
									logger.error("User Role {} is not granted on {} group", ur.getName(), group);
									// drop it from the removal list
									licensesList.remove(l);
									logger.debug("Remove {} from set", ur.getRoleID());
									goodLinkedEnv = ur.getComputingEnvironment();
								}
							}else {
								logger.error("groups is empty for {}", ur);
								// drop it from the removal list
								licensesList.remove(l);
								logger.debug("Remove {} from set", ur.getRoleID());
								goodLinkedEnv = ur.getComputingEnvironment();
							}
						}
					}

					matrix.commit();
					
				} else { // sender != null : someone is going to grant role 
					
					for (UserRole ur : userRoles) {
						final License l = new License(ur.getRoleID(), Integer.parseInt(ur.getCasualhour()));
						if (licensesList.contains(l) && !ur.getGroups().isEmpty()) { // this role is held by a group, remove it from the remove list
							licensesList.remove(l);
							logger.debug("Remove {} from set", ur.getRoleID());
							goodLinkedEnv = ur.getComputingEnvironment();
						}
					}
				
				}
				
				// The environment id reported is the last environment where a role was kept.
				if(licensesList.isEmpty()) {
					logger.debug("There is no role to remove");
					returnStatus.setCode(2); // no role to remove
					final GrantLicenseEnv ge = new GrantLicenseEnv();
					returnStatus.getStatus().add(ge); // => envs
					ge.setId(goodLinkedEnv);
					final GrantLicenseUser gu = new GrantLicenseUser();
					ge.getUsers().add(gu); //=> ref user
					gu.setId(person.getLogin(matrix));
					gu.setSynchro(RESULT.SUCCESS);
					returnStatus.setMessage(catalog.getMessage("user.process.remove.success.no.role"));
					return returnStatus;
				}
			}
			
			logger.debug("platforms [{}]", platformsToAuthorizeRemoval.keySet());

			// role that checked and that are ok for removal on one of the platform envs 
			Set<License> toReleaseLicenses = new HashSet<>();
			// For each granted environment, for each licenses to grant, check release ability
			for (final Entry<String, Set<License>> e : licensesToRemove.entrySet()) {
				final String req_env_id = e.getKey(); // requested environment where the removal is done
				
				toReleaseLicenses.addAll(e.getValue().stream().filter( l -> {
					// logs
					logger.debug("remove {} on {}", l.getTrigram(), req_env_id);
					final String processedTenant;
					// On a platform, rich client licenses are checked against the linked
					// environment; everything else is checked against the requested environment.
					if (platformsToAuthorizeRemoval.containsKey(req_env_id))
						processedTenant = l.getProduct().isRichClient() ? platformsToAuthorizeRemoval.get(req_env_id).getLinkedEnvironment() : req_env_id;
						else
							processedTenant = req_env_id;
							logger.debug("processedTenant = {}", processedTenant);
							
							// if the app is in the list, the app is owned && it's licensed
							if (licensesList.contains(l) && ownedByUser.contains(l) && !ProductUtil.isCustomApp(l.getProduct()) && l.isLicensed() ) {
								final RoleConfig roleTestDSLSCheck = FactoryRepository.getInstance().getFeatureRepository(matrix).getRolesConfigurationToInviteOnPublicPlatform()
										.get(l.getTrigram());
								
								try {
									// releasable when the role skips the DSLS check, is not consumed, or DSLS says it can be released
									return roleTestDSLSCheck != null && !roleTestDSLSCheck.isCheckDSLSReq() ? true : 
										!DSLSApi.isConsumed(matrix, person.getLogin(matrix), processedTenant, l)
										|| DSLSApi.isReleasabledLicense(person.getLogin(matrix), processedTenant, new String[] {l.getTrigram()}, false).getKey();
								} catch (DSLSException | MatrixException e1) {
									return false;
								}
							} else if (ownedByUser.contains(l) && licensesList.contains(l)) {
								return true;
							}
							return false;
				}).collect(Collectors.toSet()));
			}
			
			logger.debug("releasable = {}", toReleaseLicenses);
			
			if (toReleaseLicenses.isEmpty()) {
				logger.debug("There is no role to remove");
				returnStatus.setCode(2); // no role to remove
				final GrantLicenseEnv ge = new GrantLicenseEnv();
				returnStatus.getStatus().add(ge); // => envs
				ge.setId("");
				final GrantLicenseUser gu = new GrantLicenseUser();
				ge.getUsers().add(gu); //=> ref user
				gu.setId(person.getLogin(matrix));
				gu.setSynchro(RESULT.SUCCESS);
				returnStatus.setMessage(catalog.getMessage("user.process.remove.success.no.role"));
				return returnStatus;
			}

			// Returns the owned products that must be kept because other kept products depend on
			// them, not the products to remove.
			Set<Product> toRemove = handlePrerequisitesToRemove(toReleaseLicenses, ownedByUser);
			logger.debug("licenseToKeep {}", toRemove);
			
			// all platform licenses shall be filtered
			Set<License> filtered2 = ownedByUser.stream().filter(e -> ProductUtil.platformLicenseSet().contains(e.getTrigram())).collect(Collectors.toSet());

			// nothing kept and only platform licenses owned: nothing can be removed
			if(toRemove.isEmpty() && licensesList.containsAll(ownedByUser) && filtered2.size() == ownedByUser.size()) { 
				logger.debug("There is no role to remove");
				returnStatus.setCode(2); // no role to remove
				final GrantLicenseEnv ge = new GrantLicenseEnv();
				returnStatus.getStatus().add(ge); // => envs
				ge.setId("");
				final GrantLicenseUser gu = new GrantLicenseUser();
				ge.getUsers().add(gu); //=> ref user
				gu.setId(person.getLogin(matrix));
				gu.setSynchro(RESULT.FAILED_MYAPPS);
				returnStatus.setMessage(catalog.getMessage("user.process.remove.success.no.role"));
				return returnStatus;
			} 
			
			// nothing kept: keep the platform licenses
			if (toRemove.isEmpty())
				toRemove.addAll(filtered2.stream().map(License::getProduct).collect(Collectors.toSet()));
			
			logger.debug("licenseToKeep bis {}", toRemove);
			
			// -------------------------------- REMOVE --------------------------------
			// Remove process
			final Map<String, Map<License, String>> statusEnv = new HashMap<>();
			
			// Counter
			int countCustom = 0;
			int countCustomRole = 0;
			int countRegular = 0;

			// for each wu (platforms are handled below)
			for (ComputingEnvironment e : wus.values()) {

				final Map<License, String> map = new HashMap<>();
	
				if(licensesToRemove.containsKey(e.getName())) {
					final Set<License> toRemoveForEnv = licensesToRemove.get(e.getName());

					statusEnv.put(e.getName(), map);

					final Set<License> owned = assignation.getLicenses(id, e.getName());
					final Set<License> removed = new HashSet<>();

					matrix.beginTransactionReadWrite();

					for (License l : toRemoveForEnv) {
						// if l is in owned, then proceed to remove
						if (owned.contains(l)) {
							countRegular++;
							// Licenses with casual 0 go through a DSLS release and are refused
							// when they are a prerequisite of a kept product. Casual licenses are
							// removed directly.
							if (l.getCasual() == 0) {
								// if l's product is not in platform process list
								if (!toRemove.contains(l.getProduct())) {
									
									//In case of autoUngrant, we will check if the product exists
									//in other WU. In that case we remove product from user role
									if (isAutoUngrant) {
										
										logger.debug("wu {}", e.getName());
										final Set<String> wus2 = platforms.stream().map(x -> x.getName()).collect(Collectors.toSet());
										logger.debug("was {}", wus2);
										UserRoleUtil.handleAutoRemoveRoleWU(matrix, person, e.getName(), l, wus2, removed, map);
										
									}else {
										logger.debug("remove Role for {}", l);							
										if (DSLSApi.releaseLicense(matrix,person, e.getName(), l)) {
											map.put(l, "ok");
											removed.add(l);
										}else {
											logger.warn("License {} is not releasable", l.getTrigram());
											map.put(l, "ko");
										}	
									}

								} else {
									logger.warn("License {} is a prerequisite", l.getTrigram());
									map.put(l, "ko");
								}
							} else {
								UserRoleUtil.removeProduct(matrix, id, e.getName(), l);
								map.put(l, "ok");
								removed.add(l);
							}
						} else {
							map.put(l, "notowned");
						}
					}

					// Membership is removed only when every owned WU license was removed and the
					// user is not an admin of the WU.
					if (!removed.isEmpty() && owned.equals(removed)) {
						logger.debug("owns equals productsRemoved");

						final HasMembers hs = new HasMembers(e, person);
						if (matrix.exists(hs)) {
							matrix.fetch(hs);
							if (!hs.isAdmin()) {
								logger.debug("User {} does not own any licenses on wu {}", person, e);
								HasMembersUtil.removeMembership(matrix, e, person);
								logger.debug("User {} successfully removed from env {}", person, e);

							}
						}
					}

					// A failed commit turns every "ok" for this environment into "ko", because
					// nothing was saved.
					final boolean commit = matrix.commitWithCheck();

					if (!commit) {
						logger.error("Unable to commit transaction for wu environment {}", e);
						for (Entry<License, String> o : map.entrySet()) {
							if (o.getValue().equals("ok"))
								o.setValue("ko");
						}
					}
				}else {
					logger.error("No license found for WU {}", e.getName());
				}
			}
			pcs.lap("wus");
			
			// for each platform, cleanly remove platform roles, and the other ones depending on the registration status of the user (pending or not)

			for (ComputingEnvironment p : platformsToAuthorizeRemoval.values()) {
				
				// rich client applications are only removed on OnPremise
				final Set<License> toBeRemoved = LicenseUtil.hydrated(licensesToRemove.get(p.getName()).stream()
						.filter( l -> "OnPremise".equalsIgnoreCase(p.getName()) || !l.getProduct().isRichClient())
						.collect(Collectors.toSet()));

				final HasMembers role = new HasMembers(p, person);
				matrix.fetch(role);

				final Set<License> owned = assignation.getLicenses(id, p.getName());
				final Map<License, String> map;

				if (!statusEnv.containsKey(p.getName())) {
					map = new HashMap<>();
					statusEnv.put(p.getName(), map);
				} else
					map = statusEnv.get(p.getName());

				final Set<License> toRemove2 = new HashSet<>();
				for (final License license : toBeRemoved) {
					if (owned.contains(license)) {
						toRemove2.add(license);
					} else {
						map.put(license, "notowned");
					}
				}

				// nothing to remove
				if (toRemove2.isEmpty())
					continue;

				// custom applications are removed directly
				final Set<License> customRemoved = new HashSet<>();
				for (final License license : toRemove2) {
					if (ProductUtil.isCustomApp(license.getProduct())) {
						if (!ProductUtil.isCustomRole(license.getProduct()))
							countCustom++;
						else
							countCustomRole++;
						customRemoved.add(license);
						UserRoleUtil.removeProduct(matrix, id, p.getName(), license);
						map.put(license, "ok");
					}
				}
				toRemove2.removeAll(customRemoved);

				final Set<License> grantedToRemove = toRemove2.stream().filter(l -> !toRemove.contains(l.getProduct()))
						.collect(Collectors.toSet());
				logger.debug("Licenses granted to remove = {}", grantedToRemove);

				// countCustomRole adds up across platforms, so a custom role removed on an earlier
				// platform still triggers the push here.
				if (grantedToRemove.isEmpty() && countCustomRole <= 0)
					continue;

				// Send Push then remove
				if (PushUtil.canPush(matrix, id, p.getName())) {

					matrix.beginTransactionReadWrite();

					// If not active remove on DB
					if (!role.isActive()) {

						for (final License license : grantedToRemove) {

							countRegular++;

							UserRoleUtil.removeProduct(matrix, id, p.getName(), license);
							map.put(license, "ok");
						}
					} else {
						for (final License license : grantedToRemove) {

							countRegular++;

							// For an active user, licensed licenses with casual 0 are released
							// through DSLS; the rest are removed from the database.
							if (license.getCasual() == 0 && license.isLicensed()) {
								if (!DSLSApi.releaseLicense(matrix, person, p.getName(), license)) {
									logger.error("License {} is not releasable", license.getTrigram());
									map.put(license, "ko");
									continue;
								}
								map.put(license, "ok");
							} else {
								UserRoleUtil.removeProduct(matrix, id, p.getName(), license);
								map.put(license, "ok");
							}
						}
					}

					if (!matrix.commitWithCheck()) {
						logger.error("Unable to commit transaction for platform {}", p);
						for (Entry<License, String> o : map.entrySet()) {
							if (o.getValue().equals("ok"))
								o.setValue("ko");
						}

						continue;
					}

					// Create sender if null
					if (sender == null) {
						final PushData pushData = new PushData(p.getName());
						final PushDataUser pushDataUser = new PushDataUser(matrix, person, p.getName(),
								role.isPending());
						pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
						pushData.add(pushDataUser);

						if (role.isActive()) {
							pushDataUser.setActive(1);
							pushDataUser.setState(1);
						} else {
							pushDataUser.setActive(0);
							pushDataUser.setState(0);
						}

						sender = new UserPushRequestSender(matrix, pushData, grantedToRemove, null);
					}

					// Calculate Synchronizable products
					final Set<License> owns2 = UserRoleUtil.getUserProducts(matrix, id, p.getName());
					LicenseUtil.hydrate(owns2, prerequisites);
					final Set<License> toSynchronize = UserRoleServices.synchronizable(matrix, owns2, p, id);

					logger.debug("Synchronizable products are [{}]", LicenseUtil.dumpSet(toSynchronize));

					sender.getData().get().get(id).addLicense(toSynchronize);

					// Add CR products
					final Set<License> CRList = owns2.stream().filter(x -> ProductUtil.isCustomRole(x.getTrigram()))
							.collect(Collectors.toSet());

					if (!CRList.isEmpty() || countCustomRole > 0) {
						logger.debug("Custom roles to synchronize are [{}]", LicenseUtil.dumpSet(CRList));
						sender.getData().get().get(id).addCustomRoles(CRList);
					}

					logger.debug("Begin PUSH");
					// The push is started and never awaited, so removal statuses do not reflect
					// the push result.
					sender.start();

				}
				// a push is already running
				else {

					logger.warn("Another push request is running for user {} on platform {}", person, p);
					for (License l : grantedToRemove) {
						map.put(l, "ko");
					}
				}
			}	
			
			pcs.lap("platforms");

			// refresh Compass and notify for each platform
			for (ComputingEnvironment e : platformsToAuthorizeRemoval.values()) {
				CompassServices.refresh (matrix, e, BusinessObjectFactory.getInstance().getPerson(person));

				pcs.lap("refresh-compass-lastmodified");

				new NotificationThread.NotificationThreadSendUnGrant(matrix, e.getName(), person.getLogin(matrix)).start();
				
				// remove users roles in federation environment
				if(FeatureRepositoryImpl.isCompassFederationActivated(matrix)) 
					new UserRoleSynchronizationThread(new Matrix(matrix.cloneContext()),e.getName(), person).start();
			}

			// managing wus separately
			for (ComputingEnvironment e : wus.values()) {
				CompassServices.refresh (matrix, e, BusinessObjectFactory.getInstance().getPerson(person));
				new NotificationThread.NotificationThreadSendUnGrant(matrix, e.getName(), person.getLogin(matrix)).start();

					// remove users roles in federation environment
					if(FeatureRepositoryImpl.isCompassFederationActivated(matrix)) 
						new UserRoleSynchronizationThread(new Matrix(matrix.cloneContext()),e.getName(), person).start();
			}
			
			logger.debug("send notif System");
			
			pcs.lap("notifications");
			
			logger.debug("Done remove");

			int global_ok = 0;
			int global_ko = 0;
			int global_owned = 0;
			for (Entry<String, Map<License, String>> envStatuses : statusEnv.entrySet()) {
				final GrantLicenseEnv gle = new GrantLicenseEnv();
				returnStatus.getStatus().add(gle);
				gle.setId(envStatuses.getKey());

				final GrantLicenseUser gu = new GrantLicenseUser();
				gle.getUsers().add(gu);
				gu.setId(person.getLogin(matrix));
				gu.setSynchro(RESULT.SUCCESS); // to be set to failed, only if one of the returned status is FAILED_MYAPPS

				for (Entry<License, String> status : envStatuses.getValue().entrySet()) {
					final License l = status.getKey();
					// "ok" counts as removed and "notowned" as owned. Anything else, including
					// "ko", marks the user FAILED_MYAPPS.
					switch (status.getValue()) {
					case "ok":
						global_ok++;
						gu.getOk().add(l.getUid());
						break;
					case "notowned":
						global_owned++;
						gu.getOwned().add(l.getUid());
						break;
					default:
						gu.getKo().add(l.getUid());
						gu.setSynchro(RESULT.FAILED_MYAPPS);
						global_ko++;
						break;
					}
				}
			}

			final String isCustom = (countCustom > 0 && countRegular == 0) ? "custom." : "";

			if (global_ko > 0) {
				returnStatus.setMessage(catalog.getMessage("error.severe"));
				returnStatus.setCode(1);
			} else {

				// a "user" removal answers with the user removal message
				boolean isRemoveUser = platformName.equalsIgnoreCase("user");

				if (global_ok > 1) {
					if(isRemoveUser)
						returnStatus.setMessage(catalog.getMessage("user.process.removeuser.success"));
					else
						returnStatus.setMessage(catalog.getMessage("user.process.remove." + isCustom + "success.plural"));
				} else if (global_ok == 1) {
					if(isRemoveUser)
						returnStatus.setMessage(catalog.getMessage("user.process.removeuser.success"));
					else
						returnStatus.setMessage(catalog.getMessage("user.process.remove." + isCustom + "success.singular"));
				} else if(global_owned > 0) {
					if(isRemoveUser) 
						returnStatus.setMessage(catalog.getMessage("user.process.removeuser.success"));
					else
						if(global_owned > 1)
							returnStatus.setMessage(catalog.getMessage("user.process.remove." + isCustom + "success.plural"));
						else
							returnStatus.setMessage(catalog.getMessage("user.process.remove." + isCustom + "success.singular"));	
				}else { 
					returnStatus.setMessage(catalog.getMessage("error.severe"));
					returnStatus.setCode(1);
				}
			}
			
			pcs.lap("result").log();

			return returnStatus;
			
		} catch (final RestException re) {
			matrix.abortIfActive();
			throw re;
		} catch (final Exception e1) {
			logger.error("Exception in unGrantLicenses", e1);
			matrix.abortIfActive();
			throw new RestException(e1.getMessage(), errorRest.Error);
		}
	}
	
	/**
	 * Handle prerequisites.
	 *
	 * @param toRemove the to remove
	 * @param owns the owns
	 * @return the sets the
	 */
	public static Set<Product> handlePrerequisitesToRemove(Set<License> toRemove, Set<License> owns) {
	
		final Set<Product> valid = new HashSet<>();
		final Set<Product> invalid = new HashSet<>();

		final Set<Product> toRemove2 = toRemove.stream().map(License::getProduct).filter(p -> p != null)
				.collect(Collectors.toSet());

		logger.debug("Products to remove =\n{}", toRemove2.toString());

		final Set<Product> owns2 = owns.stream().map(License::getProduct).filter(p -> p != null)
				.collect(Collectors.toSet());
		
		logger.debug("User owns products =\n{}", owns2.toString());
		
		final Set<Product> toRemove3 = toRemove2.stream().filter(x -> owns2.contains(x)) // filter remaining products to
																							// deal with
				.collect(Collectors.toSet());
		
		logger.debug("Products to remove after filter =\n{}", toRemove3.stream().map(AdminObject::getName).collect(Collectors.toSet()));
		
		if (!toRemove3.isEmpty()) {
			
			do {
			
				valid.clear();
				invalid.clear();
	
				for (Product x : owns2) {
					logger.debug("handle product {}", x);
					logger.trace("with prereqs before filter {}", x.getPrereq().get());
					if (toRemove3.contains(x) && !invalid.contains(x)) {
						valid.add(x);
					}
			
					// Get intersection of prereq and toRemove
					Set<Product> destiny = x.getPrereq().get().stream().filter(p -> p != null).filter(x2 -> owns2.contains(x2))
							.collect(Collectors.toSet());
			
					logger.debug("with prereqs {}", destiny);
					Set<Product> result = destiny.stream().filter(toRemove3::contains).collect(Collectors.toSet());
			
					logger.debug("result {}", result);
			
					destiny.removeAll(result);
			
					logger.debug("prereqs {}", destiny);
			
					// x blocks its prerequisites from removal when it is kept, with no other owned
					// prerequisite, or when its prerequisites are a conjunction and some other
					// owned prerequisite remains.
					if ((destiny.isEmpty() && !toRemove3.contains(x)) || (!destiny.isEmpty() && x.getPrereq().isConjunction())) {
						invalid.addAll(result);
						valid.removeAll(invalid);
					} else {
						valid.addAll(result);
					}
			
					logger.debug("inValid {}", invalid);
					logger.debug("valid {}", valid);
				}
			
				owns2.removeAll(valid);
				toRemove3.removeAll(valid);
				logger.debug("productsOwned {}", owns2);
			
			} while (!valid.isEmpty());
		}

		return owns2;
	}

	/**
	 * Handle prerequisites.
	 *
	 * @param toAdd the to add
	 * @param owns the owns
	 * @param availability the availability
	 * @return the sets the
	 */
	public static Set<License> handlePrerequisitesToAdd(Set<License> toAdd, Set<License> owns, AvailabilityEnvironment availability) {
		return handlePrerequisitesToAdd(toAdd, owns, new HashSet<>(), availability, false);
	}
	
	/**
	 * Handle prerequisites.
	 *
	 * @param toAdd the to add
	 * @param owns the owns
	 * @param availability the availability
	 * @param isWUOnly the is WU only
	 * @return the sets the
	 */
	public static Set<License> handlePrerequisitesToAdd(Set<License> toAdd, Set<License> owns, AvailabilityEnvironment availability, boolean isWUOnly) {
		return handlePrerequisitesToAdd(toAdd, owns, new HashSet<>(), availability, isWUOnly);
	}

	/**
	 * Handle prerequisites.
	 *
	 * @param toAdd the to add
	 * @param owns the owns
	 * @param exempt the licenses exempt from availability check
	 * @param availability the availability
	 * @param isWUOnly the is WU only
	 * @return the sets the
	 */
	public static Set<License> handlePrerequisitesToAdd(Set<License> toAdd, Set<License> owns, Set<License> exempt, AvailabilityEnvironment availability, boolean isWUOnly) {
	
		logger.debug("handlePrerequisitesToAdd with isWUOnly = {}", isWUOnly);
		
		final Set<License> valid = new HashSet<>();
		final Set<License> invalid = new HashSet<>();

		final Set<License> owns2 = new HashSet<>(owns);

		logger.debug("Products to add =\n{}", toAdd.stream().map(e -> e.getTrigram()).collect(Collectors.toSet()));

		logger.debug("User owns products =\n{}", owns2.stream().map(e -> e.getTrigram()).collect(Collectors.toSet()));

		Set<License> toAdd3 = toAdd.stream().filter(x -> !owns.contains(x)) // filter already existing products to deal
																			// with
				.collect(Collectors.toSet());

		logger.debug("Products to add after filter =\n{}", toAdd3.stream().map(e -> e.getTrigram()).collect(Collectors.toSet()));

		if (!toAdd3.isEmpty()) {

			do {

				valid.clear();
				invalid.clear();

				for (License y : toAdd3) {
					Product x = y.getProduct();
					if (x != null) {
						logger.debug("handle product {}", x);
						
						Set<Product> destiny;
						
						// With isWUOnly, only rich client prerequisites are required, so web
						// prerequisites do not block a WU grant.
						if (isWUOnly) {
							// Get intersection of prereq and toAdd
							destiny = x.getPrereq().get().stream()
									.filter(p -> p != null)
									.filter(Product::isRichClient)
									.collect(Collectors.toSet());
							
							logger.debug("with prereqs {}", destiny);
						} else {
							// Get intersection of prereq and toAdd
							destiny = x.getPrereq().get().stream()
									.filter(p -> p != null)
									.collect(Collectors.toSet());
							
							logger.debug("with prereqs {}", destiny);
						}
						
						Set<Product> all = new HashSet<>();
						all.addAll(owns2.stream().map(License::getProduct).filter(p -> p != null).collect(Collectors.toSet()));
						all.addAll(valid.stream().map(License::getProduct).filter(p -> p != null).collect(Collectors.toSet()));
						logger.debug("union {}", all);

						Set<Product> result = new HashSet<>(destiny);
						result.removeAll(all);
						logger.debug("result {}", result);

						// A license is blocked when it has prerequisites and one of these holds:
						// some are missing and they are not a disjunction; they are a disjunction
						// but all are missing (e.g. 2 of 2 missing); or it was already blocked in
						// this pass.
						if (!destiny.isEmpty()
								&& ((!result.isEmpty() && (!x.getPrereq().isDisjunction() || result.size() >= destiny.size()))
										|| invalid.contains(y))) {
							invalid.add(y);
							valid.remove(y);
						} else {
							
							// add right management there
							if(!ProductUtil.isCustomApp(x) && y.isLicensed() && (exempt.isEmpty() || !exempt.contains(y))) {
								Availability available = availability.get(y);
								if (available != null && available.licensesAvailable()) {
									logger.debug("availability {}", available.toString());
									valid.add(y);
								} else {
									logger.error("There is no more {} license available", y.getTrigram());
									invalid.add(y);
									valid.remove(y);
								}
							} else {
								logger.debug("license {} is custom or licensed false", y.getTrigram());
								valid.add(y);
							}

						}

						logger.debug("inValid {}", invalid);
						logger.debug("valid {}", valid);
					}
				}
				
				/// after each loop, update the quota
				if(!valid.isEmpty()) {
					valid.stream().forEach(l -> { 
						if(l.isLicensed()) {
							Availability available = availability.get(l);
							if(available != null)
								if(available.licensesAvailable()) {
									logger.debug("Picking one of the {} available {} licenses", available.counterFree(), l);
									available.decreaseAvailability();
								}
						}
					});
				}

				if(!valid.isEmpty()) {
					owns2.addAll(valid);
					
					toAdd3 = toAdd3.stream().filter(x -> !valid.contains(x)).collect(Collectors.toSet());
					
					logger.debug("productsOwned {}", owns2);
				}
				
			} while (!valid.isEmpty());

		}

		return owns2;
	}
	
	/**
	 * Handle prerequisites.
	 *
	 * @param toAdd the to add
	 * @param owns the owns
	 * @return the sets the
	 */
	public static Set<License> handlePrerequisitesToAdd(Set<License> toAdd, Set<License> owns) {
	
		final Set<License> valid = new HashSet<>();
		final Set<License> invalid = new HashSet<>();

		final Set<License> owns2 = new HashSet<>(owns);

		logger.debug("Products to add =\n{}", toAdd.stream().map(e -> e.getTrigram()).collect(Collectors.toSet()));

		logger.debug("User owns products =\n{}", owns2.stream().map(e -> e.getTrigram()).collect(Collectors.toSet()));

		Set<License> toAdd3 = toAdd.stream().filter(x -> !owns.contains(x)) // filter already existing products to deal
																			// with
				.collect(Collectors.toSet());

		logger.debug("Products to add after filter =\n{}", toAdd3.stream().map(e -> e.getTrigram()).collect(Collectors.toSet()));

		if (!toAdd3.isEmpty()) {

			do {

				valid.clear();
				invalid.clear();

				for (License y : toAdd3) {
					Product x = y.getProduct();
					if (x != null) {
						logger.debug("handle product {}", x);
						// Get intersection of prereq and toAdd
						Set<Product> destiny = x.getPrereq().get().stream().filter(p -> p != null)
								.collect(Collectors.toSet());
						logger.debug("with prereqs {}", destiny);

						Set<Product> all = new HashSet<>();
						all.addAll(owns2.stream().map(License::getProduct).filter(p -> p != null).collect(Collectors.toSet()));
						all.addAll(valid.stream().map(License::getProduct).filter(p -> p != null).collect(Collectors.toSet()));
						logger.debug("union {}", all);

						Set<Product> result = new HashSet<>(destiny);
						result.removeAll(all);
						logger.debug("result {}", result);

						if (!destiny.isEmpty()
								&& ((!result.isEmpty() && (!x.getPrereq().isDisjunction() || result.size() >= destiny.size()))
										|| invalid.contains(y))) {
							invalid.add(y);
							valid.remove(y);
						} else
							valid.add(y);

						logger.debug("inValid {}", invalid);
						logger.debug("valid {}", valid);
					}
				}
				if(!valid.isEmpty()) {

					owns2.addAll(valid);

					toAdd3 = toAdd3.stream().filter(x -> !valid.contains(x)).collect(Collectors.toSet());

					logger.debug("productsOwned {}", owns2);
				}
			} while (!valid.isEmpty());

		}

		return owns2;
	}
	
	/**
	 * Synchronizable.
	 *
	 * @param owns the owns
	 * @return the sets the
	 * @throws MatrixException the matrix exception
	 * @throws MQLException the MQL exception
	 */
	public static Set<License> synchronizable(Collection<License> owns) throws MatrixException, MQLException {

		final Set<License> toSynchronize = new HashSet<>();

		// Add InternalDS
		for (final License l : owns)
			if (l.isHydrated() && ProductUtil.isSynchronizable(l.getProduct()) || l.getTrigram().equals("InternalDS"))
				toSynchronize.add(l);

		return toSynchronize;
	}

	/**
	 * Synchronizable.
	 *
	 * @param matrix the matrix
	 * @param owns the owns
	 * @param platform the platform
	 * @param userId the user id
	 * @return the sets the
	 * @throws MatrixException the matrix exception
	 * @throws MQLException the MQL exception
	 */
	public static Set<License> synchronizable(Matrix matrix, Collection<License> owns, ComputingEnvironment platform, String userId)
			throws MatrixException, MQLException {

		// Licensed synchronizable roles are always kept. An unlicensed cross company role is kept
		// as an online instance license only when an ApplicableRoleOn relation matches its role,
		// user and casual value. The relations are fetched once, on first need.
		logger.debug("synchronizable");
		Set<License> toSynchronize = new HashSet<>();

		List<ApplicableRoleOn> fetchedApplicableRole = null;

		final Set<License> licensedFollowedByUnlicensed = new HashSet<>();
		final Set<License> unlicensed = new HashSet<>();

		boolean isCC = false;
		// Add InternalDS and keep cross company
		for (final License l : owns) {
			logger.debug(l.toString());
			if ((l.isHydrated() && ProductUtil.isSynchronizable(l.getProduct())) || l.getTrigram().equals("InternalDS")) {
				if (l.isLicensed()) {
					licensedFollowedByUnlicensed.add(l);
					toSynchronize.add(l);
					logger.debug("synchronize role {} for user {} -> licensed true", l.getTrigram(), userId);
				}else if (UserRoleServices.isCrossCompany(l.getTrigram())){
					isCC = true;
					if (fetchedApplicableRole==null) {
						fetchedApplicableRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getApplicableRoleOnRelations(platform);
					}
					logger.debug("relations size = {}", fetchedApplicableRole.size());
					for (final ApplicableRoleOn ApplicableRoleOnTemp : fetchedApplicableRole) {
						final UserRole urTemp = ApplicableRoleOnTemp.getUserRole();
						if (urTemp.getRoleID().equals(l.getTrigram()) && urTemp.getUserID().equals(userId)
								&& urTemp.getCasualhour().equals(Integer.toString(l.getCasual()))) {
							final License licenseTemp = new License(urTemp.getRoleID(), urTemp.getOnlineinstance(),
									new Integer(urTemp.getCasualhour()), true, urTemp.isLicensed(),urTemp.isRestricted());
							toSynchronize.add(licenseTemp);
							logger.debug("synchronize role {} for user {} -> licensed false",urTemp.getRoleID(),urTemp.getUserID());
							unlicensed.add(l);
							break;
						}
					}
				}
			}
		}
		
		// If a cross company role was seen but none matched a relation, nothing is synchronized at
		// all.
		if( isCC && unlicensed.isEmpty()) {
			toSynchronize = new HashSet<>();
		}else 
		// Keep solo license with prerequisite
		if (!licensedFollowedByUnlicensed.isEmpty() && !unlicensed.isEmpty())
			toSynchronize = handlePrerequisitesToAdd(licensedFollowedByUnlicensed, unlicensed);

		return toSynchronize;
	}

	/**
	 * Gets the mapping.
	 *
	 * @param licensesJson the licenses
	 * @param environment the environment
	 * @return the mapping
	 */
	public static Map<String, Set<License>> getMapping(Set<License> licensesJson, ComputingEnvironment environment) {

		// Groups hydrated licenses by target environment. Rich client ones go to the linked
		// environment when it is set, and everything else goes to the environment itself. Licenses
		// that are not hydrated are dropped.
		return licensesJson.stream().filter(License::isHydrated).map(l -> {

			String name;

			if (l.getProduct().isRichClient())
				if (environment.getLinkedEnvironment() != null && !environment.getLinkedEnvironment().isEmpty())
					name = environment.getLinkedEnvironment();
				else
					name = environment.getName();
			else
				name = environment.getName();

			return new SimpleEntry<>(name, l);
		}).collect(Collectors.groupingBy(SimpleEntry::getKey, Collectors.mapping(SimpleEntry::getValue, Collectors.toSet())));
	}
}
