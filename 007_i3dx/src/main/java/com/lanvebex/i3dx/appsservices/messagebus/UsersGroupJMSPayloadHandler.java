package com.lanvebex.i3dx.appsservices.messagebus;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsservices.group.UsersGroupSyncChange;
import com.lanvebex.i3dx.appsservices.group.UsersGroupSyncExecutor;
import com.lanvebex.i3dx.appsservices.group.UsersGroupSyncJob;
import com.lanvebex.rdf.modifications.messages.JMSChangePayload;
import com.lanvebex.rdf.modifications.messages.JMSChunkPayload;
import com.lanvebex.rdf.modifications.messages.JMSDataModelPayload;
import com.lanvebex.rdf.modifications.messages.JMSGraphMetaDataPayload;
import com.lanvebex.rdf.modifications.messages.JMSHealthCheckPayload;
import com.lanvebex.rdf.modifications.messages.JMSMilestonePayload;
import com.lanvebex.rdf.modifications.messages.JMSPredicateObject;
import com.lanvebex.rdf.modifications.receiver.JMSPayloadHandler;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one group-sync job per transaction from milestone and change payloads, then runs it per
 * tenant.
 */
public class UsersGroupJMSPayloadHandler implements JMSPayloadHandler, UsersGroupSyncConstants {

	static final Logger logger=LoggerFactory.getLogger(UsersGroupJMSPayloadHandler.class);
	/**
	 * Admin context that is cloned for each job, so jobs do not share this context.
	 */
	private Matrix m;
	// offsets per tenant //NOSONAR
	private Map<String,Long> keyedOffsets; //NOSONAR
	// jobs per transaction //NOSONAR
	private final Map<String,UsersGroupSyncJob> keyedJobs; //NOSONAR
	// queued jobs to change //NOSONAR
	private final List<UsersGroupSyncJob> queuedJobs; //NOSONAR
	// Executor (for asynchronous tenant-job )
	private final UsersGroupSyncExecutor executor;

	private LocalDateTime ldt;
	
	// To process change list
	private boolean synchroOnGoing = false;

	public UsersGroupJMSPayloadHandler() throws MatrixException {
		m = new Matrix();
		try {
			m.authenticateAsDBAdmin();
		} catch (MatrixException e) {
			m.getContext().shutdown();
			throw new MatrixException(e);
		}

		ldt = LocalDateTime.now();
		keyedJobs = new HashMap<>();
		keyedOffsets = new HashMap<>();
		queuedJobs = new ArrayList<>();
	    // At most five jobs run at once.
	    executor = new UsersGroupSyncExecutor(Executors.newFixedThreadPool(5));		
	}

	@Override
	public void onMilestone(JMSMilestonePayload message) throws Exception {
		// An empty tenant is skipped, and so is a tenant with no stored computing environment.
		String tenant = UsersGroupSyncUtil.rdf2erTenant(message.tenant);
		// sometimes we receive fake tenants
		if (!tenant.isEmpty())
		{
			ComputingEnvironment cenv = new ComputingEnvironment(tenant);
			if (m.exists(cenv))
			{
				logger.debug("jms emitter milestone received");
				logger.debug("Tenant is {}", tenant);

				// Current offset
				Long offset = keyedOffsets.get(tenant) == null ? 0L : keyedOffsets.get(tenant);
				// Check if offset has changed (if we receive older offset we have
				// to ignore it)
				if(message.offset <= offset) {
					// A stale or repeated offset drops any transaction open under that id, so its
					// later end milestone finds no job.
					logger.debug("offset {} is older than current {} => ignored", message.offset, offset);
					// remove this transaction
					if (keyedJobs.get(message.transactionUID) != null)
						keyedJobs.remove(message.transactionUID);
					return;
				} else {
					// Update offset
					keyedOffsets.put(tenant, message.offset);
				}

				// Start and end milestones both advance the offset, so an end milestone must carry
				// a higher offset than its start, or it is discarded.
				if(message.startMessage) {
					logger.debug("new transaction {}", message.transactionUID);
					// Build job
					UsersGroupSyncJob uiFO = new UsersGroupSyncJob(new Matrix(m.cloneContext()), tenant, message.offset); // NOSONAR
					// Attach this changelist to the transactionID
					keyedJobs.put(message.transactionUID, uiFO); // NOSONAR
				} else {
					logger.debug("end of transaction {}", message.transactionUID);
					// Find job to launch for the computing environment
					UsersGroupSyncJob uiFO = keyedJobs.get(message.transactionUID); //NOSONAR
					if(uiFO != null) {
						// remove this transaction
						keyedJobs.remove(message.transactionUID);

						// Check if a synchro is already running
						if(synchroOnGoing) {
							logger.debug("=> queueing job");
							// queue this changelist
							queuedJobs.add(uiFO); //NOSONAR
						} else {
							// Effective start job
							logger.debug("=> executing job");
							executor.execute(uiFO.getTenant(), uiFO);
						}
					}
				}
			}
		}
	}

