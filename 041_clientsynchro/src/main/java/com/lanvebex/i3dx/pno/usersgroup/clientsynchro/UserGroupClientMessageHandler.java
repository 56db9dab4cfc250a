/*
 * Turns RDF change notifications into user-group callbacks, one transaction at a time. A start
 * milestone opens a job keyed by transaction UID and holding the normalized tenant. onChange
 * appends each property triple of a group-related change to that job, grouped by subject URI. The
 * end milestone replays the collected changes through the IUserGroupClientSynchro callback, then
 * drops the job. Changes are kept only between a transaction's start and end milestones, and the
 * conversion methods strip namespace forms and literal decoration before values reach the
 * callback.
 */
package com.lanvebex.i3dx.pno.usersgroup.clientsynchro;

import com.lanvebex.rdf.modifications.messages.JMSChangePayload;
import com.lanvebex.rdf.modifications.messages.JMSChunkPayload;
import com.lanvebex.rdf.modifications.messages.JMSDataModelPayload;
import com.lanvebex.rdf.modifications.messages.JMSGraphMetaDataPayload;
import com.lanvebex.rdf.modifications.messages.JMSHealthCheckPayload;
import com.lanvebex.rdf.modifications.messages.JMSMilestonePayload;
import com.lanvebex.rdf.modifications.messages.JMSPredicateObject;
import com.lanvebex.rdf.modifications.receiver.JMSPayloadHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * The UserGroupClientMessageHandler class filters only the message related to the UserGroup<br>
 * Then it triggers the IUserGroupClientSynchro implementation.<br>
 *
 * 
 */
public class UserGroupClientMessageHandler implements JMSPayloadHandler {

	// ==========================================================================================
	// =========================== Static Instance =========================================
	// ==========================================================================================

	private static final String FOAF_GROUP = "<http://xmlns.com/foaf/0.1/Group>";
	/**
	 * execute compares FOAF_MEMBER and RDF_TYPE case-sensitively, but compares the label, comment,
	 * owner and both stamp predicates ignoring case.
	 */
	private static final String FOAF_MEMBER = "<http://xmlns.com/foaf/0.1/member>";
	private static final String RDF_TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
	private static final String NLS_LABEL = "<http://www.3ds.com/RDF/Corpus/Kernel/nlsLabel>";
	private static final String NLS_COMMENT = "<http://www.3ds.com/RDF/Corpus/Kernel/nlsComment>";
	private static final String KERN_OWNER = "<http://www.3ds.com/RDF/Corpus/Kernel/owner>";
	/**
	 * Both stamp predicates are reported under the single attribute name GROUP_ATTRIBUTE_STAMP,
	 * and their object is passed through unconverted.
	 */
	private static final String CEU_STAMP = "<http://www.3ds.com/RDF/Corpus/dsceu/stamp>";
	private static final String CE_STAMP = "<http://www.3ds.com/RDF/Corpus/Policy/ceStamp>";
	/**
	 * The EXPANDED_ forms are accepted at index 0 or 1 of a value. The PREFIX_ short forms are
	 * accepted only at index 0.
	 */
	private static final String EXPANDED_IAM = "http://iam.3ds.com/";
	private static final String PREFIX_IAM = "iam:";
	private static final String PREFIX_UUID = "uuid:";
	private static final String EXPANDED_TENANT = "https://3dcompass.3ds.com/Tenant/";
	private static final String PREFIX_TENANT = "dstenant:";
	private static final String EXPANDED_TENANT_DEFAULT = "http://www.3ds.com/RDF/Corpus/Kernel/Tenant.";
	private static final String PREFIX_TENANT_DEFAULT = "dskern:Tenant.";
	private static final String EXPANDED_PERSON_DEFAULT = "http://www.3ds.com/RDF/Corpus/Kernel/Person.";
	private static final String PREFIX_PERSON_DEFAULT = "dskern:Person.";
	/**
	 * Compared with the string form of a change's event. A change whose event renders as anything
	 * else is stored but never dispatched.
	 */
	private static final String ADD = "ADD";
	private static final String REMOVE = "REMOVE";

	// ==========================================================================================
	// =========================== Internal Class Structure ===================================
	// ==========================================================================================

	/**
	 * 
	 * ClientJob is the internal representation of the transaction
	 *
	 */
	private class UserGroupClientJob {

		/**
		 * Tenant name as already converted by rdf2erTenant when the start milestone arrived.
		 */
		final String tenant;
		/**
		 * Keyed by group subject URI. Each list keeps the order in which onChange appended its
		 * triples, while the order of groups follows HashMap iteration and is unspecified.
		 */
		final Map<String, List<UserGroupClientChange>> changesbygroup;

