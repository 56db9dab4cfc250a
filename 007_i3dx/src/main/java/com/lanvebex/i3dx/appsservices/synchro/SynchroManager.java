/*
 * Pushes one user's account changes out to the external services that a flag set enables, sending
 * one HTTP notification to each. Each public operation follows the same path: it builds a map of
 * string parameters, makes a NotificationSender with retry strategies sized by the tries and delay
 * fields, and adds one Notification per enabled service, tagged with its Type. It then attaches
 * the shared callback, starts the sender, and joins it only when the wait field is set. The
 * services reached and the builder used (ticketConsumption, userCreation or userUpdate) differ by
 * operation.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.ComputingEnvironment2;
import com.lanvebex.i3dx.appsmodel.Service2;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.Profiler;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.notification.Notification;
import com.lanvebex.i3dx.appsservices.notification.Notification.Type;
import com.lanvebex.i3dx.appsservices.notification.NotificationCallback;
import com.lanvebex.i3dx.appsservices.notification.NotificationErrorRetryStrategy;
import com.lanvebex.i3dx.appsservices.notification.NotificationFailureRetryStrategy;
import com.lanvebex.i3dx.appsservices.notification.NotificationSender;
import com.lanvebex.i3dx.appsservices.util.URLUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one context, user, environment and flag set; every operation reads
 * these fields, so the instance can be reused for several operations on the same user.
 */
public class SynchroManager {
	
	/**
	 * Relative paths appended to each service's base URL after URLUtil.addSlashIfNeeded; the RTC
	 * target gets neither a slash nor a path.
	 */
	private static final String csURLPath	= "resources/ENOCsm/usermgmt";
	private static final String swymURLPath	= "";
	private static final String taggerURLPath	= "resources/People";
	private static final String ifweURLPath	= "api";
	// shared key sent with every synchronization request
	private static final String synchroKey	= "<SYNCHRO_KEY>";
	
	/**
	 * Used both to look up service URLs (Service2.fetchOne, EnvPropertyUtil) and, through env, to
	 * fill the "platform" parameter.
	 */
	private Context	context;
	private AppsMngtUser	user;
	private ComputingEnvironment2	env;
	/**
	 * Decides which services are sent a notification; a service whose flag is off is skipped by
	 * every operation.
	 */
	private ServiceFlags flags;
	/**
	 * When true, operations block until the sender finishes and log profiler timing; when false,
	 * they return right after the sender is started.
	 */
	private boolean wait;
	private NotificationCallback	callback;
	/**
	 * Passed with delay to a new NotificationFailureRetryStrategy on every operation call.
	 */
	private int tries;
	private int delay;

	public SynchroManager(Context context, AppsMngtUser user, ComputingEnvironment2 env, ServiceFlags flags, boolean wait, NotificationCallback callback) {
		super();
		this.context = context;
		this.user = user;
		this.env = env;
		this.flags = flags;
		this.wait= wait;
		this.callback = callback;
		// default values
		tries = 3;
		delay = 3000;
	}
	
