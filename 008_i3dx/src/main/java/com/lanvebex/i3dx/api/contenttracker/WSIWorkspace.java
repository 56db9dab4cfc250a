package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXNavigationManager;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;
import com.lanvebex.i3dx.core.workspace.api.I3DXWorkspaceManager;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCreateEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentDeleteEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCRUDEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentUpdateEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceAttachEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceCommitEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Interface to the actual data contained in the external User Workspace.
 * 
 */
public class WSIWorkspace extends WSIContentResolver {

    private I3DXWorkspaceManager _workspaceManager;

    /**
     * Shared by all instances of this class.
     */
    protected final static XLogger _logger = XLoggerFactory.getXLogger(WSIWorkspace.class);

    /**
     * Creates session object to WSI for an external workspace
     * 
     * @param context
     *            : MQL context
     * @param externalWsName
     *            : name of the actual external workspace
     * @throws MatrixException
     */
    public WSIWorkspace(Context context, String externalWsName) throws MatrixException {
        // Each session is bound to one external workspace name for its whole life.
        _workspaceManager = new I3DXWorkspaceManager(context, externalWsName);
    }

    /**
     * Gets the name of the workspace bound to this session
     * 
     * @return Workspace name
     */
    public String getWorkspaceName() {
        return _workspaceManager.getWorkspaceName();
    }

    /**
     * Attaches the given objects to the workspace
     * 
     * @param context
     * @param physicalIds
     * @param whereExpression
     * @return attached objects
     * @throws MatrixException
     */
    public Collection<WSIAbstractObject> attachObjects(Context context,
            Collection<String> physicalIds,
            String whereExpression) throws MatrixException {
        _logger.debug("WSIWorkspace => attachObjects : Input Objects [{}]", physicalIds);
        // Each physical id becomes its own attach entry; the where expression is passed to the
        // manager unchanged.
        List<I3DXWorkspaceAttachEntry> entries = physicalIds
                .stream()
                .map(I3DXWorkspaceAttachEntry::new)
                .collect(Collectors.toList());

        Collection<I3DXContentState> i3dxContentStates = _workspaceManager.attach(context, entries, whereExpression);

        // Nulls for the expand arguments and an empty filter make every attached element load with
        // no expand-level restriction.
        Set<WSIAbstractObject> returnedObjects = WSILoadServices.buildWSIObjects(
                context,
                i3dxContentStates, // contentStates to build WSI objects
                null,// expand all elements
                null,
                "");// No filter at expand level

        _logger.debug("WSIWorkspace => attachObjects : END");
        return returnedObjects;
    }

    /**
     * Register in the workspace a Business creation request
     * 
     * @param context
     * @param createdPhysicalId
     * @return object added to WS to be a modifiable copy
     * @throws MatrixException
     */
    public WSIBusinessObject checkInBusCreation(Context context,
            String createdPhysicalId,
            String type,
            String npId,
            BusinessObjectWithSelect bus) throws MatrixException {
        _logger.debug("WSIWorkspace => checkInBusCreation : Inputs[PhysicalId: {}, Type: {}, RepoId: {}]",
                createdPhysicalId, type, npId);
        // Here creation as virtual copy
        I3DXContentCreateEntry i3dxContentEntries = new I3DXContentCreateEntry(
                createdPhysicalId, // cid
                null,// own
                npId,// repository of the object to create virtually
                createdPhysicalId,
                I3DXContentEntity.Kind.ATOM_BO);

        // use of checkin API specific to copy creations with instance id as original object
        List<I3DXContentState> checkInBusResults = _workspaceManager.checkIn(context,
                // Constructs cid for I3DXContentCreateEntry to register creation
                Collections.singleton(i3dxContentEntries));

        // Exactly one entry was sent, so any other count is treated as a failure rather than
        // picking one state.
        if (checkInBusResults.size() != 1) {
            throw new MatrixException("WSIWorkspace.registerBusCreation: unexpected number of I3DXContentStates : "
                    + checkInBusResults.size());
        }
        I3DXContentState registeredCS = checkInBusResults.get(0);

        WSIBusinessObject res = new WSIBusinessObject(
                registeredCS,
                type);

        // The given kernel object is attached without checking it against the registered state.
        res.setKernelObject(bus);
        _logger.debug("WSIWorkspace => checkInBusCreation : END with Bus [{}]", res);
        return res;
    }

