/*
 * Streams the nodes of a multi-level expand of business objects depth first, loading data one
 * level at a time in batches. The public entry points build a WSIExpandIterator over root physical
 * ids. Each next() call returns one node. When next() reaches an object whose level has not been
 * expanded yet, it expands up to 60 roots or siblings at once through physicalExpand,
 * processTargets and the static query helpers. Each depth has its own SingleLevelData, and a stack
 * of entry iterators tracks the current path. Version keys are applied to relationships and
 * targets, and the user where clauses filter both through database queries.
 */
package com.lanvebex.i3dx.wsi;

import com.lanvebex.i3dx.wsi.WSIExpandServices.ExpandDirection;
import com.calnera.vplm.versioning.service.VersionControlServices;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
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
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implements iterators for the WSI expand and recursive expand routes.
 * <ol>
 * <li>For performance, operate expanded objects in chunks, operating the same
 * query on a list of ids. This avoids operating the query item per item.</li>
 * <li>Business objects and relationships are filtered with the provided where
 * clauses.</li>
 * </ol>
 */
public class WSIExpandServicesStream
{
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(WSIExpandServicesStream.class);
    /**
     * Added once per nesting level by the dump methods whose output goes to trace logs.
     */
    private static final String DUMP_INDENT = "  ";

    /**
     * Page size handed to the business object and relationship query iterators, so results are
     * fetched 60 at a time rather than all at once.
     */
    private static final short PAGE_SIZE = 60;

    /**
     * Read back on every object and relationship so each row can key the maps built in this class.
     */
    private static final String SELECTABLE_PHYSICALID = "physicalid";

    /**
     * Only static helpers and a nested iterator; no instance is ever made.
     */
    private WSIExpandServicesStream()
    {
    }

    /**
     * Maps each relationship physical id found under the given objects to the physical id of the
     * object it was found on. One bulk call reads the object's physicalid plus the relationship
     * ids selected by from[pattern] for a FROM expand, or to[pattern] otherwise. A relationship id
     * seen on two objects keeps the last object read, since HashMap.put replaces the value.
     */
    private static Map<String, String> boToRelPhysicalHalfExpand(Context ctx, Set<String> boPhysicalIds, ExpandDirection direction, String relTypePattern) throws MatrixException
    {
        // Partial bo -> rel expand
        StringBuilder sbRelExpandSelect = new StringBuilder();
        sbRelExpandSelect.append(direction.equals(ExpandDirection.FROM) ? "from[" : "to[");
        sbRelExpandSelect.append(relTypePattern);
        sbRelExpandSelect.append("].").append(SELECTABLE_PHYSICALID);
        String sRelExpandSelect = sbRelExpandSelect.toString();

        StringList slSelect = new StringList(2);
        slSelect.add(sRelExpandSelect);
        slSelect.add(SELECTABLE_PHYSICALID);

        List<BusinessObjectWithSelect> bowsList = BusinessObject.getSelectBusinessObjectData(ctx, boPhysicalIds.toArray(new String[boPhysicalIds.size()]), slSelect, false);

        final HashMap<String, String> relToBoMap = new HashMap<>();
        for (BusinessObjectWithSelect material : bowsList)
        {
            String boPhysicalId = material.getSelectData(SELECTABLE_PHYSICALID);
            StringList relPhysicalIds = material.getSelectDataList(sbRelExpandSelect.toString());
            // An object with no matching relationship gives null here and adds nothing to the map.
            if (relPhysicalIds != null)
            {
                relPhysicalIds.toList().forEach(relPhysicalId -> {
                    String ret = relToBoMap.put(relPhysicalId, boPhysicalId);
                    // TODO : check if ret not null
                });
            }
        }
        return relToBoMap;
    }