	/**
	 * Takes effect only for operations called afterwards, because each operation builds its retry
	 * strategy from the current field values.
	 */
	public void setTries(int tries) {
		this.tries = tries;
	}
	
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Unlike the other operations, the ENOVIA and swym base URLs come from the arguments rather
	 * than a Service2 lookup, and the two token strings are sent as "swymott" and "ev6ott".
	 * Returns true once the sender has been started (and joined if wait is set), not when delivery
	 * succeeds.
	 */
	public boolean ticketConsumption(boolean role, boolean internal, Set<String> licenses, String swymOtt, String ev6Ott, String enoviaUrl, String swymUrl) {
		try {
			// The same map instance is handed to every notification built below, so all targets
			// receive identical parameters.
			Map<String, String> m = new HashMap<String, String>();
			m.put("platform", env.getName());
			m.put("swymott", swymOtt);
			m.put("ev6ott", ev6Ott);
			// Booleans are encoded as "1"/"0"; for example, role=true and internal=false give role
			// "1" and internal "0".
			m.put("role", role ? "1" : "0");
			m.put("internal", internal ? "1" : "0");
			// The license set is flattened into one string by Util.dump before sending.
			m.put("licenses", Util.dump(licenses));
			// The MyApps URL is read even when only the RTC, ENOVIA or swym branches run; it is
			// the base from which the tagger and IFWE URLs are derived.
			String url = EnvPropertyUtil.getMyAppsURL(context);
			NotificationSender sender = new NotificationSender(new NotificationErrorRetryStrategy(), new NotificationFailureRetryStrategy(this.tries, this.delay));
			if (flags.hasEnovia()) {
				Notification note = ServiceSynchro.ticketConsumption(URLUtil.addSlashIfNeeded(enoviaUrl) + csURLPath, user, m, synchroKey);
				// Only the ENOVIA and TAGGER notifications carry these JSON Accept and language
				// headers.
				note.addHeader("Accept", "application/json");
				note.addHeader("Accept-Language", "en-US,en");
				note.setType(Type.ENOVIA);
				sender.add(note);
			}
			if (flags.hasSwym()) {
				Notification note = ServiceSynchro.ticketConsumption(URLUtil.addSlashIfNeeded(swymUrl) + swymURLPath, user, m, synchroKey);
				note.setType(Type.SWYM);
				sender.add(note);
			}
			if (flags.hasRTC()) {
				// RTC and IFWE are sent through the userCreation builder, not ticketConsumption,
				// even in this operation.
				Notification note = ServiceSynchro.userCreation(EnvPropertyUtil.getRTCURL(this.context), user, m, synchroKey);
				note.setType(Type.RTC);
				sender.add(note);
			}
			if (flags.has6WTAG()) {
				Notification note = ServiceSynchro.ticketConsumption(URLUtil.addSlashIfNeeded(URLUtil.myAppsToTagger(url)) + taggerURLPath, user, m, synchroKey);
				note.addHeader("Accept", "application/json");
				note.addHeader("Accept-Language", "en-US,en");
				note.setType(Type.TAGGER);
				sender.add(note);
			}
			if (flags.hasIFWE()) {
				Notification note = ServiceSynchro.userCreation(URLUtil.addSlashIfNeeded(URLUtil.myAppsToIfWe(url)) + ifweURLPath, user, m, synchroKey);
				note.setType(Type.IFWE);
				sender.add(note);
			}
			// Called after every note is added and before start, so the callback is in place
			// before any sending begins.
			sender.setAllCallback(this.callback);
			// Created just before start so the checkpoint below measures only the sending phase.
			Profiler profiler = new Profiler("ticketConsumption synchronization");
			sender.start();
			// Without wait the profiler is never checkpointed or logged.
			if (wait) {
				sender.join();
				profiler.checkpoint("all done");
				LoggerFactory.getLogger(SynchroManager.class).debug(profiler.toShortString());
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroManager.class).error("Exception in SynchroManager.ticketConsumption()", e);
			return false;
		}
		return true;
	}