    /**
     * Register in the workspace a Relationship creation request
     * 
     * @param context
     * @param phyId
     * @param from
     *            from business object of this relation
     * @param to
     *            to business object of this relation
     * @return Modifiable WSRelationship added to WS to be a modifiable copy
     * @throws MatrixException
     */
    public WSIRelationship checkInRelCreation(Context context,
            String phyId,
            String type,
            String npId,
            RelationshipWithSelect rel,
            WSIBusinessObject from,
            WSIBusinessObject to) throws MatrixException {
        _logger.debug("WSIWorkspace => checkInRelCreation : Inputs [PhysicalId: {}, Type: {}, "
                + "RepoId: {}, fromBOContentId: {}, toBOContentId: {}]",
                phyId, type, npId, from.getContentId(), to.getContentId());

        // Here creation as virtual copy
        I3DXContentCreateEntry i3dxContentEntries = new I3DXContentCreateEntry(
                phyId, // cid component
                null,// own
                npId,// repoId of the object to create virtually
                phyId,
                I3DXContentEntity.Kind.ATOM_REL);
        // Set relationship information
        i3dxContentEntries.insertRelNavigationEntity(type,
                from.getType(),
                to.getType(),
                from.getContentId(),
                to.getContentId());

        // use of checkin API specific to copy creations with instance id as original object
        List<I3DXContentState> checkInRelResults = _workspaceManager.checkIn(context,
                // Constructs cid for I3DXContentCreateEntry to register creation
                Collections.singleton(i3dxContentEntries));

        // One entry in, one state out; anything else is rejected.
        if (checkInRelResults.size() != 1) {
            throw new MatrixException("WSIWorkspace.checkInRelCreation: unexpected number of I3DXContentStates : "
                    + checkInRelResults.size());
        }

        I3DXContentState registeredCS = checkInRelResults.get(0);
        // create WS object for the newly generated relationship
        // create a WSRelationship with all attached fields for brokerage
        WSIRelationship rleNewchecked = new WSIRelationship(
                registeredCS,
                type,
                from.getContentId(),
                to.getContentId());
        rleNewchecked.setKernelObject(rel);
        _logger.debug("WSIWorkspace => checkInRelCreation : END with Rel [{}]", rleNewchecked);
        return rleNewchecked;
    }

    /**
     * Register in the workspace a Business composee creation request by a composer
     * using a already commited relationship
     * 
     * @param context
     * @param createdObject
     *            BO to add to workspace
     * @param fromObject
     *            stored BO in workspace
     * @return WSIBusinessObject registered in user workspace
     * @throws MatrixException
     */
    public WSIBusinessObject checkInComposeeCreation(Context context,
            String createdPhysicalId,
            String createdType,
            String npId,
            BusinessObjectWithSelect createdObject,
            WSIBusinessObject fromObject,
            String typeConnection) throws MatrixException {
        _logger.debug("WSIWorkspace => checkInComposeeCreation : Inputs[PhysicalId: {}, Type: {}, "
                + "RepoId: {}, composerContentId: {}]",
                createdPhysicalId, createdType, npId, fromObject.getContentId());
        // Here creation as virtual copy
        I3DXContentCreateEntry i3dxContentEntries = new I3DXContentCreateEntry(
                createdPhysicalId, // cid component
                null, // own
                npId,// repoId of the object to create
                createdPhysicalId,
                I3DXContentEntity.Kind.ATOM_COMP);

        // Set relationship information
        i3dxContentEntries.insertComposeeNavigationEntity(createdType, typeConnection,
                fromObject.getType(), fromObject.getContentId());

        // Added use of WSI workspace manager
        List<I3DXContentState> checkInBoResults = _workspaceManager.checkIn(context,
                Collections.singleton(i3dxContentEntries));

        // One entry in, one state out; anything else is rejected.
        if (checkInBoResults.size() != 1) {
            throw new MatrixException("checkInComposeeCreation: unexpected number of I3DXContentStates : "
                    + checkInBoResults.size());
        }
        I3DXContentState updatedCS = checkInBoResults.get(0);
        // Create WSBO object from the new CS
        WSIBusinessObject wsiNewBo = new WSIBusinessObject(
                updatedCS,
                createdType);
        wsiNewBo.setKernelObject(createdObject);
        _logger.debug("WSIWorkspace => checkInComposeeCreation : END with Bus [{}]", wsiNewBo);
        return wsiNewBo;
    }

