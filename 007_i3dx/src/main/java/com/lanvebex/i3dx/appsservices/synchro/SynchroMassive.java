/*
 * Runs a massive synchro as a thread. First it makes sure every requested user has a push object
 * linked to the massive synchro. Then it runs the inherited synchro, writes each user's outcome
 * back to the push objects and relations, and derives the overall status of the massive synchro.
 * prepare and checkMassiveSynchroResult each work in their own read-write transactions on the
 * shared connection m. prepare also trims the inherited data so that users whose relation is
 * already ok are not synchronized again, and it forces the rest.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchro;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchroPush;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.util.MassiveSynchroUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;
import com.lanvebex.i3dx.appsservices.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchro thread for a massive synchro: each user is tracked through a push object connected to the massive synchro,
 * whose status is updated from the synchro result.
 *
 */
public class SynchroMassive extends Synchro {
	/**
	 * The massive synchro record whose push relations, count, status and end date this thread
	 * reads and updates.
	 */
	protected MassiveSynchro synchro;

	public SynchroMassive(Matrix m, SynchroData data, int override, int removeMode, MassiveSynchro massiveSynchro)
			throws MatrixException {
		super(m, data, override, removeMode, 1);
		this.synchro = massiveSynchro;
		// This name becomes the suffix of every push object name built in prepare.
		this.massiveSynchroID = massiveSynchro.getName();
	}

	public SynchroMassive(Matrix m, SynchroData data, MassiveSynchro massiveSynchro) throws MatrixException {
		super(m, data);
		this.synchro = massiveSynchro;
		this.massiveSynchroID = massiveSynchro.getName();
	}