	/**
	 * Builds creation notifications for up to five services; the ENOVIA and swym URLs are looked
	 * up by environment name with Service2.fetchOne.
	 */
	public boolean userCreation(boolean role, boolean internal, Set<String> licenses) {
		try {
			Map<String, String> m = new HashMap<String, String>();
			m.put("platform", env.getName());
			m.put("role", role ? "1" : "0");
			m.put("internal", internal ? "1" : "0");
			m.put("licenses", Util.dump(licenses));
			String url = EnvPropertyUtil.getMyAppsURL(context);
			NotificationSender sender = new NotificationSender(new NotificationErrorRetryStrategy(), new NotificationFailureRetryStrategy(this.tries, this.delay));
			if (flags.hasEnovia()) {
				// If the lookup or cs.getUrl() throws, the catch block returns false and no
				// notification is sent.
				Service2 cs = Service2.fetchOne(this.context, env.getName(), Service2.Type.CollaborativeStorage);
				Notification note = ServiceSynchro.userCreation(URLUtil.addSlashIfNeeded(cs.getUrl()) + csURLPath, user, m, synchroKey);
				note.addHeader("Accept", "application/json");
				note.addHeader("Accept-Language", "en-US,en");
				note.setType(Type.ENOVIA);
				sender.add(note);
			}
			if (flags.hasSwym()) {
				Service2 swym = Service2.fetchOne(this.context, env.getName(), Service2.Type.Swym);
				Notification note = ServiceSynchro.userCreation(URLUtil.addSlashIfNeeded(swym.getUrl()) + swymURLPath, user, m, synchroKey);
				note.setType(Type.SWYM);
				sender.add(note);
			}
			if (flags.hasRTC()) {
				Notification note = ServiceSynchro.userCreation(EnvPropertyUtil.getRTCURL(this.context), user, m, synchroKey);
				note.setType(Type.RTC);
				sender.add(note);
			}
			if (flags.has6WTAG()) {
				// The tagger URL is derived from the MyApps URL, then the People path is appended.
				Notification note = ServiceSynchro.userCreation(URLUtil.addSlashIfNeeded(URLUtil.myAppsToTagger(url)) + taggerURLPath, user, m, synchroKey);
				note.addHeader("Accept", "application/json");
				note.addHeader("Accept-Language", "en-US,en");
				note.setType(Type.TAGGER);
				sender.add(note);
			}
			if (flags.hasIFWE()) {
				Notification note = ServiceSynchro.userCreation(URLUtil.addSlashIfNeeded(URLUtil.myAppsToIfWe(url)) + ifweURLPath, user, m, synchroKey);
				note.setType(Type.IFWE);
				sender.add(note);
			}
			sender.setAllCallback(this.callback);
			Profiler profiler = new Profiler("userCreation synchronization");
			sender.start();
			if (wait) {
				sender.join();
				profiler.checkpoint("all done");
				LoggerFactory.getLogger(SynchroManager.class).debug(profiler.toShortString());
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroManager.class).error("Exception in SynchroManager.userCreation()", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Marks the user inactive on this platform by sending "inactive"="1" with the license list as
	 * an update to ENOVIA, swym, RTC and IFWE; the tagger flag is not checked here, so no tagger
	 * notification is sent.
	 */
	public boolean removePlatform(Set<String> licenses) {
		try {
			Map<String, String> m = new HashMap<String, String>();
			m.put("platform", env.getName());
			m.put("inactive", "1");
			m.put("licenses", Util.dump(licenses));
			String url = EnvPropertyUtil.getMyAppsURL(context);
			NotificationSender sender = new NotificationSender(new NotificationErrorRetryStrategy(), new NotificationFailureRetryStrategy(this.tries, this.delay));
			if (flags.hasEnovia()) {
				Service2 cs = Service2.fetchOne(this.context, env.getName(), Service2.Type.CollaborativeStorage);
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(cs.getUrl()) + csURLPath, user, m, synchroKey);
				note.addHeader("Accept", "application/json");
				note.addHeader("Accept-Language", "en-US,en");
				note.setType(Type.ENOVIA);
				sender.add(note);
			}
			if (flags.hasSwym()) {
				Service2 swym = Service2.fetchOne(this.context, env.getName(), Service2.Type.Swym);
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(swym.getUrl()) + swymURLPath, user, m, synchroKey);
				note.setType(Type.SWYM);
				sender.add(note);
			}
			if (flags.hasRTC()) {
				// The RTC URL is used exactly as configured, with no slash or path added.
				Notification note = ServiceSynchro.userUpdate(EnvPropertyUtil.getRTCURL(this.context), user, m, synchroKey);
				note.setType(Type.RTC);
				sender.add(note);
			}
			if (flags.hasIFWE()) {
				// The IFWE URL is built from the MyApps URL read above, then the "api" path is
				// appended.
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(URLUtil.myAppsToIfWe(url)) + ifweURLPath, user, m, synchroKey);
				note.setType(Type.IFWE);
				sender.add(note);
			}
			sender.setAllCallback(this.callback);
			Profiler profiler = new Profiler("removePlatform synchronization");
			sender.start();
			if (wait) {
				sender.join();
				profiler.checkpoint("all done");
				LoggerFactory.getLogger(SynchroManager.class).debug(profiler.toShortString());
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroManager.class).error("Exception in SynchroManager.removePlatform()", e);
			return false;
		}
		return true;
	}
	