    /**
     * Internally updates attached WSIAdvancedObjects to workspace
     * 
     * @param context
     * @param objs
     * @throws MatrixException
     */
    public Collection<WSIAbstractObject> checkInUpdate(Context context, Collection<WSIAbstractObject> objs)
            throws MatrixException {
        _logger.debug("WSIWorkspace => checkInUpdate : Input Objects [{}]", objs);
        // Every object gets an update entry by content id.
        List<I3DXContentCRUDEntry> entries = objs
                .stream()
                .map(obj -> new I3DXContentUpdateEntry(obj.getContentId()))
                .collect(Collectors.toList());

        // Get all related  model object to the checked in content
        Map<String, WSIAbstractObject> objsMap = objs.stream()
                .collect(Collectors.toMap(WSIAbstractObject::getContentId, Function.identity()));
        // Each returned state is matched back to its input by content id; a state whose id is not
        // among the inputs yields a null input in buildWSIObject.
        List<WSIAbstractObject> objsToUpdateList = _workspaceManager.checkIn(context, entries).stream()
                .map((cs) -> WSIUtils.buildWSIObject(objsMap.get(cs.getContentId()), cs))
                .collect(Collectors.toList());
        _logger.debug("WSIWorkspace => checkInUpdate : END with objects to update [{}]", objsToUpdateList);
        return objsToUpdateList;
    }

    /**
     * Internally registers deletion of attached WSIAdvancedObjects in workspace
     * 
     * @param context
     * @param objs
     * @return
     * @throws MatrixException
     */
    public Collection<WSIAbstractObject> checkInDelete(Context context, Collection<WSIAbstractObject> objs)
            throws MatrixException {
        _logger.debug("WSIWorkspace => checkInDelete : Input Objects [{}]", objs);
        // Every object gets a delete entry by content id.
        List<I3DXContentCRUDEntry> entries = objs
                .stream()
                .map(obj -> new I3DXContentDeleteEntry(obj.getContentId()))
                .collect(Collectors.toList());

        // Get all related  model object to the checked in content
        Map<String, WSIAbstractObject> objsMap = objs.stream()
                .collect(Collectors.toMap(WSIAbstractObject::getContentId, Function.identity()));

        List<I3DXContentState> objectsDeleted = _workspaceManager.checkIn(context, entries);
        _logger.debug("Here deleted Objects : {}", objectsDeleted);
        // Only states still pointing at a stored object are returned; these are the objects the
        // caller removes from the database.
        List<WSIAbstractObject> deletedObjects = objectsDeleted.stream()
                // keep only content states that have a content reference
                .filter((cs) -> cs.getContentReference() != null)
                .map((cs) -> WSIUtils.buildWSIObject(objsMap.get(cs.getContentId()), cs))
                .collect(Collectors.toList());

        _logger.debug("WSIWorkspace => checkInDelete : END with objects to delete physically [{}]", deletedObjects);
        return deletedObjects;
    }
    // end section registration

    /**
     * Commit all actual working copy objects into the database.
     * Is done atomically : If any error occurs, the DB is not changed.
     * 
     * @param context
     * @return collection of modified objects
     * @throws MatrixException
     */
    public Collection<String> commitAll(Context context) throws MatrixException {
        _logger.debug("WSIWorkspace => commit");
        // Deleted states are left out, so the result lists only content ids that still exist after
        // the commit.
        List<I3DXContentState> newCS = _workspaceManager.commit(context);
        Collection<I3DXContentState> contentStates = newCS.stream()
                .filter(cs -> !cs.isDeleted())
                .collect(Collectors.toList());
        _logger.debug("{} new ContentStates after Commit", contentStates.size());

        Collection<String> retCidsCommited = contentStates.stream()
                .map(I3DXContentState::getContentId).collect(Collectors.toList());
        _logger.debug("WSIWorkspace => commit : END with committed objects' contentIds [{}]", retCidsCommited);
        return retCidsCommited;
    }

    /**
     * Commit all actual working copy objects into the database for a specific List of contentids
     * Is done atomically : If any error occurs, the DB is not changed.
     * 
     * @param context
     * @param cids
     * @throws MatrixException
     */
    public void commitSubset(Context context, Collection<String> cids) throws MatrixException {
        _logger.debug("WSIWorkspace => commit: Input contentids [{}]", cids);
        // Only the given content ids are committed; the result of the commit is not returned.
        List<I3DXWorkspaceCommitEntry> entries = cids
                .stream()
                .map(I3DXWorkspaceCommitEntry::new)
                .collect(Collectors.toList());
        _workspaceManager.commit(context, entries);
    }

