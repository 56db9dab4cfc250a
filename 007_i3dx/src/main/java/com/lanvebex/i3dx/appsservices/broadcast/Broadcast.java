/*
 * Pushes user membership data for platforms to remote services from a thread of its own. broadcast
 * resolves the target platforms in a read-only transaction. For each platform, prepare builds a
 * PushData of members and removed users, and broadcast sends those users in waves through a
 * UserPushRequestSender thread that it joins before the next wave. Progress is appended to
 * broadcast.log and a per-platform outcome to status.log in the given directory. An empty platform
 * set means every platform, and an empty user set means every member.
 */
package com.lanvebex.i3dx.appsservices.broadcast;

import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestRetryHandler;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender.RESULT;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestServiceUnavailableRetryStrategy;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread used to broadcast users of platforms
 *  
 */
public class Broadcast extends Thread {

	private final static Logger logger = LoggerFactory.getLogger(Broadcast.class);

	/**
	 * Platform names to broadcast; empty means every platform environment. It must not be null,
	 * since broadcast calls isEmpty on it.
	 */
	protected Set<String> platforms = null;

	/**
	 * Logins or e-mail addresses that limit the push; empty means every member of each platform.
	 * It must not be null.
	 */
	protected Set<String> users = null;

	/**
	 * Directory holding broadcast.log and status.log, both opened in append mode.
	 */
	protected String directory = null;

	/**
	 * Attempt limit given to the retry handler, the retry strategy and the sender.
	 */
	private int maxTries;

	/**
	 * Delay given to the retry strategy and the sender between attempts.
	 */
	private int retryDelay;

	public Broadcast(Set<String> platforms, Set<String> users, String directory, int maxTries, int retryDelay) {
		super();
		this.platforms = platforms;
		this.users = users;
		this.directory = directory;
		this.maxTries = maxTries;
		this.retryDelay = retryDelay;
	}

	/**
	 * Uses 3 tries and a retry delay of 3000.
	 */
	public Broadcast(Set<String> platforms, Set<String> users, String directory) {
		this(platforms, users, directory, 3, 3000);
	}

	/**
	 * Any exception from broadcast is caught and logged, so the thread always reaches its closing
	 * log lines.
	 */
	@Override
	public void run() {
		logger.info("Run broadcast thread");
		try {
			broadcast();
		} catch (Exception e) {
			logger.error("Exception during broadcast thread", e);
		}
		logger.info("Done broadcast thread");
		logger.info("-----------------------------------------------------------------------------------------------------------------------");
	}