		private UserGroupClientJob(String tenant) {
			this.tenant = tenant;
			this.changesbygroup = new HashMap<>();
		}
	}

	/**
	 * 
	 * ClientChange is the internal representation of the property added or removed inside the transaction
	 *
	 */
	private class UserGroupClientChange {

		/**
		 * Event name as text; execute acts only on ADD or REMOVE.
		 */
		final String operation;
		/**
		 * Predicate and object are kept exactly as received; conversion happens only at dispatch
		 * time in execute.
		 */
		final String predicate;
		final String object;

		private UserGroupClientChange(String operation, String predicate, String object) {
			this.operation = operation;
			this.predicate = predicate;
			this.object = object;
		}
	}

	// ==========================================================================================
	// =========================== Class Member ===============================================
	// ==========================================================================================

	private final IUserGroupClientSynchro callback;
	private final Logger logger;

	// ==========================================================================================
	// =========================== Instance Member ============================================
	// ==========================================================================================

	private final Map<String, UserGroupClientJob> jobsbytransaction;

	// ==========================================================================================
	// =========================== Constructors ==================================================
	// ==========================================================================================

	/**
	 * The UserGroupClientMessageHandler class filters only the message related to the UserGroup<br>
	 * Then it triggers the IUserGroupClientSynchro implementation.<br>
	 * 
	 * @param iCallback
	 *            : implementation of the IUserGroupClientSynchro
	 * @param logger
	 *            the logger
	 */
	UserGroupClientMessageHandler(IUserGroupClientSynchro iCallback, Logger logger) {
		this.callback = iCallback;
		this.logger = logger;
		// Holds one open job per transaction UID, from its start milestone until its end
		// milestone.
		this.jobsbytransaction = new HashMap<>();
	}

	// ==========================================================================================
	// =========================== Methods =================================================
	// ==========================================================================================

	@Override
	public void onMilestone(JMSMilestonePayload payload) throws Exception {

		logger.debug("milestone event received...");

		// A second start milestone for the same UID replaces the open job and discards any changes
		// it had collected.
		if (payload.startMessage) {

			logger.debug("new transaction {}", payload.transactionUID);
			UserGroupClientJob job = new UserGroupClientJob(rdf2erTenant(payload.tenant));
			this.jobsbytransaction.put(payload.transactionUID, job);

		} else {

			logger.debug("end of transaction {}", payload.transactionUID);
			// An end milestone with no matching start finds nothing and is only logged.
			UserGroupClientJob job = this.jobsbytransaction.get(payload.transactionUID);
			if (job != null) {
				logger.debug("=> executing job");
				// If a callback throws, the exception leaves this method before the removal below,
				// so the entry for that UID stays in the map.
				execute(job);
				this.jobsbytransaction.remove(payload.transactionUID);
			} else {
				logger.debug("=> no job found");
			}
		}
	}

	@Override
	public void onChange(JMSChangePayload payload) throws Exception {

		logger.debug("change event received...");

		// Check the subjectClassHierarchy
		boolean prcess = false;
		// A change counts as group-related if any class in the subject's hierarchy equals the
		// group class, ignoring case.
		for (String subjectClass : payload.subjectClassHierarchy) {
			if (subjectClass.equalsIgnoreCase(FOAF_GROUP)) {
				prcess = true;
				break;
			}
		}

		// Check the predicate and object properties (ADD/REMOVE event)
		if (!prcess) {
			// Otherwise it still counts if any property's object is the group class, so a triple
			// typing the subject as a group qualifies even when the hierarchy list does not name
			// that class.
			for (JMSPredicateObject predob : payload.properties) {
				if (predob.object.equalsIgnoreCase(FOAF_GROUP)) {
					prcess = true;
					break;
				}
			}
		}

		if (prcess) {

			logger.debug("about a group!");
			// Changes are recorded only inside an open transaction. Without a prior start
			// milestone for this UID they are dropped.
			UserGroupClientJob job = this.jobsbytransaction.get(payload.transactionUID);
			if (job != null) {

				List<UserGroupClientChange> changes = job.changesbygroup.get(payload.subjectURI);
				// A group entry is created even when properties is empty. That leaves an empty
				// list, which execute walks without calling anything.
				if (changes == null) {
					changes = new ArrayList<>();
					job.changesbygroup.put(payload.subjectURI, changes);
				}
				if (payload.properties.size() > 0) {
					for (JMSPredicateObject predob : payload.properties) {
						// Adds one change per triple, all sharing the payload's event. For
						// example, an ADD payload with a type triple and then a label triple
						// yields two ADD changes, dispatched later as onCreateGroup followed by
						// onSetGroupAttribute.
						changes.add(new UserGroupClientChange(payload.event.toString(), predob.predicate, predob.object));
					}
				}

			} else {
				logger.debug("=> no job found");
			}

		} else {
			logger.debug("but not about a group");

		}

	}