    /**
     * Resolve conflicts in workspace by providing refresh instructions
     * 
     * @param context
     * @return
     * @throws MatrixException
     */
    public WSIWorkflowOperationResult refreshWorkspace(Context context, String TODORefreshInstructions)
            throws MatrixException {
        // Returns null with no workspace change; callers must handle a null result.
        return null;
    }

    /**
     * If needed, finalizes work related to workspace refresh
     * This method should be called after conflict resolution
     * 
     * @param context
     * @return
     * @throws MatrixException
     */
    public List<WSIAbstractObject> finalizeRefresh(Context context) throws MatrixException {
        // Returns null with no workspace change.
        return null;
    }

    /**
     * Resolve conflicts in workspace by providing refresh instructions
     * 
     * @param context
     * @return
     * @throws MatrixException
     */
    public WSIWorkflowOperationResult pullWorkspace(Context context, String TODORefreshInstructions) throws MatrixException {
        // Returns null with no workspace change.
        return null;
    }

    /**
     * If needed, finalizes work related to workspace refresh
     * This method should be called after conflict resolution
     * 
     * @param context
     * @return
     * @throws MatrixException
     */
    public List<WSIAbstractObject> finalizePull(Context context) throws MatrixException {
        // Returns null with no workspace change.
        return null;
    }

    /**
     * Registers a conflict resolution for an atomic conflict
     * Can be used for
     * Modified on Modified
     * 
     * @throws IllegalStateException
     *             : If the conflict is not solved
     */
    public void registerConflictResolution(Context context, WSIBusinessObjectMergeConflict boconflict) {
        // Atom conflicts belonging to a module conflict must be resolved through their module, not
        // one by one.
        Optional<WSIModuleMergeConflict> moduleConflict = boconflict.getModuleMergeConflict();
        if (moduleConflict.isPresent()) {
            throw new IllegalArgumentException("Atom conflict in module conflict passed as individual conflict");
        }
        // Only checks are done; no resolution is recorded in the workspace.
        if (!boconflict.isSolved()) {
            throw new IllegalStateException("registerConflictResolution called on unsolved conflict");
        }
        //TODO: build a mergeSolution and call workspaceManager.registerMergeSolution
        return;
    }

    /**
     * Registers a conflict resolution for an atomic conflict
     * Can be used for
     * Modified on Modified for from part
     * Modified on Modified for to part
     * 
     * @throws IllegalStateException
     *             : If the conflict is not solved
     */
    public void registerConflictResolution(Context context, WSIRelationshipMergeConflict relconflict) {
        // Same rule as for business-object conflicts: module-owned atom conflicts are refused.
        Optional<WSIModuleMergeConflict> moduleConflict = relconflict.getModuleMergeConflict();
        if (moduleConflict.isPresent()) {
            throw new IllegalArgumentException("Atom conflict in module conflict passed as individual conflict");
        }
        if (!relconflict.isSolved()) {
            throw new IllegalStateException("registerConflictResolution called on unsolved conflict");
        }
        //TODO: build a mergeSolution and call workspaceManager.registerMergeSolution
    }

    /**
     * Registers a conflict resolution for an atomic conflict
     * Can be used for
     * Modified on Modified for site module
     * 
     * @throws IllegalStateException
     *             : If the conflict is not solved
     */
    public void registerConflictResolution(Context context, WSIModuleMergeConflict moduleconflict) {
        // Only the solved check is made; nothing is recorded.
        if (!moduleconflict.isSolved()) {
            throw new IllegalStateException("registerMerge called on unsolved conflict");
        }
        //TODO: build a mergeSolution and call workspaceManager.registerMergeSolution
    }