    /**
     * Runs one paged query over all given physical ids, ANDed with the optional user where clause,
     * and returns the ids that passed. Each passing object, with physicalid plus the requested
     * selects, is also stored in the caller's map. Ids that fail the clause or do not exist are
     * absent from both results.
     */
    private static Set<String> filterAndLoadBusinessObjects(Context ctx, Set<String> physicalIds, String boWhere, Collection<String> boSelect, Map<String, BusinessObjectWithSelect> map)
            throws MatrixException
    {
        // Physical ID to BO expand, with user where condition
        Query boQuery = new Query();
        StringBuilder sbWhereClause = new StringBuilder();
        // The where clause has the form physicalid matchlist 'id1,id2,id3' ',' so every id goes
        // into one expression; the last quoted comma is the separator.
        sbWhereClause.append(SELECTABLE_PHYSICALID).append(" matchlist '").append(physicalIds.stream().collect(Collectors.joining(","))).append("' ','");
        if (boWhere != null)
        {
            // The parentheses keep an OR inside the user clause from escaping the AND.
            sbWhereClause.append(" AND (").append(boWhere).append(")");
        }
        boQuery.setWhereExpression(sbWhereClause.toString());

        // physicalid comes first so each row can be keyed even when the caller selects nothing
        // else.
        StringList boSelectStrList = new StringList(1 + boSelect.size());
        boSelectStrList.add(SELECTABLE_PHYSICALID);
        boSelectStrList.addAll(boSelect);

        QueryIterator qi = boQuery.getIterator(ctx, boSelectStrList, PAGE_SIZE);

        Set<String> pidsPassingFilter = new HashSet<>();
        try
        {
            while (qi.hasNext())
            {
                BusinessObjectWithSelect bows = qi.next();
                String boPhysicalId = bows.getSelectData(SELECTABLE_PHYSICALID);
                pidsPassingFilter.add(boPhysicalId);
                map.put(boPhysicalId, bows);
            }
        }
        finally
        {
            // Closing in finally releases the query iterator even when reading a page throws.
            qi.close();
        }
        return pidsPassingFilter;
    }

    /**
     * Loads the given relationships in one paged query filtered by the optional relWhere and
     * stores each one in relPidsToRels. Returns a map from relationship physical id to the
     * physical id of the object at its other end. The end select uses the opposite keyword to
     * boToRelPhysicalHalfExpand (to[...] for a FROM expand) and the pattern passed in, which
     * physicalExpand fills with the type pattern.
     */
    private static Map<String, String> loadAndExpandRelationships(Context ctx, Set<String> pidsPassingFilter, String relWhere, ExpandDirection direction, String relTypePattern,
            Collection<String> relSelect, Map<String, RelationshipWithSelect> relPidsToRels) throws MatrixException
    {
        // TODO : loadAndExpandRelationship + strip non-rel
        StringBuilder sbRelExpandSelect = new StringBuilder();
        sbRelExpandSelect.append(direction.equals(ExpandDirection.FROM) ? "to[" : "from[");
        sbRelExpandSelect.append(relTypePattern);
        sbRelExpandSelect.append("].").append(SELECTABLE_PHYSICALID);
        final String sRelExpandSelect = sbRelExpandSelect.toString();

        RelationshipQuery relQuery = new RelationshipQuery();
        sbRelExpandSelect = new StringBuilder();
        // Same matchlist form as in filterAndLoadBusinessObjects, here over relationship physical
        // ids; the builder is reused for the where clause.
        sbRelExpandSelect.append(SELECTABLE_PHYSICALID).append(" matchlist '").append(pidsPassingFilter.stream().collect(Collectors.joining(","))).append("' ','");
        if (relWhere != null)
        {
            sbRelExpandSelect.append(" AND (").append(relWhere).append(")");
        }
        relQuery.setWhereExpression(sbRelExpandSelect.toString());

        StringList relSelectStrList = new StringList(1 + relSelect.size() + 1);
        relSelectStrList.add(SELECTABLE_PHYSICALID);
        relSelectStrList.addAll(relSelect);
        // The end select goes last, after the user selects, and is read back below by its exact
        // string.
        relSelectStrList.add(sRelExpandSelect);

        RelationshipQueryIterator relQueryIt = relQuery.getIterator(ctx, relSelectStrList, PAGE_SIZE, null, false);
        Map<String, String> topPidsList = new HashMap<>();
        try
        {
            while (relQueryIt.hasNext())
            {
                RelationshipWithSelect rows = relQueryIt.next();
                String boPhysicalId = rows.getSelectData(sRelExpandSelect);
                // A relationship whose end select comes back null or empty is left out of both
                // maps, so no expand entry is made for it.
                if ((boPhysicalId != null) && (!boPhysicalId.isEmpty()))
                {
                    String relPid = rows.getSelectData(SELECTABLE_PHYSICALID);
                    relPidsToRels.put(relPid, rows);
                    topPidsList.put(relPid, boPhysicalId);
                }
                // else the relationship could not be expanded ? (TODO : handle)
            }
        }
        finally
        {
            relQueryIt.close();
        }
        return topPidsList;
    }

