/*
 * Keeps user groups of each tenant in step with a stream of RDF change messages. The constructor
 * synchronizes every active tenant and stores the offset each run returns. A start milestone opens
 * a job keyed by transaction uid, change messages about foaf Group subjects add changes to it, and
 * the end milestone sends it to the executor or queues it while a full synchronization runs.
 * Health checks and invalid-message exceptions set _isSynchroNeeded and may schedule
 * synchronizeCache, which resynchronizes the tenants in _keyedOffsets and then dispatches queued
 * jobs. The source-to-tenant map is saved to a temp-dir file on each health check and reloaded at
 * construction.
 */
package com.lanvebex.i3dx.pno.messagebus;

import com.lanvebex.rdf.modifications.messages.JMSChangePayload;
import com.lanvebex.rdf.modifications.messages.JMSChunkPayload;
import com.lanvebex.rdf.modifications.messages.JMSDataModelPayload;
import com.lanvebex.rdf.modifications.messages.JMSGraphMetaDataPayload;
import com.lanvebex.rdf.modifications.messages.JMSHealthCheckPayload;
import com.lanvebex.rdf.modifications.messages.JMSMilestonePayload;
import com.lanvebex.rdf.modifications.messages.JMSPredicateObject;
import com.lanvebex.rdf.modifications.receiver.InvalidMessageException;
import com.lanvebex.rdf.modifications.receiver.JMSPayloadHandler;
import com.calnera.vplm.posmodel.VPLMAdminUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.json.spi.JsonProvider;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersGroupJMSPayloadHandler implements JMSPayloadHandler, UsersGroupSyncConstants {

    private final Logger _logger = LoggerFactory.getLogger(UsersGroupJMSPayloadHandler.class.getName());

    /**
     * Timestamped failure messages per tenant; entries are only added, and getSyncJobInfo reports
     * them.
     */
    private final Map<String, List<String>> _errors;
    /**
     * Source id to tenants seen on start milestones; a non-empty set makes that source relevant in
     * invalidateCache.
     */
    private Map<String, Set<String>> _sourcesToTenants;
    /**
     * Last accepted offset per tenant; its key set is also the tenant list synchronizeCache works
     * through.
     */
    private Map<String, Long> _keyedOffsets; // based on rdf offset (rdf)

    /**
     * Filled by a start milestone and emptied by the matching end milestone or by a stale
     * milestone.
     */
    private final Map<String, UsersGroupSyncJob> _keyedJobs; // based on transaction uid
    /**
     * Jobs that ended while a synchronization was running; synchronizeCache dispatches and clears
     * them when it finishes.
     */
    private final List<UsersGroupSyncJob> _queuedJobs; // queue for simultaneous jobs

    private final UsersGroupSyncExecutor _executor;

    /**
     * Time of the last message of any kind; healthCheck measures idleness from it.
     */
    private LocalDateTime _ldt;

    private boolean _synchroOnGoing, _isSynchroNeeded, _synchroScheduled;
    /**
     * False by default, so scheduleSynchroIn does nothing until scheduleOn(true) is called.
     */
    private boolean _scheduleOn; // enables scheduled synchronizations

    private final JsonProvider _jp;

    public UsersGroupJMSPayloadHandler() {

        _keyedJobs = new HashMap<>();
        _queuedJobs = new ArrayList<>();
        _errors = new HashMap<>();

        _executor = new UsersGroupSyncExecutor(Executors.newFixedThreadPool(NB_THREADS));

        _jp = JsonProvider.provider(); 

        // Runs blocking per-tenant synchronizations before the constructor returns.
        initializeOffsets();
        // Set after the initial synchronization, so its duration does not count as idle time.
        _ldt = LocalDateTime.now();
    }

    // init offsets for active tenants
    private void initializeOffsets() {

        _keyedOffsets = new HashMap<>();

        try {
            final String tenantsActive;
            // A context without tenant is used only for the listing and closed before per-tenant
            // contexts are opened.
            try ( Context ctx = UsersGroupSyncUtil.newContext(null)) {

                // records separated by ^, fields separated by pipe
                tenantsActive = UsersGroupSyncUtil.mqlExec(ctx, "list tenant select $1 $2 dump $3 recordsep $4", "name", "active", "|", "^");
            }
            
            // iterate over tenants
            for (final var tenantActive : VPLMAdminUtil.split(tenantsActive, "^")) {

                // name|active
                final var fields = VPLMAdminUtil.split(tenantActive, "|");
                // Records that do not split into exactly name and flag are skipped.
                if (fields.size() != 2) continue;
                final var tenant = fields.get(0);
                // Only the text "true", in any case, counts as active.
                final var active = Boolean.parseBoolean(fields.get(1));

                if (active) {

                    // sync active tenant

                    try ( Context nctx = UsersGroupSyncUtil.newContext(tenant)) {
                        _logger.info("synchronizing active tenant {}...", tenant);
                        // Milestones at or below this returned offset are later ignored as already
                        // applied.
                        final Long offset = new UsersGroupSynchronizer(_jp, _logger).execute(nctx, tenant);
                        _keyedOffsets.put(tenant, offset);
                        _logger.info("...done");

                    } catch (MatrixException ex) {
                        // The tenant gets no offset entry, so synchronizeCache skips it and its
                        // milestones are not filtered by offset.
                        _logger.error("connection failed for tenant {}: {}", tenant, ex.getMessage());
                    } catch (Exception ex) {
                        _logger.error("synchronization failed for active tenant {}: {}", tenant, ex.getMessage());
                        // Offset 0 keeps the tenant in the key set for later resynchronization and
                        // lets any positive milestone offset through.
                        _keyedOffsets.put(tenant, 0L);
                        
                        List<String> errors = _errors.get(tenant);
                        if (errors == null) {
                            errors = new ArrayList<>();
                            _errors.put(tenant, errors);
                        }
                        errors.add(LocalDateTime.now() + " > " + ex.getMessage());
                    }
                } else _logger.info("tenant {} is inactive", tenant);
            }

        } catch (MatrixException ex) {
            // If listing fails, _keyedOffsets stays empty and healthCheck skips its idle test.
            _logger.error("error in initializeOffsets {}", ex.getMessage());
        }

        // deserialize _sourcesToTenants
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(System.getProperty("java.io.tmpdir") + "/" + ".usrgrp")))) {
            // Only HashMap, HashSet and String pass the filter; a rejected class throws
            // InvalidClassException, an IOException, so the map starts empty.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.HashMap;java.util.HashSet;java.lang.String;!*"));
            try {
                _sourcesToTenants = (Map<String, Set<String>>) ois.readObject();
            } catch (ClassNotFoundException cnfex) {
                // start without sourcesToTenants
                _sourcesToTenants = new HashMap<>();
            }
        } catch (IOException ioex) {
            // no file yet: start without sourcesToTenants
            _sourcesToTenants = new HashMap<>();
        }
    }

    // schedule synchronization
    private void scheduleSynchroIn(int minutes) {
        
        synchronized (this) {
            // At most one pending run: nothing is scheduled while disabled, already scheduled, or
            // synchronizing.
            if (! _scheduleOn || _synchroScheduled || _synchroOnGoing) return;
            // Cleared at the end of a completed synchronizeCache(1) run or by reset().
            _synchroScheduled = true;
            final var scheduler = Executors.newScheduledThreadPool(1);
            // Type 1 is used because synchronizeCache refuses type 0 while _synchroScheduled is
            // set.
            scheduler.schedule(() -> { synchronizeCache(1); }, minutes, TimeUnit.MINUTES);
            // the delayed run still executes; the thread ends once it is done
            scheduler.shutdown();
        }
    }

    @Override
    public void onMilestone(JMSMilestonePayload payload) throws Exception {
        _logger.debug("jms emitter milestone received");
        // Every message type refreshes the idle timer, including the unsupported ones.
        _ldt = LocalDateTime.now();

        final var tenant = UsersGroupSyncUtil.rdf2erTenant(payload.tenant);
        final var currentOffset = _keyedOffsets.get(tenant);

        // With a stored offset of 120, milestones at 100 or 120 are dropped and 121 is processed;
        // a tenant without a stored offset accepts any offset.
        if (currentOffset != null && payload.offset <= currentOffset) {
            // deprecated message ? 
            _logger.info("offset {} is older than current {} => ignored", payload.offset, currentOffset);
            
            // Discarding the job makes later changes and the end milestone of this transaction
            // find nothing.
            _keyedJobs.remove(payload.transactionUID);
            return;
        }

        if (payload.startMessage) {
            
            // start transaction...

            _logger.debug("new transaction {}", payload.transactionUID);            

            // need tenant to be valid to proceed
            try ( var ctx = UsersGroupSyncUtil.newContext(null)) {
                // Empty listing output is treated as a tenant that does not exist.
                if (UsersGroupSyncUtil.mqlExec(ctx, "list tenant $1", tenant).isEmpty()
                        && !"tenant1".equals(tenant)) { // tenant1 is always accepted
                    
                    _logger.debug("Tenant {} DOES NOT exist", tenant);
                    
                    // forget its offset
                    synchronized (this) {
                        // Without an offset entry the tenant is also left out of later
                        // synchronizeCache runs.
                        _keyedOffsets.remove(tenant);
                    }

                    if (payload.sourceId != null) {
                        // update _sourcesToTenants
                        final Set<String> sspTenants = _sourcesToTenants.get(payload.sourceId);
                        if (sspTenants != null) {
                            synchronized (this) {
                                // A source whose set becomes empty is dismissed by invalidateCache
                                // afterwards.
                                sspTenants.remove(tenant);
                            }
                        }
                    }
                    
                } else {

                    // start job
                    final var job = new UsersGroupSyncJob(tenant);
                    // The job collects changes from onChange until the end milestone with the same
                    // transaction uid arrives.
                    _keyedJobs.put(payload.transactionUID, job);

                    if (payload.sourceId != null) {
                        
                        // update _sourcesToTenants
                        Set<String> sspTenants = _sourcesToTenants.get(payload.sourceId);
                        if (sspTenants == null) {
                            sspTenants = new HashSet<>();
                            synchronized (this) {
                                _sourcesToTenants.put(payload.sourceId, sspTenants);
                            }
                        }
                        // A set makes repeated start milestones for the same tenant and source
                        // idempotent.
                        sspTenants.add(tenant);
                    }
                }
            }

        } else {

            // end transaction...

            _logger.debug("end of transaction {}", payload.transactionUID);            

            final var job = _keyedJobs.get(payload.transactionUID);
            if (job != null) {
                // The end milestone's offset is kept on the job and reported by getSyncJobInfo.
                job.setLastOffset(payload.offset);
                synchronized (this) {
                    // A queued job's offset is not written to _keyedOffsets here; the running
                    // synchronization stores fresh offsets instead.
                    if (_synchroOnGoing) {
                        _logger.debug("=> queueing job");
                        _queuedJobs.add(job);
                    } else {
                        _logger.debug("=> executing job");
                        _executor.execute(job.getTenant(), job);
                        // Recorded at dispatch, not on job completion: after milestone 130, a
                        // replayed 130 is already ignored.
                        _keyedOffsets.put(tenant, payload.offset);
                    }
                }
                // Done in both branches, so an ended transaction never stays open.
                _keyedJobs.remove(payload.transactionUID);
            }
        }
    }

    @Override
    public void onChange(JMSChangePayload payload) throws Exception {
        _logger.debug("jms emitter change received");
        _ldt = LocalDateTime.now();

        // identify UserGroup objects
        boolean isUsersGroup = false;

        // based on hierarchy ?
        for (final String sspType : (List<String>) (List) payload.subjectClassHierarchy) {
            // Hierarchy entries are compared case-insensitively with the bracketed foaf Group URI.
            if (sspType.equalsIgnoreCase("<http://xmlns.com/foaf/0.1/Group>")) {
                isUsersGroup = true;
                break;
            }
        }

        // based on property ?
        if (!isUsersGroup) {
            for (final JMSPredicateObject prop : (List<JMSPredicateObject>) (List) payload.properties) {
                // Catches subjects typed as Group through a property, for instance a type
                // predicate whose object is that URI.
                if (prop.object.equalsIgnoreCase("<http://xmlns.com/foaf/0.1/Group>")) {
                    isUsersGroup = true;
                    break;
                }
            }
        }

        if (isUsersGroup) {

            // Changes with no open job, such as for a rejected tenant or stale transaction, are
            // dropped.
            final var job = _keyedJobs.get(payload.transactionUID);

            if (job != null) {
                // store changes per usersgroup
                var chgl = job.getChangeList(payload.subjectURI);
                if (chgl == null) {
                    chgl = new ArrayList<>();
                    // The list is created even when there are no properties, so the group still
                    // appears in the job with zero changes.
                    job.addChangeList(payload.subjectURI, chgl);
                }

                if (payload.properties.size() > 0) {
                    for (final JMSPredicateObject prop : (List<JMSPredicateObject>) (List) payload.properties) {
                        // Each predicate and object pair becomes one change tagged with the event
                        // name.
                        chgl.add(new UsersGroupSyncChange(payload.event.toString(), prop.predicate, prop.object));
                    }
                }
            }
        }
    }

    @Override
    public void onDataModel(JMSDataModelPayload payload) throws Exception {
        _logger.debug("jms emitter data model received");
        _ldt = LocalDateTime.now();

        // The timestamp is refreshed before throwing, so this message still counts as activity for
        // the health check.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onGraphMetaData(JMSGraphMetaDataPayload payload) throws Exception {
        _logger.debug("jms emitter graph metadata received");
        _ldt = LocalDateTime.now();

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onChunk(JMSChunkPayload payload) throws Exception {
        _logger.debug("jms emitter chunk received");
        _ldt = LocalDateTime.now();

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onHealthCheck(JMSHealthCheckPayload payload) throws Exception {
        _logger.debug("jms emitter heartbeat received");
        // Heartbeats only refresh the timestamp, which keeps healthCheck from flagging an idle
        // stream.
        _ldt = LocalDateTime.now();
    }

    // synchronize
    public boolean synchronizeCache(final int type) { // 0 is on-demand, 1 is scheduled out-of-transaction

        // dismiss if no need to synchronize or if already on going
        final List<String> tenants;
        synchronized (this) {
            // Returns false when nothing is needed; while another run is ongoing it returns the
            // still-true flag.
            if (!_isSynchroNeeded) return _isSynchroNeeded;
            if (_synchroOnGoing) return _isSynchroNeeded; 
            // An on-demand call while a scheduled run is pending returns false, even though
            // synchronization is still needed.
            if (type == 0 && _synchroScheduled) return false;
            _synchroOnGoing = true;
            // The tenant list is copied under the lock so the slow loop runs unlocked; tenants
            // added meanwhile wait for the next run.
            tenants = new ArrayList<>(_keyedOffsets.keySet());
        }

        _logger.info("synchronization on going...");

        // A list collects failures because the lambda cannot assign a captured local; connection
        // failures are not added.
        final List<Boolean> errors = new ArrayList<>();

        tenants.forEach(tenant -> {
            try ( Context nctx = UsersGroupSyncUtil.newContext(tenant)) {
                _logger.info("synchronizing tenant {}...", tenant);
                final Long offset = new UsersGroupSynchronizer(_jp, _logger).execute(nctx, tenant);
                synchronized (this) {
                    // Each successful tenant gets the offset its fresh synchronization returned.
                    _keyedOffsets.put(tenant, offset);
                }
                _logger.info("...done");

            } catch (MatrixException ex) {
                _logger.error("connection failed for tenant {}: {}", tenant, ex.getMessage());
            } catch (Exception ex) {
                _logger.error("synchronization failed for tenant {}: {}", tenant, ex.getMessage());

                synchronized (this) {
                    var errors2 = _errors.get(tenant);
                    if (errors2 == null) {
                        errors2 = new ArrayList<>();
                        _errors.put(tenant, errors2);
                    }
                    errors2.add(LocalDateTime.now() + " > " + ex.getMessage());
                }
                
                errors.add(true);
            }
        });

        synchronized (this) {
            // For three tenants with one failing, one entry is recorded, so the flag stays true
            // and "1 errors" is logged.
            if (errors.isEmpty()) {
                // all worked as expected
                _isSynchroNeeded = false;
                _logger.info("...synchronization ended successfully");
            } else {
                // synchronization is needed
                _isSynchroNeeded = true;
                _logger.info("...synchronization ended with {} errors => cache synchronization may be needed", errors.size());
            }

            // Cleared in the same locked block that drains the queue, so a concurrent end
            // milestone cannot be queued after the drain.
            _synchroOnGoing = false;
            
            // clear and dump queued jobs
            _queuedJobs.forEach(job -> {
                // Queued jobs run now; their end offsets are not written to _keyedOffsets.
                _executor.execute(job.getTenant(), job);
            });
            _queuedJobs.clear();
            
            // Only a scheduled run clears the pending flag.
            if (type == 1) _synchroScheduled = false;
        }

        // Read after the lock is released, so a concurrent change can show in the result.
        return _isSynchroNeeded;
    }

    // health check
    public void healthCheck(final long delayMinutes) {

        // no forced invalidation
        if (!_isSynchroNeeded) {

            // no recent activity in a time lapse => synchronization needed
            if (!_keyedOffsets.isEmpty()) {
                // Whole minutes are counted: with delay 10 and last message at 10:00, a check at
                // 10:10:59 gives 10 and is fine, at 10:11 gives 11 and flags.
                _isSynchroNeeded = ChronoUnit.MINUTES.between(_ldt, LocalDateTime.now()) > delayMinutes;
                if (_isSynchroNeeded) {
                    _logger.info("User Group service health check delayed => cache synchronization may be needed");
                    // Does nothing unless the scheduler is enabled and no run is pending or
                    // ongoing.
                    scheduleSynchroIn(5);
                }
            }
        }

        _logger.debug("synchronization needed {}", _isSynchroNeeded);

        // serialize _sourcesToTenants
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(System.getProperty("java.io.tmpdir") + "/" + ".usrgrp")))) {
            // Written on every health check and overwrites the file; a write error leaves the
            // previous file, or none, for the next constructor.
            oos.writeObject(_sourcesToTenants);
        } catch (IOException ioex) {
            // ignored
        }
    }

    public boolean getCacheStatus() {
        return _isSynchroNeeded;
    }

    public boolean invalidateCache(final InvalidMessageException ex) {

        // null is the explicit call to invalidate cache
        if (ex == null) {
            _logger.info("Explicit invalidation of cache received");
            // Only the flag is set; no run is scheduled, so it waits for a synchronizeCache call.
            _isSynchroNeeded = true;

        } else {

            // exception management is the implicit call to invalidate cache only when needed
            _logger.info("Invalid message exception received => check relevance");

            // Only ForceResync and MissingMessage causes that carry a source id can invalidate.
            if (ex.sourceId != null && (ex.cause == InvalidMessageException.Cause.ForceResync || ex.cause == InvalidMessageException.Cause.MissingMessage)) {

                if (null == _sourcesToTenants.get(ex.sourceId) || _sourcesToTenants.get(ex.sourceId).isEmpty()) {
                    // not one of our sources
                    _logger.info("unknown sourceID {} => dismiss exception", ex.sourceId);
                } else {
                    // part of our active tenants
                    _logger.info("known sourceID {} => invalidate cache", ex.sourceId);

                    // reset all offsets to trigger update
                    _keyedOffsets.keySet().forEach(tenant -> {
                        // Resetting to 0 lets every following milestone with a positive offset
                        // through until a resynchronization stores new offsets.
                        _keyedOffsets.put(tenant, 0L);
                    });

                    _isSynchroNeeded = true;
                    // Scheduled only if the scheduler is enabled; otherwise the flag waits for an
                    // on-demand run.
                    scheduleSynchroIn(5);
                }

            } else {
                _logger.info("cause not relevant => dismiss exception");
            }
        }

        // The result is the flag after the call, whether or not this call changed it.
        return _isSynchroNeeded;
    }

    // return jobs info
    public List<String> getSyncJobInfo() {

        // key -> info
        Map<String, StringBuilder> sb = new HashMap<>();

        synchronized (this) {

            // boolean flags
            sb.put("global", new StringBuilder("needed=").append(_isSynchroNeeded).append(",ongoing=").append(_synchroOnGoing).append(",scheduler=").append(_scheduleOn).append(",scheduled=").append(_synchroScheduled));

            // ssp info
            _sourcesToTenants.keySet().forEach(sspId -> {
                // Source and tenant entries share one map, so a tenant entry with the same key
                // replaces the source entry.
                sb.put(sspId, new StringBuilder(sspId).append(",").append(_sourcesToTenants.get(sspId)));
            });

            // current offset
            _keyedOffsets.keySet().forEach(tenant -> {
                sb.put(tenant, new StringBuilder(tenant).append(",").append(_keyedOffsets.get(tenant)));
            });

            // errors encountered
            _errors.keySet().forEach(tenant -> {
                var tb = sb.get(tenant);
                if (tb == null) {
                    // The "!" prefix marks a tenant with errors but no offset entry, shown with
                    // offset 0.
                    tb = new StringBuilder("!").append(tenant).append(",0");
                    sb.put(tenant, tb);
                }
                // The tenant's whole error list is appended in its list form.
                tb.append(",").append(_errors.get(tenant));
            });

            // current running job for each tenant
            _keyedJobs.keySet().forEach(id -> {
                var job = _keyedJobs.get(id);
                var tenant = job.getTenant();
                job.getGroupList().forEach(groupId -> {
                    var tb = sb.get(tenant);
                    if (tb == null) {
                        // The "!!" prefix marks a tenant known only through an open job, showing
                        // the job's last offset and an empty error list.
                        tb = new StringBuilder("!!").append(tenant).append(",").append(job.getLastOffset()).append(",[]");
                        sb.put(tenant, tb);
                    }
                    // One indented line per group: the group key and its number of collected
                    // changes.
                    tb.append("\n\t").append(groupId).append(",").append(job.getChangeList(groupId).size());
                });
            });

            // queued jobs for each tenant
            _queuedJobs.forEach(job -> {
                var tenant = job.getTenant();
                job.getGroupList().forEach(groupId -> {
                    var tb = sb.get(tenant);
                    if (tb == null) {
                        tb = new StringBuilder("!!").append(tenant).append(",").append(job.getLastOffset()).append(",[]");
                        sb.put(tenant, tb);
                    }
                    // Queued jobs use the same format as open jobs, so they appear under the same
                    // tenant line.
                    tb.append("\n\t").append(groupId).append(",").append(job.getChangeList(groupId).size());
                });
            });
        }

        // convert to string list
        List<String> ssb = new ArrayList<>();
        // Order follows HashMap iteration and is unspecified.
        sb.values().forEach(b -> ssb.add(b.toString()));

        return ssb;
    }

    // reset synchronization flags
    void reset() {
        // Later scheduling and synchronization calls are no longer refused; a pending task or
        // running synchronization carries on.
        synchronized (this) {
            _synchroScheduled = false;
            _synchroOnGoing = false;
        }
    }

    // enable or disable the scheduler
    void scheduleOn(boolean on) {
        synchronized (this) {
            // Disabling prevents new schedules but does not cancel one already pending.
            _scheduleOn = on;
        }
    }
}
