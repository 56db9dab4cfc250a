/*
 * Expands one or more root objects along relationships of one type, level by level, in the FROM or
 * TO direction, and returns a depth-first iterator over the resulting tree. Each object and
 * relationship reached is resolved through VersionControlServices and WSIServices to the reference
 * that the given resolution key picks. A link is dropped when its relationship or its far-end
 * object does not resolve. expandPids checks the inputs and roots, then internalExpand runs once
 * per level: it does two half-expands (object to relationship ids, then relationship to far-end
 * ids) and applies the optional where filters. Every pass fills shared maps of origin-to-link
 * entries, references, object rows and relationship rows, and WSIExpandIterator then walks those
 * maps.
 */
package com.lanvebex.i3dx.wsi;

import com.calnera.vplm.versioning.service.VersionControlServices;
import com.calnera.vplm.versioning.service.VersionControlServices.ContentIdAndRepoId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class WSIExpandServices {

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(WSIExpandServices.class);
    /**
     * Page size for the paged query iterators in filterBusinessObjects and filterRelationships.
     */
    private static final short PAGE_SIZE = 60;
    /**
     * Select key used to read each row's physical id. expandPids adds it to both select sets, so
     * boMap and relMap rows can always be keyed by it.
     */
    private static final String SELECTABLE_PHYSICALID = "physicalid";

    /**
     * FROM follows relationships whose from end is the current object and reads the far object
     * from their other end. TO does the reverse, and the iterator swaps the ends back when it
     * builds relationships.
     */
    public enum ExpandDirection { FROM, TO }

    /**
     * One discovered link: the origin object, the relationship and the far-end object, all as
     * physical ids. relToBOPhysicalHalfExpand fills it with raw ids, and internalExpand later
     * overwrites the origin and target with key-resolved ids, which is why the fields are not
     * final.
     */
    private static class PhysicalExpandResultEntry {

        private String _originPid;
        private String _relPid;
        private String _targetPid;

        public PhysicalExpandResultEntry(String originPid, String relPid, String targetPid) {
            _originPid = originPid;
            _relPid = relPid;
            _targetPid = targetPid;
        }
    }

    private WSIExpandServices() {
        // utility constructor
    }

    /**
     * Single-root form: wraps pid in a one-element list and delegates to expandPids with every
     * other argument unchanged.
     */
    public static WSIExpandNodeIterator expandPid(final Context context, final String pid, final ExpandDirection dir,
            final ResolutionKey key, final String busType, final String relType, final String busWhere, final String relWhere,
            final Collection<String> busSelectables, final Collection<String> relSelectables, int level) throws MatrixException {
        return expandPids(context, Collections.singletonList(pid), dir, key, busType, relType, busWhere, relWhere, busSelectables, relSelectables, level);
    }

    /**
     * Resolves the roots, checks the selects and where clauses, runs the recursive expand and
     * wraps the filled maps in an iterator. Throws MatrixException when any requested pid is not
     * the physical id of a key-resolved reference, or when checkSelectWhereExpression rejects an
     * expression. level counts relationship hops.
     */
    public static WSIExpandNodeIterator expandPids(final Context context, final Collection<String> pids, final ExpandDirection dir, final ResolutionKey key,
                            final String busType, final String relType, final String busWhere, final String relWhere, final Collection<String> busSelectables,
                            final Collection<String> relSelectables, int level) throws MatrixException {
        LinkedMultiValuedMap<String, PhysicalExpandResultEntry> entries = new LinkedMultiValuedMap<>();

        // validating the root objects
        Map<String, WSIObjectReference> pidRefMap = new HashMap<>();
        // Keyed by the input physical ids; the values carry the content and repository ids that
        // the key is applied to.
        Map<String, ContentIdAndRepoId> contentIdsAndRepoIdsFromPhysicalids = VersionControlServices.getContentIdsAndRepoIdsFromPhysicalids(context, pids);

        // Keyed by content id and valued by the reference the key picks for it. The root
        // pre-processing below and the origin lookup in internalExpand both rely on this keying.
        Map<String, WSIObjectReference> keyApplied = WSIServices.applyKeyOnContentIdAndRepoId(context, contentIdsAndRepoIdsFromPhysicalids.values(), key);
        // we store the references associated to matching objects
        keyApplied.values().stream().forEach(wsiReference -> pidRefMap.put(wsiReference.getPhysicalId(), wsiReference));
        // checking that all objects resolve with the specified key
        if (!pidRefMap.keySet().containsAll(pids)) {
            // Example: for pids A and B where only A appears as a resolved physical id, the
            // message ends in "B".
            String missingIds = pids.stream().filter(p -> !pidRefMap.containsKey(p)).collect(Collectors.joining(", "));
            throw new MatrixException(" Error: the following PIDs do not exist in the specified key " + missingIds);
        }

        Map<String, BusinessObjectWithSelect> pidBoMap = new HashMap<>();
        Map<String, RelationshipWithSelect> pidRelMap = new HashMap<>();

        // Every caller select is checked before any query runs, so one rejected expression fails
        // the whole call early.
        for (String bsb : busSelectables) {
            WSIBusinessObjectQuery.checkSelectWhereExpression(bsb);
        }
        for (String rsb : relSelectables) {
            WSIBusinessObjectQuery.checkSelectWhereExpression(rsb);
        }
        // check if the filters are "valid"
        if (busWhere != null) {
            WSIBusinessObjectQuery.checkSelectWhereExpression(busWhere);
        }
        if (relWhere != null) {
            WSIBusinessObjectQuery.checkSelectWhereExpression(relWhere);
        }

        // adding mandatory selects to obtain the typed bo outside of the function
        Set<String> completeBusSelectables = new HashSet<>(busSelectables);
        // Because this is a set, duplicates of the caller's own selects merge. physicalid must be
        // present because the rows are later keyed by it.
        completeBusSelectables.add("physicalid");
        completeBusSelectables.add("logicalid");
        completeBusSelectables.add("majorid");
        completeBusSelectables.add("type");
        completeBusSelectables.add("cestamp");
        Set<String> completeRelSelectables = new HashSet<>(relSelectables);
        completeRelSelectables.add("physicalid");
        completeRelSelectables.add("logicalid");
        completeRelSelectables.add("majorid");
        completeRelSelectables.add("type");
        completeRelSelectables.add("cestamp");

        // a non-positive level means an unlimited expansion
        if (level <= 0) {
            // Example: with level 2, the first pass expands the roots, the second expands their
            // children, and the third call (level 0) only loads selects for the grandchildren.
            level = Integer.MAX_VALUE;
        }

        Collection<ContentIdAndRepoId> rootContentIds = new ArrayList<>(keyApplied.size());
        List<String> rootPidList = new ArrayList<>(keyApplied.size());
        // pre-processing the roots
        // we check if the origin element matches the key
        // we also save the actual origin objects that matches the key
        for (Map.Entry<String, ContentIdAndRepoId> idsEntry : contentIdsAndRepoIdsFromPhysicalids.entrySet()) {
            // A root whose content id is missing from keyApplied is logged and skipped, so it
            // yields no node.
            String cntId = idsEntry.getValue().getContentId();
            String physicalId = idsEntry.getKey();
            if (keyApplied.containsKey(cntId)) {
                rootContentIds.add(idsEntry.getValue());
                rootPidList.add(physicalId);
            } else {
                LOGGER.warn("Root BO {} did not match provided key {}, removing from the expand", physicalId, key);
            }
        }

        // we pass all the information to obtain the iterator
        internalExpand(context, rootContentIds, dir, key, busType, relType, busWhere, relWhere, completeBusSelectables, completeRelSelectables, entries, pidRefMap, pidBoMap, pidRelMap, level, true);

        // Roots are returned in the iteration order of contentIdsAndRepoIdsFromPhysicalids, as
        // recorded in rootPidList.
        return new WSIExpandIterator(rootPidList, entries, pidRefMap, pidBoMap, pidRelMap, dir);
    }

    /**
     * One pass per level. It resolves the roots, walks one hop, records the surviving links in
     * entries, refMap, boMap and relMap, and recurses on the found targets with level minus one.
     * When level reaches zero or no roots remain, it only loads the bus selects of the
     * key-resolved roots, so leaves also get rows in boMap.
     */
    private static void internalExpand(final Context context, final Collection<ContentIdAndRepoId> roots, final ExpandDirection dir,
                                       final ResolutionKey key, final String busType, final String relType, final String busWhere, final String relWhere, final Collection<String> busSelectables,
                                       final Collection<String> relSelectables, LinkedMultiValuedMap<String, PhysicalExpandResultEntry> entries,
                                       final Map<String, WSIObjectReference> refMap, final Map<String, BusinessObjectWithSelect> boMap,
                                       final Map<String, RelationshipWithSelect> relMap, final int level, final boolean firstRun) throws MatrixException {
        // Roots arrive as content ids rather than physical ids, so both branches apply the key to
        // them again.
        if (level > 0 && !roots.isEmpty()) {
            // do the full expand here
            Map<String, WSIObjectReference> keyApplied = WSIServices.applyKeyOnContentIdAndRepoId(context, roots, key);

            // Records the resolved reference of each root under its own physical id; the iterator
            // reads these for roots and origins.
            keyApplied.values().stream().forEach(wsiReference -> refMap.put(wsiReference.getPhysicalId(), wsiReference));

            // we have to do a conversion from content id to physical id
            // if a bo is cloned, we will have several physical IDs for the same content id
            Map<String, Set<String>> physicalIdsFromContentids = VersionControlServices.getPhysicalIdsFromContentids(
                    context,
                    roots.stream().map(ContentIdAndRepoId::getContentId).collect(Collectors.toSet()));

            // this map is used to track on which branch of the expand a given content id came from
            // we do the reverse map here
            Map<String, String> originContentIdByOriginPid = new HashMap<>();
            // Reverses physicalIdsFromContentids so that an origin pid found by the half-expand
            // can be traced back to its reference in keyApplied. Example: content id C with pids
            // P1 and P2 gives P1→C and P2→C.
            physicalIdsFromContentids.entrySet().stream().forEach(entry ->
                    entry.getValue().forEach(pid -> originContentIdByOriginPid.put(pid, entry.getKey())));

            // first expand (physical ID -> relationship physical ID)
            Map<String, String> originPidToRelPidMap = boToRelPhysicalHalfExpand(context,
                    physicalIdsFromContentids.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()),
                    dir, relType, boMap, busSelectables);

            // we then get the content id of the relationship
            Map<String, ContentIdAndRepoId> relContentIdsFromPids = VersionControlServices
                    .getContentIdsAndRepoIdsFromPhysicalids(context, originPidToRelPidMap.keySet());

            // the key is applied first...
            Map<String, WSIObjectReference> keyAppliedRels = WSIServices.applyKeyOnContentIdAndRepoId(context, relContentIdsFromPids.values(), key);

            // needed to keep track of the origin when the relationship has been filtered
            Map<String, String> fixedOriginPidToRelPid = new HashMap<>(originPidToRelPidMap.size());
            // The half-expand map is keyed by relationship pid and valued by origin pid. Each raw
            // relationship pid is replaced by the pid the key resolves its content id to, and the
            // origin stays the same.
            for (Map.Entry<String, String> originPidToRelPidMapEntry : originPidToRelPidMap.entrySet()) {
                String relPid = originPidToRelPidMapEntry.getKey();
                String originPid = originPidToRelPidMapEntry.getValue();
                WSIObjectReference wsiReference = keyAppliedRels.get(relContentIdsFromPids.get(relPid).getContentId());
                if (wsiReference != null) {
                    fixedOriginPidToRelPid.put(wsiReference.getPhysicalId(), originPid);
                    // Adds the resolved pid as a second key for the same content id, so the
                    // storing step can look it up by the rewritten _relPid. Relationships with no
                    // resolved reference are dropped at this point.
                    relContentIdsFromPids.put(wsiReference.getPhysicalId(), relContentIdsFromPids.get(relPid));
                }
            }

            // ...then the filter (if applicable)
            if (relWhere != null) {
                // Only resolved relationship pids are queried, and any pid the query does not
                // return is removed from the map.
                Set<String> filteredRelPids = filterRelationships(context, fixedOriginPidToRelPid.keySet(), relWhere);
                fixedOriginPidToRelPid = fixedOriginPidToRelPid.entrySet().stream().filter(pidEntry -> filteredRelPids.contains(pidEntry.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }

            // second expand (physical ID of the relationship -> physical ID of other BO)
            List<PhysicalExpandResultEntry> expandList = relToBOPhysicalHalfExpand(context, fixedOriginPidToRelPid, dir, relType, relMap, relSelectables);

            // getting the "true" content of the endpoints
            Map<String, ContentIdAndRepoId> targetContentIds = VersionControlServices
                    .getContentIdsAndRepoIdsFromPhysicalids(context, expandList.stream().map(e -> e._targetPid).collect(Collectors.toSet()));

            // applying the key to the endpoints
            Map<String, WSIObjectReference> keyAppliedTargets = WSIServices.applyKeyOnContentIdAndRepoId(context, targetContentIds.values(), key);

            // loop used to fix the origin and target pids with "true" pid
            Iterator<PhysicalExpandResultEntry> expandIter = expandList.iterator();
            PhysicalExpandResultEntry entry;
            while(expandIter.hasNext()) {
                entry = expandIter.next();
                // obtaining the reference of the endpoint
                ContentIdAndRepoId newContentId = targetContentIds.get(entry._targetPid);
                // targetContentIds is keyed by the raw target pids, and at this point it holds an
                // entry for each target in expandList.
                WSIObjectReference targetRef = keyAppliedTargets.get(newContentId.getContentId());
                // The origin's reference is found through its content id, so a clone pid still
                // maps to the resolved root. A miss means the origin was not among this level's
                // clones, and the whole expand is aborted.
                WSIObjectReference originRef = keyApplied.get(originContentIdByOriginPid.get(entry._originPid));
                if (originRef == null) {
                    throw new MatrixException("Error in expand unexpected origin PID");
                } else if (targetRef == null) {
                    // clean up the entry if the key does not apply
                    expandIter.remove();
                } else {
                    // replacing the temporary pids with the "true" pids
                    entry._targetPid = targetRef.getPhysicalId();
                    // From here on, entries hold only resolved pids; entries, refMap and the
                    // iterator all depend on this.
                    entry._originPid = originRef.getPhysicalId();
                    // Registers the resolved target pid as well, because the next-roots step and
                    // the storing step look up content ids by the rewritten _targetPid.
                    targetContentIds.put(targetRef.getPhysicalId(), newContentId);
                }
            }

            // filtering by bus where expression if relevant
            if (busWhere != null) {
                // Runs after the pid rewrite, so busWhere is checked against the resolved targets.
                Set<String> filteredBusinessObjectPids = filterBusinessObjects(context, expandList.stream().map(e -> e._targetPid).collect(Collectors.toSet()), busWhere);
                expandList = expandList.stream().filter(p -> filteredBusinessObjectPids.contains(p._targetPid)).collect(Collectors.toList());
            }

            // defining the next roots
            List<ContentIdAndRepoId> nextRoot = expandList.stream()
                    .map(e -> e._targetPid)
                    .map(targetContentIds::get)
                    .collect(Collectors.toList());

            // storing the newly found links
            expandList.forEach( expandEntry -> {
                // Groups links under their resolved origin pid; the iterator reads each group as
                // that node's children.
                entries.put(expandEntry._originPid, expandEntry);
                // storing the relationship references
                String keyAppliedCntId = relContentIdsFromPids.get(expandEntry._relPid).getContentId();
                // This lookup succeeds because the fix-up loop above added the resolved
                // relationship pid as a key.
                refMap.put(expandEntry._relPid, keyAppliedRels.get(keyAppliedCntId));
                // storing the business object references
                keyAppliedCntId = targetContentIds.get(expandEntry._targetPid).getContentId();
                refMap.put(expandEntry._targetPid, keyAppliedTargets.get(keyAppliedCntId));
            });

            // we do the same expand on the newly found element, reducing the remaining level
            internalExpand(context, nextRoot, dir, key, busType, relType, busWhere, relWhere, busSelectables, relSelectables, entries, refMap, boMap, relMap, level - 1, false);
        } else {
            // this is the last expand, only get the bo matching the key
            Map<String, WSIObjectReference> keyAppliedRoots = WSIServices.applyKeyOnContentIdAndRepoId(context, roots, key);
            // Only roots whose content id resolves under the key are loaded, and they are queried
            // by their resolved physical ids.
            String[] pidsArray = keyAppliedRoots.values().stream().map(WSIObjectReference::getPhysicalId).collect(Collectors.toList()).toArray(new String[keyAppliedRoots.size()]);
            StringList selectList = new StringList();
            selectList.addAll(busSelectables);
            // busSelectables here is the complete set, which includes physicalid, so each row can
            // be keyed by it.
            BusinessObject.getSelectBusinessObjectData(context, pidsArray, selectList).getTypedList().forEach(bo -> boMap.put(bo.getSelectData(SELECTABLE_PHYSICALID), bo));
        }
    }

    /**
     * First half-expand. Despite its name, originContentIds holds physical ids. It reads the
     * caller's selects plus from[type].physicalid (to[type].physicalid for TO) on each object,
     * stores the row in boMap, and maps each listed relationship pid to that object's pid.
     * Example: FROM with type T selects "from[T].physicalid".
     */
    private static Map<String, String> boToRelPhysicalHalfExpand(final Context context, final Set<String> originContentIds, final ExpandDirection dir, final String relationshipType, final Map<String, BusinessObjectWithSelect> boMap,
            Collection<String> busSelectables) throws MatrixException {
        StringBuilder idSelect = new StringBuilder();
        if (dir.equals(WSIExpandServices.ExpandDirection.FROM)) {
            idSelect.append("from[");
        } else {
            idSelect.append("to[");
        }
        idSelect.append(relationshipType);
        idSelect.append("].physicalid");

        StringList selectList = new StringList();
        selectList.addAll(busSelectables);
        selectList.add(idSelect.toString());
        List<BusinessObjectWithSelect> boList = BusinessObject.getSelectBusinessObjectData(context, originContentIds.toArray(new String[originContentIds.size()]), selectList, false);

        Map<String, String> originToRelPidMap = new HashMap<>();
        for (BusinessObjectWithSelect bo : boList) {
            String originPid = bo.getSelectData(SELECTABLE_PHYSICALID);
            boMap.put(originPid, bo);
            StringList relPhysicalIds = bo.getSelectDataList(idSelect.toString());
            // An object with no matching relationship gives no list and adds nothing.
            if (relPhysicalIds != null) {
                // A relationship pid is stored as a key only once; if two origins list the same
                // pid, the later one wins.
                relPhysicalIds.toList().forEach(relPid -> originToRelPidMap.put(relPid, originPid));
            }
        }

        return originToRelPidMap;
    }

    /**
     * Second half-expand, the mirror of the first: it selects the opposite end, so FROM reads
     * to[type].physicalid on each relationship. Each row goes into relMap, and when the far-end
     * pid is non-empty it becomes an entry whose origin is looked up by the relationship's own
     * pid.
     */
    private static List<PhysicalExpandResultEntry> relToBOPhysicalHalfExpand(final Context context, final Map<String, String> originAndRelMap, final ExpandDirection dir, final String relationshipType,
                      final Map<String, RelationshipWithSelect> relMap, Collection<String> relSelectables) throws MatrixException {
        StringBuilder idSelect = new StringBuilder();
        if (dir.equals(WSIExpandServices.ExpandDirection.FROM)) {
            idSelect.append("to[");
        } else {
            idSelect.append("from[");
        }
        idSelect.append(relationshipType);
        idSelect.append("].physicalid");

        StringList selectList = new StringList();
        selectList.addAll(relSelectables);
        selectList.add(idSelect.toString());

        List<RelationshipWithSelect> relList = Relationship.getSelectRelationshipData(context, originAndRelMap.keySet().toArray(new String[originAndRelMap.size()]), selectList, false);
        List<PhysicalExpandResultEntry> resultList = new ArrayList<>();

        for (RelationshipWithSelect rel : relList) {
            String relPhysicalId = rel.getSelectData(SELECTABLE_PHYSICALID);
            relMap.put(relPhysicalId, rel);
            String boPhysicalId = rel.getSelectData(idSelect.toString());
            // A relationship with no far-end pid produces no entry, so it never reaches entries or
            // the next roots.
            if (boPhysicalId != null && !boPhysicalId.isEmpty()) {
                resultList.add(new PhysicalExpandResultEntry(originAndRelMap.get(relPhysicalId), relPhysicalId, boPhysicalId));
            }
        }

        return resultList;
    }

    /**
     * Returns the subset of pids whose objects also satisfy where, by combining both conditions in
     * a single where clause. Example: pids {A,B} and where W give "physicalid matchlist 'A,B' ','
     * AND (W)", with ',' as the matchlist separator. Results are read in pages of PAGE_SIZE.
     */
    private static Set<String> filterBusinessObjects(Context context, Set<String> pids, String where) throws MatrixException {
        Query q = new Query();
        StringBuilder whereExpr = new StringBuilder();
        whereExpr.append("physicalid matchlist '");
        whereExpr.append(pids.stream().collect(Collectors.joining(",")));
        whereExpr.append("' ',' AND (");
        whereExpr.append(where);
        whereExpr.append(")");
        q.setWhereExpression(whereExpr.toString());
        StringList resultList = new StringList(1);
        resultList.add(SELECTABLE_PHYSICALID);
        QueryIterator iter = q.getIterator(context, resultList, PAGE_SIZE);
        Set<String> returnSet = new HashSet<>();
        try {
            while (iter.hasNext()) {
                BusinessObjectWithSelect bos = iter.next();
                returnSet.add(bos.getSelectData(SELECTABLE_PHYSICALID));
            }
        } finally {
            // Closes the query iterator even when reading throws.
            iter.close();
        }
        return returnSet;
    }

    /**
     * Same approach as filterBusinessObjects, applied to relationships through a
     * RelationshipQuery.
     */
    private static Set<String> filterRelationships(Context context, Set<String> pids, String where) throws MatrixException {
        RelationshipQuery q = new RelationshipQuery();
        StringBuilder whereExpr = new StringBuilder();
        whereExpr.append("physicalid matchlist '");
        whereExpr.append(pids.stream().collect(Collectors.joining(",")));
        whereExpr.append("' ',' AND (");
        whereExpr.append(where);
        whereExpr.append(")");
        q.setWhereExpression(whereExpr.toString());
        StringList resultList = new StringList(1);
        resultList.add(SELECTABLE_PHYSICALID);
        RelationshipQueryIterator iter = q.getIterator(context, resultList, PAGE_SIZE);
        Set<String> returnSet = new HashSet<>();
        try {
            while (iter.hasNext()) {
                returnSet.add(iter.next().getSelectData(SELECTABLE_PHYSICALID));
            }
        } finally {
            iter.close();
        }
        return returnSet;
    }

    /**
     * Depth-first walk of the tree built by internalExpand. A stack holds one iterator over
     * children for each open level: the bottom one belongs to the current root, and each returned
     * node that has children pushes its own. A node's depth is the stack size when it is returned.
     */
    private static class WSIExpandIterator implements WSIExpandNodeIterator {
        private Iterator<String> _rootPidIter;
        private Deque<Iterator<PhysicalExpandResultEntry>> _rootExpandIterStack;
        private LinkedMultiValuedMap<String, PhysicalExpandResultEntry> _physicalExpandEntries;
        private Map<String, WSIObjectReference> _pidRefMap;
        private ExpandDirection _dir;
        private Map<String, BusinessObjectWithSelect> _pidBoMap;
        private Map<String, RelationshipWithSelect> _pidRelMap;

        WSIExpandIterator(Collection<String> recordedRootPids, LinkedMultiValuedMap<String, PhysicalExpandResultEntry> physicalExpandResultEntries,
                 Map<String, WSIObjectReference> pidRefMap, Map<String, BusinessObjectWithSelect> pidBoMap,
                 Map<String, RelationshipWithSelect> pidRelMap, ExpandDirection dir) {
            _rootPidIter = recordedRootPids.iterator();
            _rootExpandIterStack = new ArrayDeque<>();
            _physicalExpandEntries = physicalExpandResultEntries;
            _pidRefMap = pidRefMap;
            _dir = dir;
            _pidBoMap = pidBoMap;
            _pidRelMap = pidRelMap;
        }

        @Override
        public boolean hasNext() {
            // Checks every stacked iterator, not just the top one, because exhausted iterators are
            // popped only at the start of next.
            return _rootPidIter.hasNext() || _rootExpandIterStack.stream().anyMatch(Iterator::hasNext);
        }

        @Override
        public WSIExpandNode next() {
            // we always pop all the iterator that has no value left
            while (!_rootExpandIterStack.isEmpty() && !_rootExpandIterStack.peek().hasNext()) {
                // Drops exhausted child iterators to climb back to the nearest ancestor that still
                // has children.
                _rootExpandIterStack.pop();
            }

            if (_rootExpandIterStack.isEmpty()) {
                // no more node to return, getting back to the origins
                String rootPid = _rootPidIter.next();
                // Children of this root, which internalExpand recorded under its pid.
                Collection<PhysicalExpandResultEntry> rootExpand = _physicalExpandEntries.get(rootPid);
                _rootExpandIterStack.push(rootExpand.iterator());
                // Roots come out at depth 0 with a null relationship.
                return new WSIExpandNode(null, new WSIBusinessObject(_pidBoMap.get(rootPid), _pidRefMap.get(rootPid)), 0);
            } else {
                // returning what comes next in the lastest expand stack
                PhysicalExpandResultEntry entry = _rootExpandIterStack.peek().next();
                String relPid = entry._relPid;
                WSIObjectReference relRef = _pidRefMap.get(relPid);

                String targetPid = entry._targetPid;
                WSIObjectReference targetRef = _pidRefMap.get(targetPid);

                String destPid;
                String originPid;
                // Entries run in expand order, from origin to target. For TO, the far object sits
                // at the relationship's from end, so origin and destination are swapped to give
                // the relationship its real ends.
                if (_dir.equals(WSIExpandServices.ExpandDirection.FROM)) {
                    originPid = entry._originPid;
                    destPid = targetPid;
                } else {
                    originPid = targetPid;
                    destPid = entry._originPid;
                }

                // Example: root R with child A and grandchild B. R returns at depth 0 and its
                // iterator is pushed; A returns at depth 1 and then pushes its own iterator; B
                // returns at depth 2.
                WSIExpandNode returnNode = new WSIExpandNode(
                        new WSIRelationship(_pidRelMap.get(relPid), relRef, _pidRefMap.get(originPid).getContentId(), _pidRefMap.get(destPid).getContentId()),
                        new WSIBusinessObject(_pidBoMap.get(targetPid), targetRef),
                        _rootExpandIterStack.size());
                // Pushing here makes the next call descend into this target's children before its
                // siblings.
                Collection<PhysicalExpandResultEntry> nextChildren = _physicalExpandEntries.get(targetPid);
                if (nextChildren != null && !nextChildren.isEmpty()) {
                    _rootExpandIterStack.push(nextChildren.iterator());
                }
                return returnNode;
            }
        }

        /**
         * The iterator holds no resources, so close does nothing.
         */
        @Override
        public void close() throws Exception {
        }
    }
}