	/**
	 * Builds the payload for one platform inside the caller's read-only transaction. With no user
	 * filter it takes every member relation of the platform. Otherwise it resolves each user
	 * through the passport service, or by a legacy e-mail lookup when passport has no entry and
	 * passport uuids are not activated, and sorts the users into members and removed users. It
	 * throws if a user is missing from passport while uuids are activated. The all flag is true
	 * when every platform is being broadcast.
	 */
	private PushData prepare(Matrix context, ComputingEnvironment platform, boolean all) throws Exception {

		PCS pcs = new PCS("broadcast prepare");

		PackagingServices packagingServices = new PackagingServices();
		// Fetched once per platform; LicenseUtil.hydrate later uses it to complete each user's
		// product set.
		Map existingProducts = packagingServices.prerequisite();

		pcs.lap("products");

		PushData pushData = new PushData(platform.getName());

		List<HasMembers> relations = new ArrayList<>();
		List<IsRemoved> removed = new ArrayList<>();
		if (users.isEmpty()) {
			relations = ComputingEnvironmentUtil.getHasMembersRelationsWithPerson(context, platform);
		} else {
			DSPassportServicesREST passportRest = new DSPassportServicesREST(context, platform);
			for (String user : users) {
				Map userInfo = passportRest.getUserDetails(user, DSPassportServicesREST.SearchType.username);

				Person person = null;
				// A non-empty passport answer gives the uuid used to build the Person; a person
				// missing from the database is dropped with a warning.
				if (!userInfo.isEmpty()) {
					String uuid = PassportServices.getPassportId(context, userInfo);
					person = BusinessObjectFactory.getInstance().getPerson(uuid);
					if (!context.existsAndFetch(person)) {
						logger.warn("User {} does not exist", user);
						person = null;
					}
				} else {

					if (FeatureRepositoryImpl.isPassportUuidActivated(context)) 
						throw new Exception("User "+user+"is no more available on passport, please use the uuid to resynchronize this user");

					person = PersonUtil.fetchByEmailLegacy(context, user);
				}

				if (person != null) {

					HasMembers relation = new HasMembers(platform, person);
					if (context.exists(relation)) { // if user is membership in platform
						context.fetch(relation);
						relations.add(relation);
					} else {
						// For a user who is not a member, a stored removal relation is fetched and
						// pushed as-is.
						IsRemoved aRemoved = new IsRemoved(person, platform);
						// if user is marked as removed
						if (context.exists(aRemoved)) {
							context.fetch(aRemoved);
							removed.add(aRemoved);
						} else if (!all) { // neither member nor removed: anonymise when specific platforms are requested
							aRemoved.setAnonymized(true);
							removed.add(aRemoved);
						}
					}
				} else
					logger.warn("User {} does not exist", user);
			}
		}

		pcs.lap("relations");

		for (HasMembers relation : relations) {
			// ignore relation if user not in list (if list is not empty)
			// request can be done with both id or email
			if (!users.isEmpty() && !users.contains(relation.getPerson().getLogin(context)) && !users.contains(relation.getPerson().getEmailAddress())) {
				continue;
			}

			Person person = relation.getPerson();
			logger.debug("dump person {} \n{}", relation.getPerson(), relation.getPerson().dump());
			PushDataUser userData = new PushDataUser(context, person, platform.getName(), relation.isPending());
			userData.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
			userData.setAnonymized(0);
			// set company
			String companyName = AffinityUtil.fetch(context, person).getAffinity("company_" + platform.getName());
			// The company comes from the person's affinity keyed "company_" plus the platform
			// name.
			userData.setCompany(companyName);

			// Pending memberships get active 0 and state 0, confirmed ones 1 and 1; a DENIED role
			// below overrides this with active 0 and state 2.
			if (relation.isPending()) {
				userData.setActive(0);
				userData.setState(0);
			} else {
				userData.setActive(1);
				userData.setState(1);
			}
			// Role codes are MEMBRE 0 and ADMIN 1, and DENIED sets no role. Any other constant
			// throws an AssertionError, which ends the whole broadcast through the catch in run.
			switch (relation.getRole()) {
			case MEMBRE -> userData.setRole(0);
			case ADMIN -> userData.setRole(1);
			case DENIED -> {
				// set inactive
				userData.setActive(0);
				userData.setState(2);
			}
			default -> throw new AssertionError(relation.getRole().name());
			}
			// Only EMPLOYEE and CONTRACTOR set a status; any value not listed throws, as in the
			// role switch.
			switch (relation.getVisibility()) {
			case EMPLOYEE -> userData.setStatus("employee");
			case PARTNER -> {
				// not managed -> dont set status
			}
			case CONTRACTOR -> userData.setStatus("contractor");
			case INTERN -> {
				// not managed -> dont set status
			}
			default -> throw new AssertionError(relation.getVisibility().name());
			}
			userData.setLocation(relation.getLocation());
			Set products = UserRoleUtil.getUserProducts(context, person.getName(), platform.getName());
			LicenseUtil.hydrate(products, existingProducts);
			userData.addRoles(person.getName(), platform, products);

			pcs.lap("synchronizable");

			pushData.add(userData, false);
		}

		// Removed entries exist only when a user list was given; this filter matches the person
		// name or the e-mail address.
		for (IsRemoved relation : removed) {
			if (!users.contains(relation.getPerson().getName()) && !users.contains(relation.getPerson().getEmailAddress())) {
				continue;
			}

			Person person = relation.getPerson();
			logger.debug("dump person {} \n{}", relation.getPerson(), relation.getPerson().dump());

			// A removed person with an empty first or last name is skipped and never pushed.
			if (person.getFirstName().isEmpty() || person.getLastName().isEmpty()) {
				logger.warn("Firstname or Lastname is empty -> continue");
				continue;
			}

			// set user as removed
			PushDataUser userData = new PushDataUser(context, person, platform.getName());
			// The Person is anonymised before its login, uid, e-mail and names are copied, so the
			// pushed identity comes from the scrubbed person. Active 0 with state 3 marks the user
			// as removed.
			if (relation.isAnonymized()) {
				person.anonymise();
				userData.setAnonymized(1);
			} else
				userData.setAnonymized(0);
			userData.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
			userData.setStatus("employee");
			userData.setActive(0);
			userData.setState(3);
			pushData.add(userData, false);
		}

		pcs.lap("done").log();

		return pushData;
	}