	/**
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Logger log = LoggerFactory.getLogger(SynchroMassive.class);
		log.debug("Run synchro massive thread");
		// The order matters: push objects must exist before the synchro runs, and the result map
		// that the synchro fills is read by checkMassiveSynchroResult.
		try {
			prepare();
			super.synchro();
			checkMassiveSynchroResult();
			super.handleGDPR();
		} catch (Exception f) {
			// Any failure skips the remaining steps but is only logged, so run itself never
			// throws.
			log.error("Exception during syncho thread", f);
		}
		log.debug("Done synchro thread");

		// send notification
		new NotificationThread.NotificationThreadSendMassiveSynchroFinished(m, data.getPlatform(), data.getManager())
				.start();
	}

	/**
	 * Creates missing push objects in one transaction, then refreshes the relation count in a
	 * second one, then prunes data after that commit.
	 */
	private void prepare() throws Exception {
		final Logger log = LoggerFactory.getLogger(getClass());
		log.debug("Prepare massive synchro {}", synchro);
		final PCS pcs = new PCS("prepare massive synchro");
		m.beginTransactionReadWrite();
		pcs.lap("transaction");
		List<MassiveSynchroPush> massiveSynchroPushRelations = MassiveSynchroUtil.getMassiveSynchroPushRelations(m, synchro);
		pcs.lap("fetch");
		// Names of push objects already linked, used to skip users whose push already exists.
		Set<String> pushSet = new HashSet<>();
		for (MassiveSynchroPush mspr : massiveSynchroPushRelations) {
			pushSet.add(mspr.getPush().getName());
		}
		// Maps each requested user id to its entry, so that relations can be matched back to users
		// after the commit.
		final Map<String, SynchroUserData> dataIndex = new HashMap<>();
		try {
			DSPassportServicesREST passportREST = new DSPassportServicesREST(m, new ComputingEnvironment(data.getPlatform()));

			log.debug("Create all push objects (they may already exist)");
			for (SynchroUserData user : data.getUsers()) {
				Map<CASUtil.Attribute, String> userDetails = passportREST.getUserDetails(user.getId());
				String passportId = PassportServices.getPassportId(m, userDetails);
				String key;
				// Falls back to the plain user id when passport gives no id for the user.
				if (passportId == null || passportId.isEmpty())
					key = user.getId();
				else
					key = passportId;

				log.debug("Process entry {} ({})", user.getId(), key);
				dataIndex.put(user.getId(), user);

				String pushName = key;
				// With passport UUIDs off, the push name is the matching person's name; failing
				// that, the MD5 of the key if it is an email; otherwise the key itself.
				if (!FeatureRepositoryImpl.isPassportUuidActivated(m)) {
					final Person person = PersonUtil.fetchByEmailLegacy(m, key);
					if (person != null) {
						pushName = person.getName();
					} else if (StringUtil.isValidEmail(key))
						pushName = Util.hexMD5(key);
				}
				log.debug("pushName = {}", pushName);
				// The name joins the user key and the massive synchro id, so each massive synchro
				// gets its own push object per user.
				Push push = new Push(pushName + "_" + massiveSynchroID);
				if (!pushSet.contains(push.getName())) {
					log.debug("There is no push object for user {} yet", pushName);
					push.setUser(user.getId());
					push.setPlatform(data.getPlatform());
					push.setStatus("na");
					push.setService(AppsMngtConstants.ServiceName.SPACE.name(), "na");
					push.setService(AppsMngtConstants.ServiceName.SWYM.name(), "na");
					push.setService(AppsMngtConstants.ServiceName.IFWE.name(), "na");
					push.setService(AppsMngtConstants.ServiceName.RTC.name(), "na");
					push.setService(AppsMngtConstants.ServiceName.TAGGER.name(), "na");
					push.setService(AppsMngtConstants.ServiceName.DRIVE.name(), "na");
					push.setService(AppsMngtConstants.ServiceName.PASSPORT.name(), "na");
					push.setService(AppsMngtConstants.ServiceName.EBOM.name(), "na");

					// A relation is created only together with a new push object; an existing push
					// with the same name is left as it is.
					if (!m.exists(push)) {
						m.create(push);
						MassiveSynchroPush msp = new MassiveSynchroPush(synchro, push);
						msp.setStatus("na");
						m.connect(msp);
					}
				} else
					log.debug("Push object {} for user {} already exists", push, user.getId());
			}
		} catch (Exception e) {
			// The abort discards any push objects created so far in this loop before the error is
			// rethrown.
			m.abort();
			throw new Exception("Unable to create push objects", e);
		}
		pcs.lap("push objects");
		if (!m.commitWithCheck()) {
			log.error("Impossible to commit push object creation");
			throw new Exception("Unable to commit push object creation");
		}
		pcs.lap("commit");

		m.beginTransactionReadWrite();
		pcs.lap("transaction");
		// update push count on massive-synchro
		massiveSynchroPushRelations = MassiveSynchroUtil.getMassiveSynchroPushRelations(m, synchro);
		pcs.lap("fetch");
		// The count is rewritten only when it differs from the number of relations now linked.
		if (synchro.getCount() != massiveSynchroPushRelations.size()) {
			synchro.setCount(massiveSynchroPushRelations.size());
			m.update(synchro);
			pcs.lap("update");
		}
		m.commit();
		pcs.lap("commit");
		// Runs after the commit and only edits the in-memory data used by the synchro step.
		for (MassiveSynchroPush mspr : massiveSynchroPushRelations) {
			final Push push = mspr.getPush();
			final String user = push.getUser();
			if (dataIndex.containsKey(user)) {
				log.debug("Handle relation {}", mspr);
				if (PushUtil.isOk(mspr.getStatus())) {
					log.debug("User {} has already been successfully synchronized", user);
					// Users already ok are dropped from data, so the synchro does not process them
					// again.
					data.removeUser(user);
				} else {
					// force the status of that entry
					dataIndex.get(user).setForce(true);
				}
			}
		}
		pcs.lap("relations").log();
	}