    /**
     * Expand the provided physical ids recursively.
     * 
     * @param pids
     *            physical identifiers to expand.
     * @param boWhere
     *            recursion predicate on the next level business objects.
     * @param relWhere
     *            recursion predicate on relationships.
     * @param boSelect
     *            select on the next level business objects.
     * @param relSelect
     *            select on relationships.
     * @param level
     *            number of recursive levels of expand (1 for direct children).
     */
    public static WSIExpandNodeIterator expandPids(Context ctx, List<String> pids, ExpandDirection direction, ResolutionKey key, String relPattern, String typePattern,
            String boWhere, String relWhere, Collection<String> boSelect, Collection<String> relSelect, int level)
    {
        // Nothing is queried here; roots are bootstrapped on the first next() call of the returned
        // iterator.
        return new WSIExpandIterator(ctx, pids, direction, key, relPattern, typePattern, boWhere, relWhere, boSelect, relSelect, level);
    }

    /**
     * Same expand, but starting from content ids. They are turned into physical ids under the
     * resolution key before the iterator is built, so this lookup runs at call time and can throw
     * MatrixException.
     */
    public static WSIExpandNodeIterator expandCids(Context ctx, List<String> cids, ExpandDirection direction, ResolutionKey key, String relPattern, String typePattern, String boWhere,
            String relWhere, Collection<String> boSelect, Collection<String> relSelect, int level) throws MatrixException
    {
        // Only the physical id of each resolved pair is kept, and the root list takes the
        // iteration order of the returned map's values.
        List<String> pids = WSIServices.loadPidRidFromCid(ctx, cids, key).values().stream().map(pidAndRid -> pidAndRid.getPhysicalId()).collect(Collectors.toList());
        return new WSIExpandIterator(ctx, pids, direction, key, relPattern, typePattern, boWhere, relWhere, boSelect, relSelect, level);
    }

    /**
     * Depth-first iterator over the expand tree. _expandStack holds, for each level on the current
     * path, an iterator over that level's remaining expand entries, and _levelData holds the
     * loaded data per depth. Example with level 2, where root R has children A and B and A has
     * child C: calls return R at depth 0, then A after expanding A and B together, then C at depth
     * 2, not expanded further, then B with no new query.
     */
    private static class WSIExpandIterator implements WSIExpandNodeIterator
    {
        /**
         * Initial capacity of the level list; the list still grows past this for deeper expands.
         */
        private static final short DEFAULT_LEVEL_DATA_SIZE = 10;
        /**
         * Largest number of roots or siblings expanded in one batch.
         */
        private static final Short DEFAULT_BULK_SIZE = 60;

        private final List<String> _rootPids;
        /**
         * Starts at -1 and is incremented before each root is read, so after the first next() it
         * points at the root being visited.
         */
        private int _rootPidIndex;
        private final Deque<Iterator<PhysicalExpandEntry>> _expandStack;
        private final ExpandDirection _direction;
        private final Context _ctx;
        private final ResolutionKey _key;
        private final String _relPattern;
        private final String _typePattern;
        private final String _boWhere;
        private final String _relWhere;
        private final Collection<String> _boSelect;
        private final Collection<String> _relSelect;
        /**
         * Deepest level returned; Integer.MAX_VALUE means no limit.
         */
        private final int _level;
        private final SingleLevelDataStore _levelData;

        /**
         * One edge of the expand: the object it leaves, the relationship, and the object it
         * reaches. Only the target can change, because processTargets replaces it with the version
         * chosen by the resolution key.
         */
        private static class PhysicalExpandEntry
        {
            private String _originPid;
            private String _relPid;
            private String _targetPid;

            public PhysicalExpandEntry(String unfirmPid, String relPid, String targetPid)
            {
                super();
                this._originPid = unfirmPid;
                this._relPid = relPid;
                this._targetPid = targetPid;
            }

            public String getOriginPid()
            {
                return _originPid;
            }

            public String getRelPid()
            {
                return _relPid;
            }

            public String getTargetPid()
            {
                return _targetPid;
            }

            public void setTargetPid(String targetPid)
            {
                this._targetPid = targetPid;
            }

            /**
             * Printed in the trace logs of the stack contents.
             */
            @Override
            public String toString()
            {
                StringBuilder sb = new StringBuilder();
                sb.append("{origin:");
                sb.append(_originPid);
                sb.append(", ");
                sb.append("rel:").append(_relPid);
                sb.append(", ");
                sb.append("target:").append(_targetPid);
                sb.append("}");
                return sb.toString();
            }
        }

        /**
         * Data for one depth d: objects at depth d with their references, and the relationships
         * leading to them from depth d-1 with their references. Its origin map holds the expand
         * entries leaving depth-d objects, keyed by origin physical id. expandOneLevel fills the
         * origin map of level d and the other maps of level d+1.
         */
        private static class SingleLevelData
        {
            private final LinkedMultiValuedMap<String, PhysicalExpandEntry> _originPidToPhysicalExpandEntryMap;
            private final Map<String, BusinessObjectWithSelect> _pidBoMap;
            private final Map<String, RelationshipWithSelect> _pidRelMap;
            /**
             * Holds references for both objects and relationships, each keyed by its own physical
             * id.
             */
            private final Map<String, WSIObjectReference> _pidRefMap;