    /**
     * @param context
     * @param objects
     * @return Collection of Object which need to be removed before trying a "delete" persist operation
     *         Set of object can contain duplicate : Relationship + its related BOs and a related Relationship where this
     *         BO asTo
     *         Caller should call a persist operation on "registered" for delete elements in the returned Set and
     *         register for delete ALL
     *         the returned Set elements.
     * @throws MatrixException
     */
    public Collection<WSIAbstractObject> resolveDeleteScope(Context context,
            Collection<WSIBusinessObject> objects) throws MatrixException {
        _logger.debug("WSIWorkspace => resolveDeleteScope : Input Objects [{}]", objects);

        // A set, so an object reached from several inputs appears once.
        Collection<WSIAbstractObject> ret = new HashSet<>();

        for (WSIBusinessObject businessObject : objects) {
            // A null entry fails the whole call, even after earlier entries were processed.
            if (businessObject == null) {
                throw new MatrixException("WSIWorkspace.resolveDeleteScope : Given BusinessObject is NULL");
            }

            I3DXNavigationManager manager = new I3DXNavigationManager();
            Set<String> cids = new HashSet<>();
            // add EXPAND TO Navigation Entities
            for (I3DXNavigationEntity fromNEntity : manager.expandBusinessObjects(context,
                    Collections.singleton(businessObject.getContentId()),
                    WSIExpandServices.ExpandDirection.TO.getCoreValue())) {
                // Add object that is linked if the relation is not compositional
                _logger.debug("WSIWorkspace.resolveDeleteScope => EXPAND_TO : Navigation Entity to analyse : {}",
                        fromNEntity);
                // On the TO side only non-compositional links are collected.
                if (!fromNEntity.isCompositional()) {
                    cids.add(fromNEntity.getContentId());
                }
            }
            // add EXPAND FROM Navigation Entities
            for (I3DXNavigationEntity toNEntity : manager.expandBusinessObjects(context,
                    Collections.singleton(businessObject.getContentId()),
                    WSIExpandServices.ExpandDirection.FROM.getCoreValue())) {
                _logger.debug("WSIWorkspace.resolveDeleteScope => EXPAND_FROM Navigation Entity to analyse : {}",
                        toNEntity);
                // Add object that is linked if the relation is not compositional
                if (!toNEntity.isCompositional()) {
                    // On the FROM side a non-compositional link adds the link itself; a
                    // compositional one adds its target, the composee.
                    cids.add(toNEntity.getContentId());
                } else {
                    // Add the last compositee of the composition
                    cids.add(toNEntity.getToContentId());
                }
            }
            // Inputs with no neighbours skip loading.
            if (!cids.isEmpty()) {
                ArrayList<I3DXContentState> contentstates = new ArrayList<>();
                // Remove already deleted related object
                resolveCids(context, cids).stream().forEach(contentState -> {
                    // Neighbours already marked deleted in the workspace are left out of the
                    // scope.
                    if (!contentState.isDeleted()) {
                        contentstates.add(contentState);
                    }
                });
                _logger.debug("WSIWorkspace.resolveDeleteScope => Content States found : [{}]", contentstates);
                // load missing object from database
                Set<WSIAbstractObject> mdoNotDeletable = WSILoadServices.buildWSIObjects(
                        context,
                        contentstates,
                        null,
                        null,
                        "");
                // Add to delete scope
                ret.addAll(mdoNotDeletable);
            }
        }
        _logger.debug("WSIWorkspace => resolveDeleteScope : END with [{}]", ret);
        return ret;
    }