	/**
	 * Writes per-user results into push objects and relations in one transaction, then computes
	 * the overall status in a second one.
	 */
	private void checkMassiveSynchroResult() throws Exception {
		final Logger log = LoggerFactory.getLogger(SynchroMassive.class);
		log.debug("Check massive synchro result {}", synchro);
		final PCS pcs = new PCS("check massive synchro result");
		m.beginTransactionReadWrite();
		pcs.lap("transaction");
		List<MassiveSynchroPush> massiveSynchroPushRelations = MassiveSynchroUtil.getMassiveSynchroPushRelations(m, synchro);
		log.debug("Fetched all massive synchro push relations for massive synchro {}", synchro);
		// Keyed by the user stored on each push; a later relation for the same user replaces an
		// earlier one.
		Map<String, MassiveSynchroPush> pushMap = new HashMap<>();
		for (MassiveSynchroPush mspr : massiveSynchroPushRelations) {
			final String user = mspr.getPush().getUser();
			log.debug("Found push object for user {}", user);
			pushMap.put(user, mspr);
		}
		pcs.lap("fetch");
		for (final Map.Entry<String, SynchroStatus> entry : result.entrySet()) {
			final String id = entry.getKey();
			final SynchroStatus status = entry.getValue();
			log.debug("result.entry {} - {}", id, status);

			// normal case: the pushMap contains the same ID as passed to the massive synchro
			MassiveSynchroPush mspr = pushMap.get(id);
			if (mspr == null) {
				// legacy key (MD5 of the id)
				mspr = pushMap.get(Util.hexMD5(id));
				if (mspr == null) {
					// look up the person to match the relation by name
					Person p = PersonUtil.fetchByEmailOnlyId(m, id);
					log.debug("fetch user {} to retrieve his name", id);
					// Ids with no match are logged and skipped, leaving their push and relation
					// unchanged.
					if (p == null) {
						log.error("Unable to find relation for user {}", id);
						continue;
					}
					mspr = pushMap.get(p.getName());
					if (mspr == null) {
						log.error("Unable to find relation for user {}", id);
						continue;
					}
				}
			}

			log.debug("User {} status success {} code {} message {}", status.getUser(), status.isSuccess(), status.getCode(),
					status.getMessage());

			// update push object from the result map
			if (StringUtil.isValidEmail(id)) {
				// legacy code path
				// refresh push object
				Push push = mspr.getPush();
				push.setStatus(status.isSuccess() ? "ok" : "ko " + status.getMessage());
				m.update(push);
			} else if (CASUtil.isValidID(id)) {
				// passport code path
				Push push = mspr.getPush();
				if (status.isSuccess() && !PushUtil.isOk(push)) {
					push.setStatus("ok");
					m.update(push);
				}
				if (!status.isSuccess() && !PushUtil.isKo(push)) {
					push.setStatus("ko " + status.getMessage());
					m.update(push);
				}
			}

			if (status.isSuccess()) {
				if (!PushUtil.isOk(mspr.getStatus())) {
					// A code starting with 0/1 to 0/4 yields a relation status that the final
					// count treats as ok with warning.
					if (!status.getCode().isEmpty()) {
						mspr.setStatus("ok " + status.getCode());
					} else {
						mspr.setStatus("ok");
					}
					m.update(mspr);
				}
			} else {
				// A failure always overwrites the relation status, even when it was already ko.
				mspr.setStatus("ko " + status.getCode());
				m.update(mspr);
			}
		}
		pcs.lap("update");
		m.commit();
		pcs.lap("commit");
		m.beginTransactionReadWrite();
		pcs.lap("transaction");
		int okCount = 0;
		int koCount = 0;
		int okwCount = 0;
		boolean isPending = false;
		for (MassiveSynchroPush mspr : massiveSynchroPushRelations) {
			// The check is abandoned only when both a push and the massive synchro itself are
			// pending; the status is then not written.
			if (PushUtil.isPending(mspr.getPush().getStatus()) && PushUtil.isPending(synchro.getStatus())) {
				isPending = true;
				break;
			}
			// Ok counting uses the push status, while the warning check below uses the relation
			// status.
			if (PushUtil.isOk(mspr.getPush().getStatus())) {
				okCount++;
				log.debug("Relation {} push {} is OK", mspr.getId(), mspr.getPush().getName());
				if (mspr.getStatus().toLowerCase().startsWith("ok 0/1")
						|| mspr.getStatus().toLowerCase().startsWith("ok 0/2")
						|| mspr.getStatus().toLowerCase().startsWith("ok 0/3")
						|| mspr.getStatus().toLowerCase().startsWith("ok 0/4")) {
					okwCount++;
				}
			} else {
				koCount++;
				log.error("Relation {} push {} is KO {}", mspr.getId(), mspr.getPush().getName(),
						mspr.getPush().koDump());
			}
		}
		pcs.lap("check");
		if (!isPending) {
			// Example: three ok pushes with one relation at "ok 0/2" and none ko give okw; two ok
			// and one ko give kop; with no relations at all, the last branch gives ko.
			if (okCount > 0 && koCount == 0) {
				if (okwCount > 0) {
					synchro.setStatus("okw");
				} else {
					synchro.setStatus("ok");
				}
			} else if (okCount > 0 && koCount > 0) {
				synchro.setStatus("kop");
			} else if (okCount == 0 && koCount > 0) {
				synchro.setStatus("ko");
			} else {
				synchro.setStatus("ko");
			}
			synchro.setEnd(new Date());
			m.update(synchro);
			pcs.lap("update");
			m.commit();
			pcs.lap("commit").log();
		} else {
			// The abort discards the open transaction, leaving the status and end date unchanged.
			m.abort();
			pcs.lap("abort").log();
		}
	}

}