            public SingleLevelData()
            {
                super();
                _originPidToPhysicalExpandEntryMap = new LinkedMultiValuedMap<>();
                _pidBoMap = new HashMap<>();
                _pidRelMap = new HashMap<>();
                _pidRefMap = new HashMap<>();
            }

            /**
             * Used when a batch at this depth is replaced by a new one.
             */
            public void clearAll()
            {
                _pidRefMap.clear();
                _pidBoMap.clear();
                _pidRelMap.clear();
                clearPERMap();
            }

            /**
             * Clears only the entries leaving this level. The objects and relationships of this
             * level stay, because their siblings may still be on the stack and must be returned
             * later.
             */
            public void clearPERMap()
            {
                _originPidToPhysicalExpandEntryMap.clear();
            }

            // call for debugging purpose (debugger)
            public void dump(StringBuilder out, String indent)
            {
                String sublvlIndent = indent + DUMP_INDENT;
                out.append("{\n");
                out.append(sublvlIndent).append("peMap: ").append(_originPidToPhysicalExpandEntryMap.toString()).append(",\n");
                out.append(sublvlIndent).append("boMap: ").append(_pidBoMap.keySet().toString()).append(",\n");
                out.append(sublvlIndent).append("relMap: ").append(_pidRelMap.keySet().toString()).append(",\n");
                out.append(sublvlIndent).append("refMap: ").append(_pidRefMap.keySet().toString()).append("\n");
                out.append(indent).append("}");
            }
        }

        /**
         * A Short, so it is unboxed in the index arithmetic of next().
         */
        private final Short _bulkSize = DEFAULT_BULK_SIZE;

        /**
         * List of SingleLevelData indexed by depth, created on demand.
         */
        private static class SingleLevelDataStore
        {
            private List<SingleLevelData> _levelDataList;

            SingleLevelDataStore(int size)
            {
                super();
                _levelDataList = new ArrayList<>(size);
            }

            /**
             * Grows the list until the index exists, so asking for level 3 on an empty store
             * creates levels 0 to 3 and returns the last. next() relies on this when it reads
             * level depth+1 before anything has been stored there.
             */
            SingleLevelData get(int level)
            {
                while (_levelDataList.size() < level + 1)
                {
                    _levelDataList.add(new SingleLevelData());
                }
                return _levelDataList.get(level);
            }

            /**
             * Clears every level from the given one down to the deepest one created, keeping the
             * level objects so get() still returns them.
             */
            void clearAllFromLevel(int level)
            {
                for (int i = level; i < _levelDataList.size(); i++)
                {
                    _levelDataList.get(i).clearAll();
                }
            }

            // call for debugging purpose (debugger)
            public void dump(StringBuilder out, String indent)
            {
                String levelIndent = indent + DUMP_INDENT;
                out.append("{\n");
                for (int i = 0; i < _levelDataList.size(); i++)
                {
                    out.append(levelIndent).append("level: ").append(i).append(", data: ");
                    _levelDataList.get(i).dump(out, levelIndent);
                    // A comma goes between levels, with none after the last.
                    if (i < (_levelDataList.size() - 1))
                    {
                        out.append(",");
                    }
                    out.append("\n");
                }
                out.append("}");
            }
        }

        WSIExpandIterator(Context ctx, List<String> rootPids, ExpandDirection direction, ResolutionKey key, String relPattern, String typePattern, String boWhere, String relWhere,
                Collection<String> boSelect, Collection<String> relSelect, int level)
        {
            LOGGER.entry(ctx, rootPids, direction, key, relPattern, typePattern, boWhere, relWhere, boSelect, relSelect, level);

            _ctx = ctx;
            _rootPids = rootPids;
            _rootPidIndex = -1;
            _direction = direction;
            _key = key;
            _relPattern = relPattern;
            _typePattern = typePattern;
            _boWhere = boWhere;
            _relWhere = relWhere;
            _boSelect = boSelect;
            _relSelect = relSelect;
            // A level of 0 or less is treated like Integer.MAX_VALUE, meaning no depth limit. The
            // store's initial capacity is level+1 capped at 10; for example, level 3 gives 4 and
            // level 20 gives 10.
            if ((level > 0) && (level != Integer.MAX_VALUE))
            {
                _level = level;
                _levelData = new SingleLevelDataStore(Math.min(DEFAULT_LEVEL_DATA_SIZE, _level + 1));
            }
            else
            {
                _level = Integer.MAX_VALUE;
                _levelData = new SingleLevelDataStore(DEFAULT_LEVEL_DATA_SIZE);
            }
            // An empty stack makes the first next() start with the first root.
            _expandStack = new ArrayDeque<>();
        }