	/**
	 * Sends only platform, role and internal, and only to ENOVIA and swym; RTC, tagger and IFWE
	 * flags are ignored, and no MyApps URL is read.
	 */
	public boolean updateRole(boolean role, boolean internal) {
		try {
			Map<String, String> m = new HashMap<String, String>();
			m.put("platform", env.getName());
			m.put("role", role ? "1" : "0");
			m.put("internal", internal ? "1" : "0");
			// A new sender per call means retries from an earlier operation are not shared with
			// this one.
			NotificationSender sender = new NotificationSender(new NotificationErrorRetryStrategy(), new NotificationFailureRetryStrategy(this.tries, this.delay));
			if (flags.hasEnovia()) {
				Service2 cs = Service2.fetchOne(this.context, env.getName(), Service2.Type.CollaborativeStorage);
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(cs.getUrl()) + csURLPath, user, m, synchroKey);
				note.addHeader("Accept", "application/json");
				note.addHeader("Accept-Language", "en-US,en");
				note.setType(Type.ENOVIA);
				sender.add(note);
			}
			if (flags.hasSwym()) {
				Service2 swym = Service2.fetchOne(this.context, env.getName(), Service2.Type.Swym);
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(swym.getUrl()) + swymURLPath, user, m, synchroKey);
				note.setType(Type.SWYM);
				sender.add(note);
			}
			sender.setAllCallback(this.callback);
			Profiler profiler = new Profiler("updateRole synchronization");
			sender.start();
			if (wait) {
				sender.join();
				profiler.checkpoint("all done");
				LoggerFactory.getLogger(SynchroManager.class).debug(profiler.toShortString());
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroManager.class).error("Exception in SynchroManager.updateRole()", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Update user's licenses in the apps services
	 * @param licenses set of licenses
	 * @return true if successful, false otherwise
	 */
	public boolean updateLicenses(Set<String> licenses) {
		// Only "platform" and "licenses" are sent, so services receive no role or internal value
		// in this update.
		try {
			Map<String, String> m = new HashMap<String, String>();
			m.put("platform", env.getName());
			m.put("licenses", Util.dump(licenses));
			NotificationSender sender = new NotificationSender(new NotificationErrorRetryStrategy(), new NotificationFailureRetryStrategy(this.tries, this.delay));
			// Reaches only ENOVIA and swym, like updateRole; other enabled services are not
			// notified of license changes.
			if (flags.hasEnovia()) {
				Service2 cs = Service2.fetchOne(this.context, env.getName(), Service2.Type.CollaborativeStorage);
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(cs.getUrl()) + csURLPath, user, m, synchroKey);
				note.addHeader("Accept", "application/json");
				note.addHeader("Accept-Language", "en-US,en");
				note.setType(Type.ENOVIA);
				sender.add(note);
			}
			if (flags.hasSwym()) {
				Service2 swym = Service2.fetchOne(this.context, env.getName(), Service2.Type.Swym);
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(swym.getUrl()) + swymURLPath, user, m, synchroKey);
				note.setType(Type.SWYM);
				sender.add(note);
			}
			sender.setAllCallback(this.callback);
			Profiler profiler = new Profiler("updateLicenses synchronization");
			sender.start();
			if (wait) {
				sender.join();
				profiler.checkpoint("all done");
				LoggerFactory.getLogger(SynchroManager.class).debug(profiler.toShortString());
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroManager.class).error("Exception in SynchroManager.updateLicenses()", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Update user's role, internal flag and licenses in the apps services
	 * @param role new role
	 * @param internal whether the user is internal
	 * @param licenses set of licenses
	 * @return true if successful, false otherwise
	 */
	public boolean userUpdate(boolean role, boolean internal, Set<String> licenses) {
		// Combines the updateRole and updateLicenses parameters into one map, so each of the two
		// services gets a single notification instead of two.
		try {
			Map<String, String> m = new HashMap<String, String>();
			m.put("platform", env.getName());
			m.put("role", role ? "1" : "0");
			m.put("internal", internal ? "1" : "0");
			m.put("licenses", Util.dump(licenses));
			NotificationSender sender = new NotificationSender(new NotificationErrorRetryStrategy(), new NotificationFailureRetryStrategy(this.tries, this.delay));
			if (flags.hasEnovia()) {
				Service2 cs = Service2.fetchOne(this.context, env.getName(), Service2.Type.CollaborativeStorage);
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(cs.getUrl()) + csURLPath, user, m, synchroKey);
				note.addHeader("Accept", "application/json");
				note.addHeader("Accept-Language", "en-US,en");
				note.setType(Type.ENOVIA);
				sender.add(note);
			}
			if (flags.hasSwym()) {
				Service2 swym = Service2.fetchOne(this.context, env.getName(), Service2.Type.Swym);
				Notification note = ServiceSynchro.userUpdate(URLUtil.addSlashIfNeeded(swym.getUrl()) + swymURLPath, user, m, synchroKey);
				note.setType(Type.SWYM);
				sender.add(note);
			}
			sender.setAllCallback(this.callback);
			Profiler profiler = new Profiler("userUpdate synchronization");
			sender.start();
			// Joining here makes the return value follow the completion of both notifications,
			// though it still does not reflect whether they succeeded.
			if (wait) {
				sender.join();
				profiler.checkpoint("all done");
				LoggerFactory.getLogger(SynchroManager.class).debug(profiler.toShortString());
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroManager.class).error("Exception in SynchroManager.userUpdate()", e);
			return false;
		}
		return true;
	}


}