    /**
     * Get Business Objects and Relationships pending delete bos and rels to commit to delete physically 
     * 
     * @param context
     * @param bosCidsToCheck
     * @param relsCidsToCheck
     * @return All found cids need to delete from the DB in order to commit for delete :
     *         - All Bos checkedout by users and deleted logically with daughters
     *         - All Related rels to the deleted parent Bo
     * @throws MatrixException
     */
    public Collection<String> getPendingDelete(Context context, Collection<String> bosCidsToCheck,
            Collection<String> relsCidsToCheck) throws MatrixException {
        _logger.debug("WSIWorkspace => getPendingDelete : Input Bos' contentids [{}] and rels' contentids [{}]",
                bosCidsToCheck, relsCidsToCheck);

        // Init managers
        I3DXNavigationManager manager = new I3DXNavigationManager();
        Set<String> toCidsDeletePending = new HashSet<>();
        Set<String> fromCidsDeletePending = new HashSet<>();
        Set<String> cidsPending = new HashSet<>();
        Set<String> expandedCids = new HashSet<>();
        List<I3DXNavigationEntity> fromNEntities = new ArrayList<>();

        // Starts the walk from the given relationships; null or empty collections are skipped.
        if (relsCidsToCheck != null && !relsCidsToCheck.isEmpty()) {
            // Expand relationships
            fromNEntities = manager.expandRelationships(context, relsCidsToCheck);
        }

        if (bosCidsToCheck != null && !bosCidsToCheck.isEmpty()) {
            // Expand bos
            fromNEntities.addAll(manager.expandBusinessObjects(context, bosCidsToCheck,
                    WSIExpandServices.ExpandDirection.FROM.getCoreValue()));
            // Get bos deleted by accessing directly to all bos
            List<I3DXContentState> cscheckedout = _workspaceManager.checkout(context, bosCidsToCheck);
            // Get only cids to delete
            List<String> deletedcids = cscheckedout.stream()
                    .filter(I3DXContentState::isDeleted)
                    .map(I3DXContentEntity::getContentId)
                    .collect(Collectors.toList());
            cidsPending.addAll(deletedcids);
        }
        // Do while from navigation entities is not empty
        while (!fromNEntities.isEmpty()) {
            Set<String> toCids = new HashSet<>();

            // Get all FromCids of non compositional entities
            Set<String> fromCids = fromNEntities.stream()
                    .filter(nEntity -> !nEntity.isCompositional())
                    .map(I3DXNavigationEntity::getContentId).collect(Collectors.toSet());

            // Get all toCids which refers to business objetcs
            Set<String> ToCids = fromNEntities.stream()
                    .map(I3DXNavigationEntity::getToContentId).collect(Collectors.toSet());
            // These sets keep the previous round's contents when this round has no matching ids.
            if (!fromCids.isEmpty()) {
                // Filter fromcids taken in workspace with deletion pending
                fromCidsDeletePending = _workspaceManager.checkout(context, fromCids).stream()
                        .filter(I3DXContentState::isDeleted)
                        .map(I3DXContentEntity::getContentId)
                        .collect(Collectors.toSet());
            }
            if (!ToCids.isEmpty()) {
                toCidsDeletePending = _workspaceManager.checkout(context, ToCids).stream()
                        .filter(I3DXContentState::isDeleted)
                        .map(I3DXContentEntity::getContentId)
                        .collect(Collectors.toSet());
            }
            for (I3DXNavigationEntity nEntity : fromNEntities) {
                // Get entity connectors
                String fromCid = nEntity.getContentId();
                String toCid = nEntity.getToContentId();

                // Function:
                // Register for delete relations only when BOs are pending for deletion)
                // Register for delete AS/TO only when BOs From are pending for delete
                // Register for delete compositions from leaf to parent
                // Register for delete deleted related BOs TO details relations
                // Do not register details rels from BOs from in default mode

                // Example: Bo find to delete will register their parent relation
                if (fromCidsDeletePending.contains(fromCid)) {
                    // Register deleted cids
                    cidsPending.add(fromCid);
                    // Register as/to rels cids related to the cid pending deletion
                    if (toCidsDeletePending.contains(toCid)) {
                        // Target pending together with a pending source is both recorded and
                        // expanded further.
                        cidsPending.add(toCid);
                        toCids.add(toCid);
                    }
                } else if (toCidsDeletePending.contains(toCid)) {
                    // A compositional link to a pending target is expanded further, reaching the
                    // parent side of a deleted child.
                    if (nEntity.isCompositional()) {
                        // Add related rels and walk through the an other expand TO layer
                        // EG when deleting a child, parent connectors should be analyzed
                        toCids.add(toCid);
                    } else {
                        // i3dx content navigation entity has no concept of
                        // an association without detail. If the the ToSide is
                        // deleted, the From Side will be also deleted => no way to register parent as well.
                        // So we can not register by convention
                        _logger.warn("BusinessObject {} is registered for deletion but not its parent Relationship " +
                                "{}, you should register it too", toCid, fromCid);
                    }
                    // Register deleted cid
                    cidsPending.add(toCid);
                }
            }
            // Expand BOS To to get all connected rels which are deleted when their parent is pending delete
            // Each target is expanded only once
            toCids.removeAll(expandedCids);
            expandedCids.addAll(toCids);
            fromNEntities = manager.expandBusinessObjects(context, toCids,
                    WSIExpandServices.ExpandDirection.FROM.getCoreValue());
        }

        _logger.debug("WSIWorkspace => getPendingDelete : END with found cids to commit for delete [{}]", cidsPending);
        return cidsPending;
    }

    // Overrides the content resolver to add Workspace criteria
    @Override
    Collection<I3DXContentState> resolveCids(Context context, Collection<String> cids) throws MatrixException {
        _logger.debug("WSIWorkspace => resolveCids with workspace {} and cids: {}", getWorkspaceName(), cids);
        // Content ids are resolved by checkout in this workspace, so states reflect workspace
        // changes rather than only the stored database.
        Collection<I3DXContentState> contentStates = new ArrayList<>(_workspaceManager.checkout(context, cids));
        _logger.debug("WSIWorkspace => resolveCids END with found States {}", contentStates);
        return contentStates;
    }

    I3DXWorkspaceManager getWorkspaceManager() {
        return _workspaceManager;
    }
}