        @Override
        public boolean hasNext()
        {
            // True while a root is left after the current index or any level on the stack still
            // has entries. With no roots, the index -1 is not below size-1, so it returns false at
            // once.
            return (_rootPidIndex < _rootPids.size() - 1) || _expandStack.stream().anyMatch(pe -> pe.hasNext());
        }

        @Override
        public WSIExpandNode next() throws MatrixException
        {
            // stack contains remaining expand entries for each level of the
            // visited tree, so the stack size is the current depth+1 (outer
            // object not inc.)
            LOGGER.entry();
            LOGGER.trace("beginning of next(), stack size = {}, root index = {}", _expandStack.size(), _rootPidIndex);
            // Pops exhausted levels so the head is the deepest level with an entry left; after a
            // leaf's last sibling this walks back up to an ancestor with remaining entries.
            while (!_expandStack.isEmpty() && !_expandStack.peek().hasNext())
            {
                _expandStack.pop();
            }
            LOGGER.trace("after stack preparation, current size: " + _expandStack.size());
            // unstack until HEAD has available expand entries

            if (_expandStack.isEmpty())
            {
                // root iteration
                _rootPidIndex++;
                // Callers must have checked hasNext(), or this index runs past the list.
                String topOriginPhysicalId = _rootPids.get(_rootPidIndex);

                SingleLevelData topLevelData = _levelData.get(0);
                // A root missing from level 0 lies outside the last loaded batch, so the next
                // batch is bootstrapped starting at this root. With 130 roots this loads roots 0
                // to 59, then 60 to 119, then 120 to 129.
                if (!topLevelData._pidBoMap.containsKey(topOriginPhysicalId))
                {
                    // Every level is cleared because the previous batch's whole tree has been
                    // returned.
                    _levelData.clearAllFromLevel(0);
                    List<String> rootsToExpand = _rootPids.subList(_rootPidIndex, Math.min(_rootPidIndex + _bulkSize, _rootPids.size()));
                    // Expand only root elements
                    SingleLevelData secondLevelData = _levelData.get(1);
                    LOGGER.trace("processing roots {}", rootsToExpand);

                    Collection<WSIObjectReference> rootsToBoot;
                    // Resolves the roots under the key and loads them into level 0; this throws if
                    // any root does not match the key.
                    rootsToBoot = rootBootstrap(rootsToExpand, topLevelData);

                    boolean preventFurtherExpand = _level <= 1;
                    expandOneLevel(rootsToBoot, preventFurtherExpand, topLevelData, secondLevelData);
                    if (LOGGER.isTraceEnabled())
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("root processing done, level data: ");
                        _levelData.dump(sb, "");
                        LOGGER.trace(sb.toString());
                    }
                }

                List<PhysicalExpandEntry> children = topLevelData._originPidToPhysicalExpandEntryMap.get(topOriginPhysicalId);
                LOGGER.trace("pushing results into stack: {}", children);
                // The root's entries become the first stack level, so the next call returns its
                // first child.
                _expandStack.push(children.iterator());
                // A root node has no relationship and depth 0.
                WSIExpandNode retValue = new WSIExpandNode(null,
                        new WSIBusinessObject(topLevelData._pidBoMap.get(topOriginPhysicalId), topLevelData._pidRefMap.get(topOriginPhysicalId)), 0);
                LOGGER.exit(retValue);
                return retValue;
            }
            else
            {
                // The depth of this entry's target equals the stack size, so the root's children
                // are at depth 1.
                PhysicalExpandEntry pe = _expandStack.peek().next();

                String relPhysicalId = pe.getRelPid();
                String toPhysicalId = pe.getTargetPid();

                int depth = _expandStack.size();
                // The entry sits in the origin map of level depth-1, its relationship and target
                // were stored at level depth, and any expand below fills level depth+1.
                SingleLevelData unfolderLevelData = _levelData.get(depth - 1);
                SingleLevelData currentLevelData = _levelData.get(depth);
                SingleLevelData childLevelData = _levelData.get(depth + 1);

                // pre-expand next level if needed
                if (depth < _level && (!currentLevelData._originPidToPhysicalExpandEntryMap.containsKey(toPhysicalId)))
                {
                    // Reached only when depth is under the limit and the target has no key yet in
                    // its level's origin map. Objects already expanded with an earlier sibling
                    // batch skip this, and at the limit the node is returned as a leaf.
                    Set<String> batchPhysicalIds = new HashSet<>(_bulkSize);
                    List<WSIObjectReference> refsToExpand = new ArrayList<>(_bulkSize);

                    // Walks the parent level's entries to find the current one by relationship id,
                    // then takes it and the following entries as one batch of at most _bulkSize
                    // distinct targets.
                    Iterator<PhysicalExpandEntry> siblingPeIt = unfolderLevelData._originPidToPhysicalExpandEntryMap.valueIterator();
                    PhysicalExpandEntry firstToExpand = null;
                    while (siblingPeIt.hasNext())
                    {
                        firstToExpand = siblingPeIt.next();
                        if (firstToExpand.getRelPid().equals(relPhysicalId))
                        {
                            break;
                        }
                    }

                    if (firstToExpand != null)
                    {
                        batchPhysicalIds.add(firstToExpand._targetPid);
                        refsToExpand.add(currentLevelData._pidRefMap.get(firstToExpand._targetPid));
                    }

                    while (siblingPeIt.hasNext() && batchPhysicalIds.size() < _bulkSize)
                    {
                        PhysicalExpandEntry sibling = siblingPeIt.next();
                        final String siblingTargetPid = sibling._targetPid;
                        // HashSet.add returns false for a target already in the batch, so an
                        // object reached by two relationships is expanded once.
                        if (batchPhysicalIds.add(siblingTargetPid)) // add
                        // sibling
                        // only if
                        // not
                        // present
                        {
                            refsToExpand.add(currentLevelData._pidRefMap.get(siblingTargetPid));
                        }
                    }

                    // clear previous or unused entry data
                    currentLevelData.clearPERMap();
                    // This level's entry map was just emptied, and the deeper levels belonged to
                    // the previous batch. This level's objects stay, because their siblings are
                    // still on the stack.
                    _levelData.clearAllFromLevel(depth + 1);
                    LOGGER.trace("expanding one level: {}", refsToExpand);

                    boolean preventFurtherExpand = _level <= depth;
                    expandOneLevel(refsToExpand, preventFurtherExpand, currentLevelData, childLevelData);
                    if (LOGGER.isTraceEnabled())
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("expand one level done, level data: ");
                        _levelData.dump(sb, "");
                        LOGGER.trace(sb.toString());
                    }
                }