	/**
	 * Opens the log and authenticates as DB admin. It then resolves the platform list in one
	 * read-only transaction. For each platform it prepares the data in another read-only
	 * transaction, which is aborted once PushData is built, so no transaction is open while
	 * pushing.
	 */
	private void broadcast() throws Exception {

		PCS pcs = new PCS("broadcast");

		Matrix context = new Matrix();

		try {
			try (PrintWriter out = new PrintWriter(
					new OutputStreamWriter(
							new FileOutputStream(new File(directory + "/broadcast.log").getCanonicalPath(), true), "UTF-8"), true)) {

				boolean broadcastAll = false;
				// An empty set selects every environment of type Platform and sets broadcastAll,
				// which prepare receives as its all flag.
				if (platforms.isEmpty()) {
					logger.info("Broadcast data for all platforms");
					out.format("%s Broadcast data for all platforms\n", stamp());
					broadcastAll = true;
				} else {
					logger.info("Broadcast data for platforms {}", platforms);
					out.format("%s Broadcast data for platforms %s\n", stamp(), platforms);
				}

				StopWatch watch = new StopWatch();
				watch.start();

				context.authenticateAsDBAdmin();

				pcs.lap("authenticated");

				context.beginTransactionReadOnly();

				List<ComputingEnvironment> platformList = new ArrayList<>();

				if (platforms.isEmpty())
					platformList.addAll(ComputingEnvironmentUtil.filter(ComputingEnvironmentUtil.toMap(ComputingEnvironmentUtil.fetchAll(context)),
							ComputingEnvironment.Type.Platform).values());
				else {
					// Each named environment is fetched; one that is not a platform is logged as
					// an error and skipped.
					for (String platform : platforms) {
						ComputingEnvironment ce = new ComputingEnvironment(platform);
						context.fetch(ce);
						if (ce.isPlatform()) {
							platformList.add(ce);
						} else {
							logger.error("Cannot broadcast data for non-platform environment {}", ce);
							out.format("%s ERROR: Cannot broadcast data for non-platform environment %s\n", stamp(), ce);
						}
					}
				}

				pcs.lap("platforms");

				// Closes the read-only transaction before the per-platform loop opens its own.
				context.commit();

				for (ComputingEnvironment platform : platformList) {

					logger.info("Broadcast data for platform {}", platform);
					out.format("%s Broadcast data for platform %s\n", stamp(), platform);

					context.beginTransactionReadOnly();
					PushData pushData = prepare(context, platform, broadcastAll);

					pcs.lap("prepare");

					context.abort();

					if (!pushData.isEmpty()) {

						// Copies the users into a list so waves can be cut from its front; the
						// map's iteration order sets the push order.
						ArrayList<PushDataUser> waitingUsers = new ArrayList<>();
						for (Entry<String, PushDataUser> entry : pushData.get().entrySet())
							waitingUsers.add(entry.getValue());

						int wellKnownSize = waitingUsers.size();

						logger.info("There are {} users to broadcast for platform {}", wellKnownSize, platform);
						out.format("%s There are %d users to broadcast for platform %s\n", stamp(), wellKnownSize, platform);

						String FORMAT = "#.00";
						DecimalFormat df = new DecimalFormat(FORMAT);

						Map<String, RESULT> wellKnownResults = new HashMap<>();

						long durationMin = Long.MAX_VALUE;
						long durationMax = 0;
						long durationMoment = 0;

						double userduration_min = Double.MAX_VALUE;
						double userduration_max = 0;
						double userduration_moment = 0;

						int waveSizeMin = Integer.MAX_VALUE;
						int waveSizeMax = 0;

						int current = 1;

						int step = 0;
						int done = 0;
						double durationAvg = 0;
						double userduration_avg = 0;
						double waveSizeAvg = 0;

						while (!waitingUsers.isEmpty()) {

							int next = 1;

							if (step == 0) {
								// first wave
								logger.debug("This is the first wave, start with size {}", current);
							} else {

								logger.debug("Goal is {}", next);
								// ajust user count per wave as long as duration is not between 25 and 35
								// seconds

								if (durationMoment > 35000) {
									// A wave over 35000 ms halves the size, and one under 25000 ms
									// raises it to at least next, which is 1. For example, size 1
									// after a 40000 ms wave halves to 0, and the floor below
									// restores it to 1.
									current = current / 2;
								} else if (durationMoment < 25000) {
									current = Math.max(current, next);
								}

								logger.debug("This wave size will be {}", current);
							}
							// The size is floored at 1 and capped at the number of users left, so
							// every wave sends someone and the loop ends.
							current = Math.max(1, current);
							if (current > waitingUsers.size()) {
								logger.debug("Trim down wave size from {} to {}, this will be the last wave", current, waitingUsers.size());
								current = waitingUsers.size();
							} // trim down as remaining users are lower than norm

							waveSizeMin = Math.min(current, waveSizeMin);
							waveSizeMax = Math.max(current, waveSizeMax);
							// Running mean over waves: with step 2, an average of 3 and a new size
							// of 6, (2*3+6)/3 = 4.
							waveSizeAvg = (step * waveSizeAvg + current) / (step + 1);

							// push wave
							// create small wave // ArrayList sublist is still linked to initial list, so
							// this sublist has to be copied
							PushData wave = new PushData(pushData.getPlatform());
							for (PushDataUser userData : waitingUsers.subList(0, current)) {
								wave.add(userData, false);
								logger.info("{}", userData.toString());
								out.format("%s %s\n", stamp(), userData.toString());
							}

							boolean fullSynchro = false;
							// A wave of exactly one removed user (state 3) sets fullSynchro, which
							// the sender receives so that it synchronises all services.
							if (wave.get().size() == 1 && wave.get().values().iterator().hasNext()) {
								PushDataUser single = wave.get().values().iterator().next();
								if (single.getState() == 3) {
									// removed user : synchronize all services
									logger.info("User state = 3 : synchronize all services");
									out.format("%s INFO: User state = 3 : synchronize all services\n", stamp());
									fullSynchro = true;
								}
							}

							// The sender gets its own Matrix from a cloned context and its own
							// retry objects; it runs as a thread, and join blocks until this wave
							// is done.
							UserPushRequestSender sender = new UserPushRequestSender(new Matrix(context.cloneContext()), wave, null, null,
									new UserPushRequestRetryHandler(maxTries), new UserPushRequestServiceUnavailableRetryStrategy(retryDelay, maxTries),
									maxTries, retryDelay, fullSynchro, false, false);

							logger.info("Begin broadcast for wave {}", step);

							StopWatch stopWatch = new StopWatch();
							stopWatch.start();
							sender.start();
							// wait for wave to finish
							sender.join();
							stopWatch.stop();

							logger.info("End broadcast for wave {}", step);

							// compute some stats for last wave
							durationMoment = stopWatch.getTime();
							durationMin = Math.min(durationMin, durationMoment);
							durationMax = Math.max(durationMax, durationMoment);
							durationAvg = (step * durationAvg + durationMoment) / (step + 1);

							step++;

							// Per-user time for this wave, e.g. 30000 ms over 10 users gives 3000.
							userduration_moment = durationMoment / (double) current;
							userduration_min = Math.min(userduration_min, userduration_moment);
							userduration_max = Math.max(userduration_max, userduration_moment);
							// Weighted per-user mean over all users sent: with 4 done at an
							// average of 2000 and a 9000 ms wave of 3, (4*2000+9000)/7 ≈ 2428.57.
							userduration_avg = (done * userduration_avg + durationMoment) / (done + current);

							done += current;

							logger.debug("Wave #{} size {} [{}/{}/{}] duration {} [{}/{}/{}] userduration {} [{}/{}/{}] broadcasted {}/{}", step,
									current, waveSizeMin, df.format(waveSizeAvg), waveSizeMax, durationMoment, durationMin, df.format(durationAvg),
									durationMax, df.format(userduration_moment), df.format(userduration_min), df.format(userduration_avg),
									df.format(userduration_max), done, wellKnownSize);

							out.format(
									"%s Wave #%d size %d [%d/%.2f/%d] duration %d [%d/%.2f/%d] userduration %.2f [%.2f/%.2f/%.2f] broadcasted %d/%d\n",
									stamp(), step, current, waveSizeMin, waveSizeAvg, waveSizeMax, durationMoment, durationMin, durationAvg,
									durationMax, userduration_moment, userduration_min, userduration_avg, userduration_max, done, wellKnownSize);

							// Results are merged by user key, so a key seen in several waves keeps
							// its latest result.
							Map<String, RESULT> result = sender.getResult();
							for (Entry<String, RESULT> entry : result.entrySet()) {
								wellKnownResults.put(entry.getKey(), entry.getValue());
								if (!entry.getValue().equals(RESULT.SUCCESS)) {
									logger.debug("{} KO {}", entry.getKey(), entry.getValue());
									out.format("%s %s KO %s\n", stamp(), entry.getKey(), entry.getValue());
								}

							}

							// remove wave from initial list for next iteration
							waitingUsers.subList(0, current).clear();
						}

						pcs.lap("broadcast");

						logger.debug("Done to braodcast {} users for platform {}", done, platform);
						// done should equal the starting count; a mismatch is logged as an error
						// but does not stop the run.
						if (wellKnownSize != done) {
							logger.error("Broadcasted {} users, expected {} for platform {}", done, wellKnownSize, platform);
							out.format("%s ERROR: Broadcasted %d users, expected %d for platform %s\n", stamp(), done, wellKnownSize, platform);
						}

						int OK = 0;
						int KO = 0;
						// count results
						for (Entry<String, RESULT> entry : wellKnownResults.entrySet()) {
							if (entry.getValue().equals(RESULT.SUCCESS)) {
								OK++;
							} else {
								KO++;
							}
						}

						// With fewer results than users, e.g. 9 keys for 10 users, a warning is
						// written.
						if (OK + KO != wellKnownSize) {
							logger.warn("Got status for {} users but there was {} users to broadcast", OK + KO, wellKnownSize);
							out.format("%s WARN: Got status for %d users but there was %d users to broadcast\n", stamp(), OK + KO, wellKnownSize);
						}

						// status.log gets one line per platform: OK with the number sent, or KO
						// with the failing user keys.
						try (PrintWriter report = new PrintWriter(new OutputStreamWriter(
								new FileOutputStream(new File(directory + "/status.log").getCanonicalPath(), true), "UTF-8"), true)) {

							if (KO == 0) {
								logger.debug("Platform {} OK {} users broadcasted", platform, done);
								out.format("%s Platform %s OK %d users broadcasted\n", stamp(), platform, done);
								report.format("%s Platform %s OK %d users broadcasted\n", stamp(), platform, done);
							} else {
								logger.debug("Platform {} KO {} users KO", platform, KO);
								out.format("%s Platform %s KO %d users KO\n", stamp(), platform, KO);
								// <login> <status>
								Set<String> kos = new HashSet<>();
								for (Entry<String, RESULT> entry : wellKnownResults.entrySet()) {
									String userId = entry.getKey();
									RESULT result = entry.getValue();
									if (!result.equals(RESULT.SUCCESS)) {
										kos.add(userId);
										logger.debug("{} {}", userId, result);
										out.format("%s %s\n", userId, result);

									}
								}
								report.format("%s Platform %s KO %d users KO: %s\n", stamp(), platform, KO, Util.dump(kos));
							}
						} catch (IOException e) {
							logger.error("Error during status log write", e);
							System.err.println("Coult not write to log file: " + e.getMessage());
						}

					} else {
						// An empty payload still writes an OK line with 0 users to status.log.
						out.format("%s There is no data to push\n", stamp());
						logger.info("There is no data to push");
						try (PrintWriter report = new PrintWriter(new OutputStreamWriter(
								new FileOutputStream(new File(directory + "/status.log").getCanonicalPath(), true), "UTF-8"), true)) {
							report.format("%s Platform %s OK 0 users broadcasted\n", stamp(), platform);
						} catch (IOException e) {
							logger.error("Error during status log write", e);
							System.err.println("Coult not write to log file: " + e.getMessage());
						}
					}

				}

			} catch (IOException e) {
				// An IOException that reaches here, such as failing to open broadcast.log, ends
				// the broadcast of all remaining platforms.
				logger.error("Error during log write", e);
				System.err.println("Coult not write to log file: " + e.getMessage());
			}

		} finally {
			// Shuts the context down on every exit path, including exceptions passed on to run.
			context.getContext().shutdown();
		}
		// Runs only when no exception escaped, since it comes after the finally block.
		pcs.stop().log();
	}

	/**
	 * Local time with offset and milliseconds; a new SimpleDateFormat per call means no instance
	 * of that non-thread-safe class is shared.
	 */
	private String stamp() {
		return "[" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").format(new Date()) + "]";
	}
}