	/**
	 * Data model, graph metadata, chunk and health-check payloads carry nothing this handler uses.
	 */
	@Override
	public void onDataModel(JMSDataModelPayload payload) throws Exception {
		// nothing to do
	}

	@Override
	public void onGraphMetaData(JMSGraphMetaDataPayload payload) throws Exception {
		// nothing to do
	}

	@Override
	public void onChunk(JMSChunkPayload payload) throws Exception {
		// nothing to do
	}

	@Override
	public void onHealthCheck(JMSHealthCheckPayload payload) throws Exception {
		// nothing to do
	}

	private void execute(UserGroupClientJob job) {

		// For each change, the predicate picks the callback and attribute name, and the operation
		// picks set versus unset. A predicate that matches no branch is skipped silently.
		job.changesbygroup.forEach((g, changes) -> {
			changes.forEach(c -> {
				if (c.operation.equals(REMOVE)) {
					// Member and owner objects go through rdf2erUser, and label and comment
					// objects through rdf2erAttr. Stamps are passed unchanged.
					if (c.predicate.equals(FOAF_MEMBER)) {
						logger.debug("remove member '{}' from Group '{}' in tenant '{}'", rdf2erUser(c.object), g, job.tenant);
						this.callback.onRemoveMember(job.tenant, g, rdf2erUser(c.object));
					} else if (c.predicate.equals(RDF_TYPE)) {
						// Any removed type triple is treated as deleting the group, whatever its
						// object value.
						logger.debug("delete Group '{}' from tenant '{}'", g, job.tenant);
						this.callback.onDeleteGroup(job.tenant, g);
					} else if (c.predicate.equalsIgnoreCase(NLS_LABEL)) {
						logger.debug("unset Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_LABEL,
								rdf2erAttr(c.object), job.tenant);
						this.callback.onUnsetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_LABEL, rdf2erAttr(c.object));
					} else if (c.predicate.equalsIgnoreCase(NLS_COMMENT)) {
						logger.debug("unset Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_COMMENT,
								rdf2erAttr(c.object), job.tenant);
						this.callback.onUnsetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_COMMENT, rdf2erAttr(c.object));
					} else if (c.predicate.equalsIgnoreCase(KERN_OWNER)) {
						logger.debug("unset Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_OWNER,
								rdf2erUser(c.object), job.tenant);
						this.callback.onUnsetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_OWNER, rdf2erUser(c.object));
					} else if (c.predicate.equalsIgnoreCase(CEU_STAMP)) {
						logger.debug("unset Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_STAMP,
								c.object, job.tenant);
						this.callback.onUnsetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_STAMP, c.object);
					} else if (c.predicate.equalsIgnoreCase(CE_STAMP)) {
						logger.debug("unset Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_STAMP,
								c.object, job.tenant);
						this.callback.onUnsetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_STAMP, c.object);
					}
				} else if (c.operation.equals(ADD)) {
					// Likewise, any added type triple creates the group. Because a group's changes
					// keep their arrival order, creation is reported before attribute sets only if
					// the type triple arrived first.
					if (c.predicate.equals(RDF_TYPE)) {
						logger.debug("create Group '{}' in tenant '{}'", g, job.tenant);
						this.callback.onCreateGroup(job.tenant, g);
					} else if (c.predicate.equalsIgnoreCase(NLS_LABEL)) {
						logger.debug("set Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_LABEL,
								rdf2erAttr(c.object), job.tenant);
						this.callback.onSetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_LABEL, rdf2erAttr(c.object));
					} else if (c.predicate.equalsIgnoreCase(NLS_COMMENT)) {
						logger.debug("set Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_COMMENT,
								rdf2erAttr(c.object), job.tenant);
						this.callback.onSetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_COMMENT, rdf2erAttr(c.object));
					} else if (c.predicate.equalsIgnoreCase(KERN_OWNER)) {
						logger.debug("set Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_OWNER,
								rdf2erUser(c.object), job.tenant);
						this.callback.onSetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_OWNER, rdf2erUser(c.object));
					} else if (c.predicate.equalsIgnoreCase(CEU_STAMP)) {
						logger.debug("set Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_STAMP,
								c.object, job.tenant);
						this.callback.onSetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_STAMP, c.object);
					} else if (c.predicate.equalsIgnoreCase(CE_STAMP)) {
						logger.debug("set Group '{}' attribute '{}' value '{}' in tenant '{}'", g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_STAMP,
								c.object, job.tenant);
						this.callback.onSetGroupAttribute(job.tenant, g, IUserGroupClientSynchro.GROUP_ATTRIBUTE_STAMP, c.object);
					} else if (c.predicate.equals(FOAF_MEMBER)) {
						logger.debug("add member '{}' to Group '{}' in tenant '{}'", rdf2erUser(c.object), g, job.tenant);
						this.callback.onAddMember(job.tenant, g, rdf2erUser(c.object));
					}
				}
			});
		});
	}

	// ==========================================================================================
	// =========================== Conversion Methods ===========================================
	// ==========================================================================================

	private final static Pattern PATTERN = Pattern.compile("^\"(.*)\"(\\^\\^rdf:langString|@\\w\\w)$");

	private String rdf2erAttr(String s) {
		Matcher m = PATTERN.matcher(s);
		if (m.matches()) {
			return m.group(1);
		} else {
			return s;
		}
	}

	// A match at index 1 means the URI is wrapped in angle brackets, so the trailing '>' is dropped too
	private String rdf2erUser(String s) {

		// Checks forms in a fixed order and returns at the first hit: expanded IAM, uuid:,
		// expanded person, then the iam: and person short forms. Anything else comes back
		// unchanged. Example: <uuid:1234> has uuid: at index 1, so substring(6, 10) gives 1234,
		// and uuid:1234 gives substring(5, 9), also 1234.
		final int i0 = s.indexOf(EXPANDED_IAM);
		switch (i0) {
		case 0:
			return s.substring(i0 + EXPANDED_IAM.length(), s.length());
		case 1:
			return s.substring(i0 + EXPANDED_IAM.length(), s.length() - 1);
		default:
			break;
		}

		// indexOf reports the first occurrence only, so a form found at index 2 or later falls
		// through to the next check rather than being stripped.
		final int i1 = s.indexOf(PREFIX_UUID);
		switch (i1) {
		case 0:
			return s.substring(i1 + PREFIX_UUID.length(), s.length());
		case 1:
			return s.substring(i1 + PREFIX_UUID.length(), s.length() - 1);
		default:
			break;
		}

		final int i2 = s.indexOf(EXPANDED_PERSON_DEFAULT);
		switch (i2) {
		case 0:
			return s.substring(i2 + EXPANDED_PERSON_DEFAULT.length(), s.length());
		case 1:
			return s.substring(i2 + EXPANDED_PERSON_DEFAULT.length(), s.length() - 1);
		default:
			break;
		}

		// Only index 0 is accepted for the short prefixes, so a wrapped short form such as <iam:x>
		// is returned as is.
		final int i3 = s.indexOf(PREFIX_IAM);
		if (i3 == 0) {
			return s.substring(i3 + PREFIX_IAM.length());
		}

		final int i4 = s.indexOf(PREFIX_PERSON_DEFAULT);
		if (i4 == 0) {
			return s.substring(i4 + PREFIX_PERSON_DEFAULT.length());
		}

		return s;
	}

	/**
	 * Uses the same scheme as rdf2erUser: the two expanded tenant forms at index 0 or 1, then the
	 * two short prefixes at index 0. For example, dstenant:T1 becomes T1. A value that matches
	 * none of them becomes the job's tenant unchanged.
	 */
	private String rdf2erTenant(String s) {

		final int i0 = s.indexOf(EXPANDED_TENANT);
		switch (i0) {
		case 0:
			return s.substring(i0 + EXPANDED_TENANT.length(), s.length());
		case 1:
			return s.substring(i0 + EXPANDED_TENANT.length(), s.length() - 1);
		default:
			break;
		}

		final int i1 = s.indexOf(EXPANDED_TENANT_DEFAULT);
		switch (i1) {
		case 0:
			return s.substring(i1 + EXPANDED_TENANT_DEFAULT.length(), s.length());
		case 1:
			return s.substring(i1 + EXPANDED_TENANT_DEFAULT.length(), s.length() - 1);
		default:
			break;
		}

		final int i3 = s.indexOf(PREFIX_TENANT);
		if (i3 == 0) {
			return s.substring(i3 + PREFIX_TENANT.length());
		}

		final int i4 = s.indexOf(PREFIX_TENANT_DEFAULT);
		if (i4 == 0) {
			return s.substring(i4 + PREFIX_TENANT_DEFAULT.length());
		}

		return s;
	}

}