                // Make frontend bean objects from the parent level data and
                // the current level data
                WSIObjectReference relRef = currentLevelData._pidRefMap.get(relPhysicalId);
                // The entry's origin id is how the parent's reference is found in the level above.
                String firmParentId = pe.getOriginPid();
                WSIObjectReference toRef = currentLevelData._pidRefMap.get(toPhysicalId);
                WSIObjectReference parentRef = unfolderLevelData._pidRefMap.get(firmParentId);
                String sourceCid;
                String targetCid;
                // For FROM, the parent's content id is the source and the reached object's content
                // id is the target; for TO, the two swap.
                if (_direction.equals(ExpandDirection.FROM))
                {
                    sourceCid = parentRef.getContentId();
                    targetCid = toRef.getContentId();
                }
                else
                {
                    sourceCid = toRef.getContentId();
                    targetCid = parentRef.getContentId();
                }

                RelationshipWithSelect rel = currentLevelData._pidRelMap.get(relPhysicalId);
                BusinessObjectWithSelect bo = currentLevelData._pidBoMap.get(toPhysicalId);

                // The node depth is the stack size before any push, which equals depth.
                WSIExpandNode retValue = new WSIExpandNode(new WSIRelationship(rel, relRef, sourceCid, targetCid), new WSIBusinessObject(bo, toRef), _expandStack.size());

