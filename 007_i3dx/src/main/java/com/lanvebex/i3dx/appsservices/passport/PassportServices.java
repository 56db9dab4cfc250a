/*
 * Keeps a local person record in step with the user details held by the passport identity service,
 * and grants that user's access on platforms. updateUser reads the passport details, refreshes the
 * profile fields and, when the e-mail changes, merges a pending duplicate account that holds the
 * new address: giveRoles moves that account's memberships and licences, then the duplicate is
 * deleted. After commit it pushes user data to each platform, invites the user where no membership
 * existed, and starts admin notification threads. removeUserPassport only notifies platform admins
 * that a passport was disabled. getTicketOnBehalfUser fetches an on-behalf ticket, and
 * performOnBehalf follows its reauth URL.
 */
package com.lanvebex.i3dx.appsservices.passport;

import static com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil.getRoleSetAdmin;
import static com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil.getStateSetActiveAndPending;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment.Type;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.Role;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.State;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.Visibility;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST.SearchType;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.exception.RestException.errorRest;
import com.lanvebex.i3dx.appsservices.messagebus.PassportRegistry;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.CASUtil.Attribute;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;
import com.lanvebex.i3dx.appsservices.util.NotificationThread.NotificationThreadSendChangeEmail;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassportServices {

	/**
	 * Path appended to the passport base URL in getTicketOnBehalfUser, ahead of the identifier and
	 * optional service query parameters.
	 */
	private static final String ONBEHALF_PATH = "/api/v2/batch/ticket";
	/**
	 * Header names sent with the ticket request: one carries the pod id from PassportRegistry, the
	 * other carries the on-behalf key.
	 */
	private static final String PASSPORT_HEADER_SERVICE_NAME_KEY = "DS-Service-Name";
	private static final String PASSPORT_HEADER_SERVICE_NAME_VALUE = "MYAPPSNDB";
	private static final String PASSPORT_HEADER_SERVICE_SECRET_KEY = "DS-Service-Secret";
	/**
	 * Public map key: getTicketOnBehalfUser stores the reauth URL from the ticket response under
	 * it, and performOnBehalf reads it back.
	 */
	public static final String PASSPORT_REAUTH_URL_KEY = "x3ds_reauth_url";
	/**
	 * JSON field copied from the ticket response into the returned map, under the same key, when
	 * present.
	 */
	private static final String ACCESS_TOKEN = "access_token";

	public final static Logger logger = LoggerFactory.getLogger(PassportServices.class);

	/**
	 *
	 * managing email update for a user on DSPassport side
	 *
	 * @param matrixReset
	 * @param podId
	 * @param user
	 * @param useLogin true to look up the user in DSPassport by login instead of email, and to push the user afterwards
	 * @param isGDPRActivated forces the update of the user
	 * @param userId id of the user into MyAppsNDB
	 * @throws Exception
	 */
	public static PCSResponse updateUser(Matrix matrixReset, Person user, String podId,
											   boolean isGDPRActivated, String userId, boolean useLogin ) throws Exception {
		// Each lap labels a step. The chain is logged once at the end and handed back inside the
		// PCSResponse.
		PCS pcs = new PCS("update-user");
		// update records whether any stored field changed. It drives the write, the notifications
		// and the response text. emailChanged only decides whether platform admins are collected
		// during the push loop.
		boolean update = false;
		boolean emailChanged = false;
		// Map with the key being the 3DSpace name, and the value the administrators on that tenant
		Map<String, Set<String>> usersToNotifyForUpdate = new HashMap<>();
		// One read-write transaction covers the profile refresh and the merge. Each throw before
		// the commit below aborts it first.
		matrixReset.beginTransactionReadWrite();
			pcs.lap("transaction");
		// A null user is rejected as BadRequest, and the logged and thrown text shows "null" for
		// it.
		if (user == null) {
			matrixReset.abort();
			logger.error("User {} does not exist", user);
			throw new RestException("User " + user + " does not exist", errorRest.BadRequest);
		} else {
			pcs.lap("root-user");
			String emailAddress = user.getEmailAddress();
			// Holds the stored address unchanged. Every comparison made with it ignores case.
			String emailAddressInLowercase = emailAddress;
			String login = user.getLogin(matrixReset);
			logger.debug("root user = {} : {} : {}", login, user.getName(), emailAddress);
			ComputingEnvironment computingEnvironment = new ComputingEnvironment(podId);
			DSPassportServicesREST dsPassportREST = new DSPassportServicesREST(matrixReset, computingEnvironment);
			// Retire les détails de l'utilisateur de passport pour création possible sur la plateforme
			Map<Attribute, String> detailsUser = dsPassportREST.getUserDetails(useLogin ? login : emailAddress );

			Person userSameEmail = null;
			boolean userExists = false;
			// When UUID mode is on, a login mismatch is fatal and an e-mail-valued UID is replaced
			// by the passport id.
			boolean passportUuidActivated = FeatureRepositoryImpl.isPassportUuidActivated(matrixReset);
			String actualLogin = detailsUser.get(CASUtil.Attribute.id);
			logger.debug("username from Passport = {}", actualLogin);
			// Passport e-mail with its original case. It becomes the new address when it differs
			// from the stored one.
			String emailWithGoodCase = PersonServices.getEmailFromPassportWithGoodCase(matrixReset, detailsUser);
			// On premises, the duplicate account is found by the passport e-mail on this
			// environment. Otherwise it is the person named by userId, and it only counts when it
			// exists. An empty userId leaves userSameEmail null and userExists false.
			if (EnvPropertyUtil.isOnPremisse(matrixReset.getContext())) {
				userSameEmail = PersonServices.fetchByEmailAndByPlatform(matrixReset, emailWithGoodCase, computingEnvironment);
				userExists = userSameEmail != null;
			} else {
				if (!userId.isEmpty()) {
					userSameEmail = BusinessObjectFactory.getInstance().getPerson(userId);
					userExists = matrixReset.existsAndFetch(userSameEmail);
				}
			}
			// The details must carry the id attribute; without it the transaction aborts and
			// BadRequest is thrown.
			if (detailsUser != null && detailsUser.containsKey(CASUtil.Attribute.id)) {
				// The mismatch is fatal only in UUID mode, and only when the passport id matches
				// neither the login nor the stored e-mail, ignoring case. Example: login "jdoe"
				// with id "JDOE" passes.
				if ( !actualLogin.equalsIgnoreCase(login) && passportUuidActivated && !emailAddressInLowercase.equalsIgnoreCase(login)) {
					matrixReset.abort();
					throw new RestException("DSPassport error: mismatch beetween " + login + " and " + actualLogin + "or" + emailAddressInLowercase, errorRest.Error);
				}
				logger.debug("Handle user {} with email {}", user, emailAddress);
				// In UUID mode, a UID that still equals the e-mail is replaced by the passport id.
				if( passportUuidActivated && emailAddressInLowercase.equalsIgnoreCase(user.getUID())) {
					user.setUID(actualLogin);
					update = true;
				}
				// Each of the four profile fields is copied only when the passport value is
				// non-null, non-empty and not exactly equal, so an empty passport value never
				// blanks a stored one. A change of case alone does count as a change.
				String actualFirstName = detailsUser.get(CASUtil.Attribute.firstname);
				if (actualFirstName != null && !actualFirstName.isEmpty() && !actualFirstName.equals(user.getFirstName())) {
					user.setFirstName(actualFirstName);
					update = true;
				}
				String actualLastName = detailsUser.get(CASUtil.Attribute.lastname);
				if (actualLastName != null && !actualLastName.isEmpty() && !actualLastName.equals(user.getLastName())) {
					user.setLastName(actualLastName);
					update = true;
				}
				String actualCity = detailsUser.get(CASUtil.Attribute.city);
				if (actualCity != null && !actualCity.isEmpty() && !actualCity.equals(user.getCity())) {
					user.setCity(actualCity);
					update = true;
				}
				String actualCountry = detailsUser.get(CASUtil.Attribute.country);
				if (actualCountry != null && !actualCountry.isEmpty() && !actualCountry.equals(user.getCountry())) {
					user.setCountry(actualCountry);
					update = true;
				}

				// pushDataSync holds the payloads giveRoles already sent, so the push loop skips
				// those environments. rolesOnEnvs gathers licences for memberships the new account
				// lacked, and these are invited at the end.
				Set<PushData> pushDataSync = new HashSet<>();
				Map<HasMembers, Map<String, Set<License>>> rolesOnEnvs = new HashMap<>();
				Affinity affinityUser = null;
				logger.debug("email : {}, originalEmail: {}", emailWithGoodCase, emailAddressInLowercase);
				Map<Product, Product> releases = null;
				logger.debug(detailsUser.get(CASUtil.Attribute.usingDelegatedAuthentication));
				logger.debug("{}" ,dsPassportREST.usingDelegatedAuthentication(detailsUser));
				if (emailWithGoodCase != null && !emailWithGoodCase.isEmpty() &&
						(!emailWithGoodCase.equalsIgnoreCase(emailAddressInLowercase)
								|| dsPassportREST.usingDelegatedAuthentication(detailsUser))) {
					logger.debug("------- The Email has changed {} -> {} -------", emailAddressInLowercase, emailWithGoodCase);
					update = true;
					emailChanged = true;
					// The new address is set before the merge, so the memberships are moved onto
					// an account that already carries it.
					user.setEmailAddress(emailWithGoodCase);
					if (userExists) {
						logger.debug("------- User {} exits on 3DCompass side with email {} -------", userSameEmail, userSameEmail.getEmailAddress());
						affinityUser = AffinityUtil.fetch(matrixReset, userSameEmail);
						List<HasMembers> relationsList = PersonUtil.getHasMembersRelations(matrixReset, userSameEmail);
						// Any non-pending membership of the duplicate stops the whole update
						// through abortIfActive. A merge therefore only happens when every
						// membership is pending.
						for (HasMembers rel : relationsList) {
							if (!rel.isPending()) {
								logger.error("------- Email {} is ACTIVE on {} -> do not update ------", emailWithGoodCase, rel.getComputingEnvironment());
								matrixReset.abortIfActive();
								throw new RestException("User " + user + "with email " + emailWithGoodCase + "is ACTIVE on " + rel.getComputingEnvironment(), errorRest.Error);
							}
						}
						PackagingServices packagingServices = new PackagingServices();
						// The distinct platform environments of those memberships. prerequisite
						// maps their products to releases, and giveRoles uses that map to hydrate
						// licences.
						Collection<ComputingEnvironment> platforms = relationsList.stream()
								.map(HasMembers::getComputingEnvironment)
								.filter(ComputingEnvironment::isPlatform)
								.collect(Collectors.toSet());
						releases = packagingServices.prerequisite(matrixReset, platforms);
						pcs.lap("products");

						logger.debug("Handle HasMembers relations");
						// Only platform-type pending memberships are handed to giveRoles. Other
						// pending ones are left alone, and the else branch repeats the active
						// check.
						for (HasMembers hasMembers : relationsList) {
							logger.debug("------- HasMembers rel {} from {} to {} -------", hasMembers.getId(), hasMembers.getFromBusinessobject(), userSameEmail);
							ComputingEnvironment ce = hasMembers.getComputingEnvironment();
							logger.debug("------- CE : {} type = {} -------", ce.getName(), ce.getEnvironmentType());
							if (hasMembers.isPending()) {
								//We have to update the relation
								if (ce.getEnvironmentType().equals(Type.Platform)) {
									giveRoles(matrixReset, user, userSameEmail, affinityUser, hasMembers, releases, dsPassportREST, usersToNotifyForUpdate, pushDataSync, rolesOnEnvs);
									logger.info("------- Add or update the relation between {} and {} -------", ce, user.getLogin(matrixReset));
								}
							} else {
								logger.error("------- Email {} is ACTIVE on {} -> do not update ------", emailWithGoodCase, ce);
								matrixReset.abortIfActive();
								throw new RestException("User " + user.getLogin(matrixReset) + "with email " + emailWithGoodCase + "is ACTIVE on " + ce, errorRest.Error);
							}
						}
						logger.debug("User {} is PENDING -> remove user", userSameEmail);
						// The duplicate person and its affinity are deleted inside the open
						// transaction, so they only disappear at the commit below.
						matrixReset.delete(userSameEmail);
						matrixReset.delete(affinityUser);
					}
				}
				// isGDPRActivated forces the write even when no field changed.
				if (update || Boolean.TRUE.equals(isGDPRActivated)) {
					logger.debug("Update user {}", user.getLogin(matrixReset));
					matrixReset.update(user);
					pcs.lap("update");
				}
				// The memberships are read before the commit, but pushes start only after it, so
				// the pushed data reflects committed values.
				List<HasMembers> memberships = PersonUtil.getHasMembersRelations(matrixReset, user);
				pcs.lap("relations");
				matrixReset.commit();
				pcs.lap("commit");
				for (HasMembers hasMembers : memberships) {
					ComputingEnvironment environment = hasMembers.getComputingEnvironment();
					// Create the data for push
					PushData pushData = new PushData(environment.getName());
					// An environment is skipped when pushDataSync already holds an equal PushData,
					// which giveRoles adds only after starting a push there.
					if (pushDataSync.contains(pushData)) {
						logger.debug("{} has already been synchronized -> continue", environment);
						continue;
					}
					// Only platforms get a push. Each one opens its own read-only transaction,
					// closed by commitWithCheck.
					if ( environment.isPlatform() ) {
						matrixReset.beginTransactionReadOnly();
						if (useLogin) {
							// Polls canPush up to 31 times, with nbTry running from 0 to 30, and
							// sleeps one second after each refusal, so a locked user delays this
							// environment by about 31 seconds.
							int nbTry = 0;
							boolean userIsPossibleToPush = false;
							do {
								userIsPossibleToPush = PushUtil.canPush(matrixReset, user.getName(), environment.getName());
								if (userIsPossibleToPush) {
									break;
								} else {
									logger.warn("Cannot push user {} ({}) on platform {} because a push request is pending", user.getLogin(matrixReset), user.getName(), environment);
								}
								logger.debug("Sleeping 1000ms");
								Thread.sleep(1000);
								logger.debug("Done sleeping 1000ms");
								nbTry++;
							} while (nbTry <= 30);
							// After the last refusal the transaction is aborted and the case is
							// only logged. The method does not throw, and the loop goes on.
							if (!userIsPossibleToPush) {
								logger.error("Still cannot push user {} on platform {} because a push request is pending", user.getLogin(matrixReset), environment);
								matrixReset.abort();
								logger.error("User {} is locked -> continue", user.getLogin(matrixReset));
							}
						}
						matrixReset.commitWithCheck();
						// On an e-mail change, the admins of the platform in active or pending
						// state are recorded by environment name. This replaces any set stored for
						// the same name by giveRoles.
						if (emailChanged) {
							Map<String, ?> admins = ComputingEnvironmentUtil.fetchMembers(matrixReset, environment, getRoleSetAdmin(), getStateSetActiveAndPending(), null, true);
							Set<String> adminConcerned = new HashSet<>(admins.keySet());
							usersToNotifyForUpdate.put(environment.getName(), adminConcerned);
							logger.debug("Admins on tenant {} : [{}]", environment, adminConcerned);
						}
						PushDataUser pushDataUser;
						// The payload is built only in login mode. Pending gives active 0 and
						// state 0. Otherwise active is 1 and state 1, or active 0 and state 2 when
						// denied. Role is 1 for admins, and status is "contractor" or "employee".
						if (useLogin) {
							if (hasMembers.isPending()) {
								pushDataUser = new PushDataUser(matrixReset, user, environment.getName(), true);
								pushDataUser.setActive(0);
								pushDataUser.setState(0);
							} else {
								pushDataUser = new PushDataUser(matrixReset, user, environment.getName());
								pushDataUser.setActive(hasMembers.isDenied() ? 0 : 1);
								pushDataUser.setState((hasMembers.isDenied() ? 2 : 1));
							}
							pushDataUser.setRole(hasMembers.isAdmin() ? 1 : 0);
							pushDataUser.setStatus(hasMembers.getVisibility().equals(Visibility.CONTRACTOR) ? "contractor" : "employee");
							pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(user, detailsUser);
							pushDataUser.setUserInformation(detailsUser);
							pushData.add(pushDataUser);
							UserPushRequestSender pushRequestSender = new UserPushRequestSender(matrixReset, pushData, null);
							logger.info("Begin Push for tenant {}", environment);
							pushRequestSender.start();
						}
					}
				}
				// For each membership the new account lacked, availability is computed from the
				// duplicate's licences and the user is invited with the duplicate's role,
				// visibility, casual flag and location.
				for (Map.Entry<HasMembers, Map<String, Set<License>>> rolesOnEnv : rolesOnEnvs.entrySet()) {
					Map<String, Set<License>> rolesOnEnvByName = rolesOnEnv.getValue();
					HasMembers hasMembers = rolesOnEnv.getKey();
					// The company affinity is read under "company_" plus the environment name. It
					// stays empty when there is no duplicate affinity.
					String companyAffinity = "";
					if (affinityUser != null) {
						companyAffinity = affinityUser.getAffinity("company_" + hasMembers.getComputingEnvironment().getName());
					}
					// Merges the licences of the platform and of its linked environment into one
					// set.
					Set<License> licenses = rolesOnEnvByName.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
					AvailabilityEnvironments envs;
					// On premises, availability comes from the products resolved by licence
					// trigram. Elsewhere it comes from the licences directly.
					if (EnvPropertyUtil.isOnPremisse(matrixReset.getContext())) {
						Set<String> trigram = licenses.stream().map(License::getTrigram).collect(Collectors.toSet());
						Assignation apps = ProductUtil.getProducts(matrixReset, trigram, rolesOnEnvByName.keySet());
						envs = AvailabilityServices.availability(matrixReset, rolesOnEnvByName.keySet(), apps);
					} else {
						envs = AvailabilityServices.availabilityForEnvsForLicenses(matrixReset, rolesOnEnvByName.keySet(), licenses);
					}
					pcs.lap("availability");
					// The current session user is the inviter, and the invitation uses the English
					// locale.
					PlatformServices.invite(matrixReset, user.getEmailAddress(), hasMembers.getComputingEnvironment(), hasMembers.getRole(), hasMembers.getVisibility(), companyAffinity,
							BusinessObjectFactory.getInstance().getPerson(matrixReset.getUser()),
							rolesOnEnvByName, Locale.ENGLISH, "", new HashSet<>(), hasMembers.getCasual(), hasMembers.getLocation(), false, dsPassportREST, envs);
				}
			} else {
				logger.error("Unable to fetch information from DSPassport for user {}", user);
				matrixReset.abort();
				throw new RestException("DSPassport error: unable to fetch details of user " + user, errorRest.BadRequest);
			}
			pcs.lap("done").log();
			// The notifications and the affinity refresh happen only when something was written.
			// Each collected environment gets its own thread carrying the old and new address.
			if (update || Boolean.TRUE.equals(isGDPRActivated)) {
				if (!usersToNotifyForUpdate.isEmpty()) {
					usersToNotifyForUpdate.forEach((podName, to) -> {
						NotificationThreadSendChangeEmail nTSCE = new NotificationThreadSendChangeEmail(matrixReset, podName, user, emailAddressInLowercase, emailWithGoodCase, to);
						nTSCE.setName("notificationThreadSendChangeEmail");
						nTSCE.start();
					});
				}
				// A second read-write transaction, since the first one is already committed.
				matrixReset.beginTransactionReadWrite();
				Affinity userAffinity = AffinityUtil.fetch(matrixReset, user);
				PersonServices.refreshCompassID(matrixReset, userAffinity);
				PersonServices.updateLastModified(matrixReset, userAffinity);
				PersonUtil.updateStartupLastModified(matrixReset, user.getName());
				matrixReset.commit();
			}
			// Example: with no change the text reads "Not Modified - jdoe (name)", because the
			// JAX-RS status prints its reason phrase.
			return new PCSResponse(pcs, update ? "User " + user.getLogin(matrixReset) + " (" +  user.getName() + ") successfully updated" : Response.Status.NOT_MODIFIED + " - " + user.getLogin(matrixReset) + " (" +  user.getName() + ")");
		}
	}

	/**
	 *
	 * Create HasMembers relation on platform and ungrant pending user
	 *
	 * @param matrixReset
	 * @param passportUser                       user from passport
	 * @param userSameEmail                    user already exists on 3DCompass
	 * @param affinityUser
	 * @param hasMembers
	 * @param releases
	 * @param dsPassportREST
	 * @param usersToNotifyForUpdate
	 * @param pushDataSync
	 * @param licensesOnEnvByHasMembers
	 * @throws Exception
	 */
	public static void giveRoles(Matrix matrixReset, Person passportUser, Person userSameEmail, Affinity affinityUser,
			HasMembers hasMembers, Map<Product, Product> releases, DSPassportServicesREST dsPassportREST,
			Map<String, Set<String>> usersToNotifyForUpdate, Set<PushData> pushDataSync,
			Map<HasMembers, Map<String, Set<License>>> licensesOnEnvByHasMembers) throws Exception {
		// Moves one pending membership of the duplicate onto the passport user. It ungrants the
		// duplicate, then either tops up an existing membership or defers to an invitation through
		// licensesOnEnvByHasMembers.
		PCS pcs = new PCS("giveRoles");
		ComputingEnvironment computingEnvironment = hasMembers.getComputingEnvironment();
		Role role = hasMembers.getRole();
		Visibility visibility = hasMembers.getVisibility();
		State state = hasMembers.getUserState();
		// The platform plus its linked environment, if any. The licences of both persons on both
		// environments are fetched in one call.
		Set<String> environments = new HashSet<>();
		environments.add(computingEnvironment.getName());
		if (!computingEnvironment.getLinkedEnvironment().isEmpty()) {
			environments.add(computingEnvironment.getLinkedEnvironment());
		}
		Set<String> persons = new HashSet<>();
		persons.add(userSameEmail.getName());
		persons.add(passportUser.getName());

		// apps holds licences per person and environment, and is read later for both the old and
		// the new user.
		Assignation apps = UserRoleUtil.getProductsWithAllParam(matrixReset, null, environments, persons);
		// affinityUser must be non-null here. The company for this environment is taken from the
		// duplicate's affinity.
		String companyAffinity = affinityUser.getAffinity("company_" + computingEnvironment.getName());
		String location = hasMembers.getLocation();

		// The ungrant uses a Matrix built from a cloned context instead of matrixReset. join
		// blocks until it ends. Any exception inside is only logged, and giveRoles continues.
		Runnable run = () -> {
			try {
				logger.debug("User {} needs to be ungranted from platform {}", userSameEmail, computingEnvironment);
				Matrix tx = new Matrix(matrixReset.cloneContext());
				Set<License> collectedRoles = new HashSet<>();
				// ungrantPlatform fills collectedRoles with the removed licences. A returned flag
				// of 2 maps to push state 2, and any other value maps to 3.
				int flagPresenceOfRoles = PlatformServices.ungrantPlatform(tx, userSameEmail, tx.getUser(), computingEnvironment, collectedRoles, true);
				logger.debug("User {} has been ungranted with state {} and roles [{}]", userSameEmail, flagPresenceOfRoles, collectedRoles);
				PushDataUser pushDataUser = new PushDataUser(tx, userSameEmail, computingEnvironment.getName(), true);
				pushDataUser.setActive(0);
				pushDataUser.setState(flagPresenceOfRoles == 2 ? 2 : 3);
				pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(userSameEmail);
				pushDataUser.setRole(role == Role.ADMIN ? 1 : 0);
				pushDataUser.setStatus(visibility.toString().toLowerCase());
				if (location != null && !location.isEmpty()) {
					pushDataUser.setLocation(location);
				}
				if (companyAffinity != null && !companyAffinity.isEmpty()) {
					pushDataUser.setCompany(companyAffinity);
				}
				// The duplicate's payload is pushed only when no other push request locks it.
				// Otherwise the lock is logged and the push skipped.
				boolean canPush = PushUtil.canPush(tx, userSameEmail.getName(), computingEnvironment.getName());
				if (!canPush) {
					logger.warn("User {} is locked by another push request on platform {}", userSameEmail, computingEnvironment);
				} else {
					logger.debug("User {} is ready for push request", userSameEmail);
					PushData pushData = new PushData(computingEnvironment.getName());
					pushData.add(pushDataUser);
					UserPushRequestSender pushRequestSender = new UserPushRequestSender(tx, pushData, collectedRoles, null);
					logger.debug("Begin PUSH");
					pushRequestSender.start();
				}
			}
			catch (Exception e) {
				logger.error("Ungrant error", e);
			}
		};

		Thread thread = new Thread(run);
		thread.start();
		thread.join();

		// Checks whether the passport user already has a membership on this platform.
		HasMembers hasMembersPassport = new HasMembers(computingEnvironment, passportUser);
		int casual = hasMembers.getCasual();
		if (matrixReset.exists(hasMembersPassport)) {
			matrixReset.fetch(hasMembersPassport);
			Set<License> userReleases = apps.getLicenses(passportUser.getName(), computingEnvironment.getName());
			Set<License> oldUserReleases = apps.getLicenses(userSameEmail.getName(), computingEnvironment.getName());
			// The old licences are hydrated with the release map before they are compared with the
			// new user's licences.
			LicenseUtil.hydrate(oldUserReleases, releases);
			// When either licence set is null, no licence is moved and no push is made, but the
			// linked environment below is still handled.
			if (oldUserReleases != null && userReleases != null) {
				Set<License> grantedLicense = new HashSet<>(userReleases);
				// Every old licence the new user lacks is granted, and grantedLicense ends as the
				// union. Example: new {A}, old {A, B} grants B and pushes {A, B}.
				for (License product : oldUserReleases) {
					if (!userReleases.contains(product)) {
						ProductServices.grantProduct(matrixReset, passportUser, computingEnvironment.getName(), product);
						grantedLicense.add(product);
					}
				}
				// The admins of this platform are stored for the change-of-e-mail notification.
				Map<String, ?> admins = ComputingEnvironmentUtil.fetchMembers(matrixReset, computingEnvironment, getRoleSetAdmin(),
						getStateSetActiveAndPending(), null, true);
				Set<String> adminConcerned = new HashSet<>(admins.keySet());
				usersToNotifyForUpdate.put(computingEnvironment.getName(), adminConcerned);
				logger.debug("Admins on tenant {} : [{}]", computingEnvironment, adminConcerned);
				Role userRoleStill = hasMembersPassport.getRole();
				Visibility userVisibilityStill = hasMembersPassport.getVisibility();
				PushDataUser pushDataUser;
				// The state codes match those in updateUser, but they are taken from the passport
				// user's own membership.
				if (hasMembersPassport.isPending()) {
					pushDataUser = new PushDataUser(matrixReset, passportUser, computingEnvironment.getName(), true);
					pushDataUser.setActive(0);
					pushDataUser.setState(0);
				} else {
					pushDataUser = new PushDataUser(matrixReset, passportUser, computingEnvironment.getName());
					pushDataUser.setActive(hasMembersPassport.isDenied() ? 0 : 1);
					pushDataUser.setState((hasMembersPassport.isDenied() ? 2 : 1));
				}
				pushDataUser.setRole(userRoleStill == Role.ADMIN ? 1 : 0);
				pushDataUser.setStatus(userVisibilityStill.equals(Visibility.CONTRACTOR) ? "contractor" : "employee");
				pushDataUser.addRoles(passportUser.getName(), computingEnvironment, grantedLicense);
				pcs.lap("synchronizable");
				// The company and the location come from the passport user first, falling back to
				// the duplicate's values when empty.
				Affinity stillUserAffinity = AffinityUtil.fetch(matrixReset, passportUser);
				String stillUserCompanyAffinity = stillUserAffinity.getAffinity("company_" + computingEnvironment.getName());
				if (stillUserCompanyAffinity != null && !stillUserCompanyAffinity.isEmpty()) {
					pushDataUser.setCompany(stillUserCompanyAffinity);
				} else if (companyAffinity != null && !companyAffinity.isEmpty()) {
					pushDataUser.setCompany(companyAffinity);
				}
				String stillUserLocation = hasMembersPassport.getLocation();
				if (stillUserLocation != null && !stillUserLocation.isEmpty()) {
					pushDataUser.setLocation(stillUserLocation);
				} else if (location != null && !location.isEmpty()) {
					pushDataUser.setLocation(location);
				}
				// Fresh details, looked up by username, fill the identity fields of the payload.
				Map<Attribute, String> detailsStillUser = dsPassportREST.getUserDetails(passportUser.getName(), SearchType.username);
				pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(passportUser, detailsStillUser);
				pushDataUser.setUserInformation(detailsStillUser);

				boolean canPushUser = PushUtil.canPush(matrixReset, passportUser.getName(), computingEnvironment.getName());
				if (!canPushUser) {
					logger.warn("User {} is locked by another push request on platform {}", passportUser, computingEnvironment);
				} else {
					logger.debug("User {} is ready for push request", passportUser);
					PushData pushData = new PushData(computingEnvironment.getName());
					pushData.add(pushDataUser);
					// The payload is added to pushDataSync only when a push actually starts.
					// updateUser then skips this environment.
					pushDataSync.add(pushData);
					UserPushRequestSender pushRequestSender = new UserPushRequestSender(matrixReset, pushData, null);
					logger.debug("Begin PUSH");
					pushRequestSender.start();
				}
			}
			// Add licenses on linked environment
			if (!computingEnvironment.getLinkedEnvironment().isEmpty()) {
				Set<License> oldUserLinkedReleases = apps.getLicenses(userSameEmail.getName(), computingEnvironment.getLinkedEnvironment());
				if (oldUserLinkedReleases != null && !oldUserLinkedReleases.isEmpty()) {
					LicenseUtil.hydrate(oldUserLinkedReleases, releases);
					HasMembers hasMembersLinked = new HasMembers(new ComputingEnvironment(computingEnvironment.getLinkedEnvironment()), passportUser);
					Set<License> grantedLicenseLinked = new HashSet<>();
					if (!matrixReset.exists(hasMembersLinked)) { // User doesn't exist on linked environment
						logger.info("Set membership of user {} on wu {} to role {} state {} and visibility {}", passportUser, computingEnvironment.getLinkedEnvironment(), role, state, visibility);
						HasMembersUtil.setMembership(matrixReset, new ComputingEnvironment(computingEnvironment.getLinkedEnvironment()), passportUser, role, state, visibility, casual, location);
					} else {
						grantedLicenseLinked = apps.getLicenses(passportUser.getName(), computingEnvironment.getLinkedEnvironment());
					}
					for (License product : oldUserLinkedReleases) {
						if (!grantedLicenseLinked.contains(product)) {
							ProductServices.grantProduct(matrixReset, passportUser, computingEnvironment.getLinkedEnvironment(), product);
						}
					}
				}
			}
		} else {
			// No membership exists yet, so the duplicate's licences on the platform, and on the
			// linked environment when non-empty, are saved for invitation. putIfAbsent keeps the
			// first entry for an equal key.
			Map<String, Set<License>> rolesOnEnv = new HashMap<>();
			// Get CE roles
			rolesOnEnv.put(computingEnvironment.getName(), apps.getLicenses(userSameEmail.getName(), computingEnvironment.getName()));
			// Import user and roles on linked environment
			if (!computingEnvironment.getLinkedEnvironment().isEmpty()) {
				Set<License> licensesLinked = apps.getLicenses(userSameEmail.getName(), computingEnvironment.getLinkedEnvironment());
				if (licensesLinked != null && !licensesLinked.isEmpty()) {
					rolesOnEnv.put(computingEnvironment.getLinkedEnvironment(), licensesLinked);
				}
			}
			LicenseUtil.hydrateDeep(rolesOnEnv.values(), releases);
			licensesOnEnvByHasMembers.putIfAbsent(hasMembers, rolesOnEnv);
		}
	}

	/**
	 * @param matrix
	 * @param passportUser Person
	 * @return PCSresponse
	 * @throws MQLException
	 * @throws RestException
	 * @throws MatrixException
	 */
	public static PCSResponse removeUserPassport(Matrix matrix, Person passportUser)
			throws MatrixException, MQLException, RestException {
		// The read-write transaction only reads admins before committing, and nothing is changed
		// on the user.
		PCS pcs = new PCS("user-passport-deleted");
		// Map with the key being the 3DSpace name, and the value the administrators on that tenant
		Map<String, Set<String>> usersToNotifyForDisabling = new HashMap<>();
		matrix.beginTransactionReadWrite();
		pcs.lap("transaction");
		if (passportUser == null) {
			matrix.abort();
			logger.error("User {} does not exist", passportUser);
			throw new RestException("User " + passportUser + " does not exist", errorRest.BadRequest);
		} else {
			pcs.lap("user");
			String emailAddress = passportUser.getEmailAddress();
			logger.debug("User {} with email {} disabled his passport on his request", passportUser,
					emailAddress);

			List<HasMembers> memberships = PersonUtil.getHasMembersRelations(matrix, passportUser);
			pcs.lap("relations");
			// Only platform memberships collect admins, in active or pending state. An environment
			// name seen twice keeps the last set.
			for (HasMembers hasMembers : memberships) {
				ComputingEnvironment environment = hasMembers.getComputingEnvironment();
				if (environment.isPlatform()) {
					Map<String, ?> admins = ComputingEnvironmentUtil.fetchMembers(matrix, environment, getRoleSetAdmin(),
							getStateSetActiveAndPending(), null, true);
					Set<String> adminConcerned = new HashSet<>(admins.keySet());
					usersToNotifyForDisabling.put(environment.getName(), adminConcerned);
					logger.debug("Admins on tenant {} : [{}]", environment, adminConcerned);
				}
			}
			pcs.lap("admins-to-notify");
			if (!usersToNotifyForDisabling.isEmpty()) {
				// One notification thread per platform is started before the commit.
				usersToNotifyForDisabling.forEach((podName, to) -> {
					NotificationThread.NotificationThreadSendPassportDisabled nTSPD =
							new NotificationThread.NotificationThreadSendPassportDisabled(matrix, podName, passportUser, to);
					nTSPD.setName("notificationThreadSendPassportDisabled");
					nTSPD.start();
				});
			}
			matrix.commit();
			pcs.lap("commit");
			logger.debug("User {} with email {} disabled his passport on his request and admin concerned has been " +
							"notified", passportUser, emailAddress);
			return  new PCSResponse(pcs, passportUser + "has been disabled on his request and admin concerned has been notified");
		}
	}


	/**
	 * Returns the identification used as key in 3DCompass according the activation of record UUID
	 * @param matrix Matrix instance
	 * @param detailsUser HashMap detailsUser from DSPassport
	 * @return uuid id
	 */
	public static String getPassportId(Matrix matrix, Map<Attribute, String> detailsUser) {
		// In UUID mode it returns the uuid attribute, which may be null. Otherwise it returns the
		// id, or "" when the id is absent.
		return FeatureRepositoryImpl.isPassportUuidActivated(matrix)? detailsUser.get(CASUtil.Attribute.uuid): Optional.ofNullable(detailsUser.get(CASUtil.Attribute.id)).isPresent()? detailsUser.get(CASUtil.Attribute.id):"";
	}

	/**
	 * Returns the login used as key in DSPassport according the activation of record UUID
	 * @param matrix Matrix instance
	 * @param detailsUser HashMap detailsUser from DSPassport
	 * @return login
	 */
	public static String getPassportLogin(Matrix matrix, Map<Attribute, String> detailsUser) {
		// The mirror of getPassportId: in UUID mode it returns the id or "", otherwise the uuid
		// attribute.
		return FeatureRepositoryImpl.isPassportUuidActivated(matrix)? Optional.ofNullable(detailsUser.get(CASUtil.Attribute.id)).isPresent() ? detailsUser.get(CASUtil.Attribute.id) :  "" : detailsUser.get(CASUtil.Attribute.uuid);
	}

	/**
	 * Return a ticket used for onbehalf user.
	 *
	 * @param mweMatrix Matrix instance
	 * @param onBehalfUserTrigram onBehalfUser login
	 * @param service optional service parameter
	 * @param platformName platform identifier used to get Passport URL
	 * @return map holding the access token and the reauth URL of the onbehalf user
	 * @throws Exception exception
	 * @throws IOException exception
	 */
	public static Map<String, String> getTicketOnBehalfUser(Matrix mweMatrix, String onBehalfUserTrigram, String service, String platformName) throws Exception, IOException {
		PCS pcs = new PCS("PassportUtils::getTicketOnBehalfUser");
		logger.info("enter PassportUtils::getTicketOnBehalfUser");
		URL connectionURL;
		String urlForService = "";	
		try {
			// The identifier and the service are URL-encoded as UTF-8 before they go into the
			// query, so "a b" becomes "a+b". A null or empty service is left out.
			onBehalfUserTrigram = URLEncoder.encode(onBehalfUserTrigram, java.nio.charset.StandardCharsets.UTF_8.name());
			if (service != null && !service.isEmpty()) {
			service = URLEncoder.encode(service, java.nio.charset.StandardCharsets.UTF_8.name());
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("cannot encode userTrigram {}", e);
			throw new Exception("could not encode userTrigram");
		}
		
		try {
			// The base URL for the passport service is looked up per platform, then the path, the
			// identifier and, when present, "&service=" are appended.
			urlForService = URLServices.getURLForService(mweMatrix, platformName, "3DPASSPORT");
			logger.info("Passport URL: {}", urlForService);
			String serviceParam = (service == null || service.isEmpty()) ? "": "&service=" + service;
			connectionURL = new URL(urlForService + ONBEHALF_PATH + "?identifier=" + onBehalfUserTrigram + serviceParam);
		} catch (MalformedURLException e) {
			logger.error("cannot create url {}", e);
			throw new Exception("Cannot create url");
		}
		
		HttpURLConnection urlConnection = (HttpURLConnection) connectionURL.openConnection();
		urlConnection.setRequestMethod("GET");
		String serviceName = PassportRegistry.getInstance().getPodId();
		urlConnection.setRequestProperty(PASSPORT_HEADER_SERVICE_NAME_KEY, serviceName);
		logger.info("service name: {}", PASSPORT_HEADER_SERVICE_NAME_VALUE);
		String onbehalfKey = FeatureRepositoryImpl.getOnBehalfKey(mweMatrix);
		urlConnection.setRequestProperty(PASSPORT_HEADER_SERVICE_SECRET_KEY, onbehalfKey);
		logger.info("onbehalf key set: {}", onbehalfKey != null && !onbehalfKey.isEmpty());
		
		// Reading the response code sends the request.
		int responseCode = urlConnection.getResponseCode();
		String responseMessage = urlConnection.getResponseMessage();
		logger.info("Passport response: {} - {}", responseCode, responseMessage);
		Map<String, String> map = new HashMap<>();
		// Only 200 and 201 are accepted. Any other code throws with the code, the message and the
		// URL.
		if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
			// read the response
			JsonReader reader = Json.createReader(new InputStreamReader(urlConnection.getInputStream()));
			JsonObject inputStream = reader.readObject();
			logger.info("Passport response inputStream keys: {}", inputStream.keySet());
			reader.close();
			// The token and the reauth URL are copied only when present, so the map can be empty
			// or partial.
			if (inputStream.containsKey(ACCESS_TOKEN)) {
				map.put(ACCESS_TOKEN, inputStream.getString(ACCESS_TOKEN));
			}
			
			if (inputStream.containsKey(PASSPORT_REAUTH_URL_KEY)) {
				map.put(PASSPORT_REAUTH_URL_KEY, inputStream.getString(PASSPORT_REAUTH_URL_KEY));
			}
			logger.info("Ouput OnBeHalf map keys: {}", map.keySet());
		} else {
			logger.error("Error while contacting Passport with code response: {}", responseCode);
			pcs.lap("end PassportUtils::getTicketOnBehalfUser - error").log();
			throw new Exception( responseCode + ":" + responseMessage + " on GET " + connectionURL);
		}
		logger.info("end PassportUtils::getTicketOnBehalfUser");
		pcs.lap("end PassportUtils::getTicketOnBehalfUser").log();
		return map;
	}

	/**
	 * Performs the onbehalf authentication through the reauth URL given by Passport
	 * @param matrix Matrix instance
	 * @param client http client
	 * @param onBehalfUserTrigram user trigram of the user for onBehalf authentication
	 * @param service optional service parameter
	 * @param platformName platform identifier used to get Passport URL
	 * @return content of Passport response
	 * @throws Exception exception
	 * @throws IOException exception
	 */
	public static String performOnBehalf(Matrix matrix, HttpClient client, String onBehalfUserTrigram, String service, String platformName) throws Exception, IOException {
		PCS pcs = new PCS("performUserOnBehalfAuth");
		logger.info("enter performUserOnBehalfAuth with {}", onBehalfUserTrigram);
		// Requests a fresh ticket and keeps only its reauth URL. When the response lacks it, get
		// returns null and URI.create throws NullPointerException.
		final String auth_url = getTicketOnBehalfUser(matrix, onBehalfUserTrigram, service, platformName).get(PASSPORT_REAUTH_URL_KEY);
		pcs.lap("getTicketOnBehalfUser");
		logger.info("getTicketOnBehalfUser - auth_url: {}", auth_url);
		URI uri = URI.create(auth_url);
		HttpRequestBase httpRequest = new HttpGet(uri);
		httpRequest.addHeader("Content-Type", "application/json");
		pcs.lap("HttpUtils::createRequest");
		HttpResponse httpResponse = null;
		try {
			// Protocol and I/O failures are both wrapped in a plain Exception after logging.
			httpResponse = client.execute(httpRequest); // execute the request
			pcs.lap("execute request on client");
		} catch (ClientProtocolException e) {
			logger.error("ClientProtocolException on executeHttpRequestOnHttpClient : Error execute request");
			logger.error("e:", e);
			pcs.lap("Error executeHttpRequestOnHttpClient").log();
			throw new Exception(e);
		} catch (IOException e) {
			logger.error("IOException on executeHttpRequestOnHttpClient : Error execute request");
			logger.error("e:", e);
			pcs.lap("Error executeHttpRequestOnHttpClient").log();
			throw new Exception(e);
		}
		logger.info("HTTPRequest result:{}", httpResponse);
		
		// get body response 
		int  statusCode = httpResponse.getStatusLine().getStatusCode();
		HttpEntity entity = httpResponse.getEntity(); 
		String responseBody;
		try {
			// The whole body is read as UTF-8 before the status is judged.
			responseBody = EntityUtils.toString(entity, java.nio.charset.StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			pcs.lap("Error executeHttpRequestOnHttpClient").log();
			logger.error("Error on executeHttpRequestOnHttpClient : Error while reading the body response");
			throw new Exception(e); 
		} 
		// A non-200 status is only logged. The body is still returned, so the caller must tell
		// success from failure by its content.
		if (statusCode != HttpURLConnection.HTTP_OK) {
			logger.error("Error performUserOnBehalfAuth: code : {} - body: {}", statusCode, responseBody);
			pcs.lap("Error onBehalf performUserOnBehalfAuth").log();
		}
		logger.info("end performUserOnBehalfAuth with {}", onBehalfUserTrigram);
		pcs.lap("end performUserOnBehalfAuth").log();
		return 	responseBody;
	}

}