	@Override
	public void onDataModel(JMSDataModelPayload message) throws Exception {
		logger.trace("jms emitter data model received");
		throw new UnsupportedOperationException("Not supported yet"); 
	}

	@Override
	public void onGraphMetaData(JMSGraphMetaDataPayload message) throws Exception {
		logger.trace("jms emitter graph metadata received");
		throw new UnsupportedOperationException("Not supported yet"); 
	}

	@Override
	public void onChange(JMSChangePayload message) throws Exception {
		// We search if this change concerns a group. If the type list or properties list
		// contains http://xmlns.com/foaf/0.1/Group, then we have to take care of it.

		// Do we have to take care of this change ?
		boolean isGroupChange = false;
		// The raw casts assume String elements; another element type fails here with a
		// ClassCastException.
		for(String subjectClassHierarchy : (List<String>) (List) message.subjectClassHierarchy) {
			// The comparison ignores case and includes the angle brackets around the URI.
			if(subjectClassHierarchy.equalsIgnoreCase("<http://xmlns.com/foaf/0.1/Group>")) {
				isGroupChange = true;
				break;
			}
		}
		if(!isGroupChange) {
			// We search in the properties
			for(JMSPredicateObject pc : (List<JMSPredicateObject>) (List) message.properties) {
				if(pc.object.equalsIgnoreCase("<http://xmlns.com/foaf/0.1/Group>")) {
					isGroupChange = true;
					break;
				}
			}
		}

		if(isGroupChange) {
			logger.debug("jms emitter change received");
			logger.debug("This change is for a group");
			logger.debug("transactionUID = {}", message.transactionUID);
			logger.debug("subjectURI = {}", message.subjectURI);

			// Retrieve the job associated to this transactionUID
			UsersGroupSyncJob uiFO = keyedJobs.get(message.transactionUID);//NOSONAR
			// Changes for a transaction with no open job, such as one that was never started or
			// was dropped, are ignored.
			if(uiFO != null) {
				// We search this change already has been registered
				List<UsersGroupSyncChange> changeList = uiFO.getChangeList(message.subjectURI);
				if(changeList == null) {
					// Create change list for this subject URI
					changeList = new ArrayList<>();
					uiFO.addChangeList(message.subjectURI, changeList);
				}

				// Attach properties
				if(message.properties.size() > 0) {
					// We need to duplicate those properties depending on the associated event
					for(JMSPredicateObject pc : (List<JMSPredicateObject>) (List) message.properties) {
						// One change entry is recorded per property, each tagged with the
						// payload's event and graph.
						UsersGroupSyncChange ugsc = new UsersGroupSyncChange(message.event.toString(), pc.predicate, pc.object, message.graphURI);
						changeList.add(ugsc);
						logger.debug("Add change with this properties {} for event {}", pc.toString(), message.event.toString());
					}
				}
			}
		}
	}

	@Override
	public void onChunk(JMSChunkPayload message) throws Exception {
		logger.trace("jms emitter chunk received");
		throw new UnsupportedOperationException("Not supported yet"); 
	}

	@Override
	public void onHealthCheck(JMSHealthCheckPayload message) throws Exception {
		// Only the time of the last heartbeat is recorded.
		ldt = LocalDateTime.now();
		logger.trace("jms emitter heartbeat received at {}", ldt);
	}
}