                List<PhysicalExpandEntry> children = currentLevelData._originPidToPhysicalExpandEntryMap.get(toPhysicalId);
                LOGGER.trace("pushing results into stack: {}", children);
                // Leaves, objects at the depth limit, and objects with no kept children push
                // nothing.
                if (children != null && !children.isEmpty())
                {
                    _expandStack.push(children.iterator());
                }
                LOGGER.exit(retValue);
                return retValue;
            }
        }

        /**
         * Holds no open resource; each query iterator is closed inside the helper that opens it.
         */
        @Override
        public void close() throws Exception
        {
        }

        /**
         * Applies the resolution key to the given root physical ids and throws MatrixException if
         * any root is missing from the result. It then stores the references and the loaded roots,
         * with physicalid and the user selects, in the given level. Returns the references for
         * expandOneLevel.
         */
        private Collection<WSIObjectReference> rootBootstrap(Collection<String> physicalIds, SingleLevelData data) throws MatrixException
        {
            LOGGER.debug("rootBootstrap called on {}", physicalIds);
            final Map<String, WSIObjectReference> physicalIdRefMap = WSIServices.applyKeyAndFilterOnPhysicalId(_ctx, physicalIds, _key);
            for (String physicalId : physicalIds)
            {
                if (!physicalIdRefMap.containsKey(physicalId))
                {
                    String msg = "Root pid " + physicalId + " did not match provided key " + _key.toString();
                    LOGGER.error(msg);
                    throw new MatrixException(msg);
                }
            }
            // The resulting references are returned for the expand code.
            // Original list order is not mandatory in the maps
            data._pidRefMap.putAll(physicalIdRefMap);

            final Collection<WSIObjectReference> refs = physicalIdRefMap.values();
            // The matching physical ids are loaded with the physical id and
            // the business object select list
            final String[] boPhysicalIds = physicalIds.stream().filter(physicalIdRefMap::containsKey).toArray(String[]::new);
            StringList boSelectStrList = new StringList(1 + _boSelect.size());
            boSelectStrList.add(WSIExpandServicesStream.SELECTABLE_PHYSICALID);
            boSelectStrList.addAll(_boSelect);
            final List<BusinessObjectWithSelect> boRoots = BusinessObject.getSelectBusinessObjectData(_ctx, boPhysicalIds, boSelectStrList, false).getTypedList();

            // Objects are keyed by the physicalid read back, which next() uses to tell whether a
            // root's batch is loaded.
            boRoots.forEach(bows -> data._pidBoMap.put(bows.getSelectData(WSIExpandServicesStream.SELECTABLE_PHYSICALID), bows));

            return refs;
        }

        /**
         * Expands a batch of references by one level. physicalExpand finds the relationships under
         * the key and stores them in childLevelData. processTargets resolves, filters and loads
         * the reached objects into childLevelData and records kept entries in unfoldedLevelData's
         * origin map. Each expanded physical id is then passed to the single-argument put of that
         * map, which next() tests with containsKey.
         */
        private void expandOneLevel(Collection<WSIObjectReference> unfirmRefs, boolean preventFurtherExpand, SingleLevelData unfoldedLevelData, SingleLevelData childLevelData)
                throws MatrixException
        {
            LOGGER.debug("expandOneLevel called on {}", unfirmRefs);

            // References are expanded by content id, so relationships on every physical id of each
            // content id are searched.
            Collection<PhysicalExpandEntry> peEntries = physicalExpand(unfirmRefs.stream().map(WSIObjectReference::getContentId).collect(Collectors.toSet()), childLevelData);
            processTargets(peEntries, preventFurtherExpand, unfoldedLevelData, childLevelData);

            // Recording performed work
            unfirmRefs.stream().map(WSIObjectReference::getPhysicalId).forEach(unfoldedLevelData._originPidToPhysicalExpandEntryMap::put);
        }

        /**
         * Turns content ids into all their physical ids and half-expands those to relationship
         * ids. It then applies the key to the relationships' content ids and loads the chosen
         * relationships with relWhere and relSelect. Each surviving relationship yields an entry
         * from the object it was found on to its end object, and its reference goes into
         * currentLevelData, the child level passed by expandOneLevel.
         */
        private Collection<PhysicalExpandEntry> physicalExpand(Collection<String> cids, SingleLevelData currentLevelData) throws MatrixException
        {
            // flatMap merges the physical id lists of all content ids into one set.
            Set<String> phyIds = VersionControlServices.getPhysicalIdsFromContentids(_ctx, cids).values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

            Map<String, String> relPhysicalIdToBoPhysicalId = boToRelPhysicalHalfExpand(_ctx, phyIds, _direction, _relPattern);

            Map<String, VersionControlServices.ContentIdAndRepoId> physIds = VersionControlServices.getContentIdsAndRepoIdsFromPhysicalids(_ctx, relPhysicalIdToBoPhysicalId.keySet());
            // The key picks one reference per relationship content id; relsToExpand holds the
            // physical ids of those picks.
            Map<String, WSIObjectReference> cidMap = WSIServices.applyKeyOnContentIdAndRepoId(_ctx, physIds.values(), _key);
            Set<String> relsToExpand = cidMap.values().stream().map(WSIObjectReference::getPhysicalId).collect(Collectors.toSet());

            Map<String, String> relToBoPhysical_expandDd = loadAndExpandRelationships(_ctx, relsToExpand, _relWhere, _direction, _typePattern, _relSelect, currentLevelData._pidRelMap);

            ArrayList<PhysicalExpandEntry> physicalExpandEntries = new ArrayList<>(relToBoPhysical_expandDd.size());
            Set<Map.Entry<String, String>> relToExpandedEntries = relToBoPhysical_expandDd.entrySet();
            relToExpandedEntries.forEach(e -> {
                String relPhysical = e.getKey();
                String boPhysical = e.getValue();
                // The origin is the object the relationship was found on in the half-expand.
                String realUnfirmId = relPhysicalIdToBoPhysicalId.get(relPhysical);
                String unfirmContentId = physIds.get(relPhysical).getContentId();
                WSIObjectReference ref = cidMap.get(unfirmContentId);
                currentLevelData._pidRefMap.put(relPhysical, ref);
                physicalExpandEntries.add(new PhysicalExpandEntry(realUnfirmId, relPhysical, boPhysical));
            });
            return physicalExpandEntries;
        }

        /**
         * Resolves each entry's target under the key and drops entries with no match. It loads the
         * remaining targets with boWhere and boSelect into childLevelData, then records the
         * entries whose target passed in currentLevelData's origin map. Returns the kept entries.
         */
        private Collection<PhysicalExpandEntry> processTargets(Collection<PhysicalExpandEntry> peEntries, boolean preventFurtherExpand, SingleLevelData currentLevelData,
                SingleLevelData childLevelData) throws MatrixException
        {
            // Simplified physical to BO expand (direct attributes only plus
            // custom select).
            Set<String> expandedContentIds = peEntries.stream().map(PhysicalExpandEntry::getTargetPid).collect(Collectors.toSet());
            // expandedContentIds actually holds target physical ids; each is mapped here to its
            // content id and repository id.
            Map<String, VersionControlServices.ContentIdAndRepoId> expandedPhysicalIdPerCid = VersionControlServices.getContentIdsAndRepoIdsFromPhysicalids(_ctx, expandedContentIds);
            Map<String, WSIObjectReference> refPerReq = WSIServices.applyKeyOnContentIdAndRepoId(_ctx, expandedPhysicalIdPerCid.values(), _key);

            // In case of filtering, reassignment of the correct target physical
            // ids must be done to honor the key and selected versions. Some
            // forward expand entries can be removed at this point.
            for (Iterator<PhysicalExpandEntry> it = peEntries.iterator(); it.hasNext();)
            {
                PhysicalExpandEntry next = it.next();
                String origExpandPhysId = next.getTargetPid();
                VersionControlServices.ContentIdAndRepoId physicalIdAndRepoId = expandedPhysicalIdPerCid.get(origExpandPhysId);
                String cid = physicalIdAndRepoId.getContentId();
                WSIObjectReference ref = refPerReq.get(cid);
                if (ref == null)
                {
                    // The "forward" expand entry is dropped as the target is
                    // not matching the version key.
                    it.remove();
                }
                else
                {
                    // Example: a target T1 whose content id resolves under the key to T2 becomes
                    // T2. T2 is added to the map with T1's content id so the lookup in the loop
                    // below finds it.
                    String firmPid = ref.getPhysicalId();
                    next.setTargetPid(firmPid);
                    expandedPhysicalIdPerCid.put(firmPid, physicalIdAndRepoId);
                }

            }

            // TODO : check if some correspond to the user's query (missing,
            // undefined or a specific physical id that does not match the
            // version key)

            Set<String> expandedPhysicalIds = peEntries.stream().map(PhysicalExpandEntry::getTargetPid).collect(Collectors.toSet());
            // One query loads all targets and applies the user where clause, returning the ids
            // that passed.
            Set<String> matchingUserQuery = filterAndLoadBusinessObjects(_ctx, expandedPhysicalIds, _boWhere, _boSelect, childLevelData._pidBoMap);

            // Prepare next batch information ( cid -> refs (old) ) involve only
            // the objects matching the user query.
            // Retain the whole PE information for recursion convenience.
            ArrayList<PhysicalExpandEntry> retainedEntries = new ArrayList<>();
            peEntries.forEach(pe -> {
                String targetPid = pe.getTargetPid();
                if (matchingUserQuery.contains(targetPid))
                {
                    VersionControlServices.ContentIdAndRepoId phyIdAndRepoId = expandedPhysicalIdPerCid.get(targetPid);
                    // The target's reference goes to the child level, next to its business object
                    // loaded above.
                    childLevelData._pidRefMap.put(targetPid, refPerReq.get(phyIdAndRepoId.getContentId()));
                    // For each entry recorded in the next level loop, find the
                    // index of the unfirm id, that we can now load
                    currentLevelData._originPidToPhysicalExpandEntryMap.put(pe.getOriginPid(), pe);
                    retainedEntries.add(pe);
                }
            });
            return retainedEntries;
        }
    }

}
