/*
 * Expands a set of root business objects along their relationships, one level at a time, and then
 * replays the result as a depth-first walk. expand loads the roots' selects and passes their
 * content ids to expandCids. expandCids asks the navigation manager for one level of neighbours,
 * prunes them by relationship and type kind and by the where clauses, records what survived in two
 * maps, and recurses on the new far ends. One map goes from an origin content id to its
 * relationships; the other goes from a relationship content id (or, for compositional links, a
 * target content id) to the far-end object. WSIExpandNodeIterator reads both maps through a stack
 * of relationship iterators to emit each node with its depth.
 */
package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXNavigationManager;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class WSIExpandServices {

    private WSIExpandServices(){}

    /**
     * Every root in boList is emitted by the returned iterator, but only roots whose select load
     * produced a kernel object are expanded. levels counts relationship hops, so levels 2 yields
     * the roots, their neighbours and the neighbours' neighbours. typeKind and relKind must be
     * non-null, and "*" in either turns that kind filter off.
     */
    public static WSIExpandNodeIterator expand(Context context, WSIContentResolver contentResolver, Collection<WSIBusinessObject> boList, ExpandDirection direction,
                                               String relKind, String typeKind, String boWhere, String relWhere, Collection<String> boSelectList,
                                               Collection<String> relSelectList, int levels) throws MatrixException {
        I3DXNavigationManager navigationManager = new I3DXNavigationManager();

        Map<String, WSIBusinessObject> contentIdToWsiBo = new HashMap<>();
        Map<String, List<WSIRelationship>> contentIdToWsiRelList = new HashMap<>();

        // Sets the roots' kernel objects in place; a root the load does not return keeps none and
        // is left out of contentIdList below.
        WSILoadServices.loadBusinessObjectSelectData(context, boList, boSelectList);

        Collection<String> contentIdList = boList.stream()
            .filter(bo -> bo.getKernelObject().isPresent())
            .map(WSIAbstractObject::getContentId)
            .collect(Collectors.toList());

        // Shared by every recursion level and written by filterNavigationEntities, keyed by type
        // or relationship type name.
        Map<String, Boolean> allowedTypeOfKindCache = new HashMap<>();
        Map<String, Boolean> allowedRelationOfKindCache = new HashMap<>();

        // 0 means no level limit
        if(levels == 0) {
            // Decrementing -1 only moves further from zero, so the levelsRemaining == 0 stop in
            // expandCids never fires.
            levels = -1;
        }

        // Null where clauses become empty strings, the same value the public load overloads pass
        // when they have no filter.
        if(boWhere == null) {
            boWhere = "";
        }

        if(relWhere == null) {
            relWhere = "";
        }

        // Passing a set means a root listed twice is expanded only once.
        expandCids(context, contentResolver, new HashSet<>(contentIdList), typeKind, relKind, boWhere, relWhere, boSelectList, relSelectList,
            direction, levels, navigationManager, contentIdToWsiBo, contentIdToWsiRelList,
            allowedTypeOfKindCache, allowedRelationOfKindCache);

        // The iterator walks boList itself, so roots come out in the collection's order.
        return new WSIExpandNodeIterator(boList, contentIdToWsiBo, contentIdToWsiRelList, direction);
    }

    /**
     * Performs one hop per call and recurses until no new far ends remain or the level budget
     * reaches zero. Results accumulate in contentIdToWsiBo and contentIdToRelList across all
     * levels, and later putAll calls replace entries that have the same key.
     */
    private static void expandCids(Context context, WSIContentResolver contentResolver, Set<String> contentIdList, String typeKind, String relKind,
                                   String boWhere, String relWhere, Collection<String> boSelectList, Collection<String> relSelectList, ExpandDirection direction,
                                   int levelsRemaining, I3DXNavigationManager navigationManager, Map<String, WSIBusinessObject> contentIdToWsiBo,
                                   Map<String, List<WSIRelationship>> contentIdToRelList,
                                   Map<String, Boolean> allowedTypeOfKindCache,
                                   Map<String, Boolean> allowedRelationshipOfKindCache) throws MatrixException {

        if (contentIdList.isEmpty() || levelsRemaining == 0) {
            return;
        }

        // The returned list is pruned in place by the next call.
        List<I3DXNavigationEntity> boToRelations = navigationManager.expandBusinessObjects(context, contentIdList, direction.getCoreValue());

        // filter relations and target types on kindof
        filterNavigationEntities(context, boToRelations, typeKind, relKind, allowedTypeOfKindCache,
            allowedRelationshipOfKindCache, direction);

        Set<String> targetContentIds;
        // The far end is the to side when expanding FROM and the from side otherwise; targetCid
        // applies the same rule to relationships.
        if(direction == ExpandDirection.FROM) {
            targetContentIds = boToRelations.stream()
                .map(I3DXNavigationEntity::getToContentId)
                .collect(Collectors.toSet());
        } else {
            targetContentIds = boToRelations.stream()
                .map(I3DXNavigationEntity::getFromContentId)
                .collect(Collectors.toSet());
        }

        if (targetContentIds.isEmpty()) {
            return;
        }

        // Only non-deleted business object kinds that pass boWhere come back, so a target missing
        // from this map is one the filters rejected.
        Map<String, WSIBusinessObject> targetWsiBoMap = WSILoadServices.loadBusinessObjectsFromContentIds(context, contentResolver, targetContentIds,
            boSelectList, boWhere)
            .stream()
            .collect(Collectors.toMap(WSIAbstractObject::getContentId, Function.identity()));

        // Drops each relationship whose far end was rejected above, so no kept relationship lacks
        // a loaded target.
        List<I3DXNavigationEntity> filteredBoToRels;
        if(direction == ExpandDirection.FROM) {
            filteredBoToRels = boToRelations.stream()
                .filter(navEntity -> targetWsiBoMap.containsKey(navEntity.getToContentId()))
                .collect(Collectors.toList());
        } else {
            filteredBoToRels = boToRelations.stream()
                .filter(navEntity -> targetWsiBoMap.containsKey(navEntity.getFromContentId()))
                .collect(Collectors.toList());
        }

        // Compositional links get no content state; they are built only from the navigation
        // entity's type and end ids.
        Collection<WSIRelationship> compWsiRelList = filteredBoToRels.stream()
            .filter(I3DXNavigationEntity::isCompositional)
            .map(navEntity -> new WSIRelationship(null, navEntity.getType(), navEntity.getFromContentId(), navEntity.getToContentId()))
            .collect(Collectors.toList());

        // Non-compositional relationships are keyed by their own content id so that buildWSIRels
        // can resolve them and filter them with relWhere.
        Map<String, I3DXNavigationEntity> boToOtherRels = filteredBoToRels.stream()
            .filter(rel -> !rel.isCompositional())
            .collect(Collectors.toMap(I3DXNavigationEntity::getContentId, Function.identity()));

        Collection<WSIRelationship> wsiRelList = new ArrayList<>();
        if (!boToOtherRels.isEmpty()) {
            wsiRelList = buildWSIRels(context, contentResolver, boToOtherRels, relSelectList, relWhere);
        }

        // Grouped under the near end, which is the key the iterator looks up when it reaches an
        // object.
        contentIdToRelList.putAll(compWsiRelList.stream().collect(Collectors.groupingBy(
                wsiRel -> direction == ExpandDirection.FROM ? wsiRel.getFromCid() : wsiRel.getToCid())));
        // Compositional far ends are stored under the target object's content id, matching the
        // lookup the iterator uses for compositional links.
        contentIdToWsiBo.putAll(compWsiRelList.stream()
                .collect(Collectors.toMap(
                    wsiRel -> targetWsiBoMap.get(targetCid(wsiRel, direction)).getContentId(),
                    wsiRel -> targetWsiBoMap.get(targetCid(wsiRel, direction)))));

        // Other relationships map their own content id to the far-end object; relationships
        // dropped by buildWSIRels are absent here as well.
        if(direction == ExpandDirection.FROM) {
            contentIdToRelList.putAll(wsiRelList.stream().collect(Collectors.groupingBy(WSIRelationship::getFromCid)));
            contentIdToWsiBo.putAll(wsiRelList.stream()
                .collect(Collectors.toMap(WSIAbstractObject::getContentId, wsiRel -> targetWsiBoMap.get(wsiRel.getToCid()))));
        } else {
            contentIdToRelList.putAll(wsiRelList.stream().collect(Collectors.groupingBy(WSIRelationship::getToCid)));
            contentIdToWsiBo.putAll(wsiRelList.stream()
                .collect(Collectors.toMap(WSIAbstractObject::getContentId, wsiRel -> targetWsiBoMap.get(wsiRel.getFromCid()))));
        }

        // Copies into a mutable set and removes every id that already has recorded relationships,
        // so an object reached again deeper down or through a cycle is not expanded a second time.
        targetContentIds = new HashSet<>(targetContentIds);
        targetContentIds.removeAll(contentIdToRelList.keySet());

        expandCids(context, contentResolver, targetContentIds, typeKind, relKind, boWhere, relWhere, boSelectList,
            relSelectList, direction, levelsRemaining - 1, navigationManager, contentIdToWsiBo,
            contentIdToRelList, allowedTypeOfKindCache, allowedRelationshipOfKindCache);

    }

    /**
     * Removes entities in place through the iterator. An entity survives only if its relationship
     * type is a kind of relKind (unless relKind is "*") and its far-end type is a kind of typeKind
     * (unless typeKind is "*"). Each check issues its own MQL query and records its verdict in the
     * matching cache under the type name.
     */
    private static void filterNavigationEntities(Context context, List<I3DXNavigationEntity> boToRelations,
                                                 String typeKind, String relKind, Map<String, Boolean> allowedTypeOfKindCache,
                                                 Map<String, Boolean> allowedRelationOfKindCache, ExpandDirection direction) throws MatrixException {

        Iterator<I3DXNavigationEntity> boToRelationsIterator = boToRelations.iterator();
        while(boToRelationsIterator.hasNext()) {
            I3DXNavigationEntity navigationEntity = boToRelationsIterator.next();

            // The relationship check runs first, so a rejected relationship never triggers the
            // type query.
            if(!relKind.equals("*")) {
                if (!isKindOf(context, "rel", navigationEntity.getType(), relKind)) {
                    allowedRelationOfKindCache.put(navigationEntity.getType(), false);
                    boToRelationsIterator.remove();
                    continue;
                } else {
                    allowedRelationOfKindCache.put(navigationEntity.getType(), true);
                }
            }

            if(typeKind.equals("*")) {
                continue;
            }

            // The type tested belongs to the far end: the to type when expanding FROM and the from
            // type otherwise.
            if(!isKindOf(context, "type", direction == ExpandDirection.FROM ? navigationEntity.getToType() : navigationEntity.getFromType(), typeKind)) {
                allowedTypeOfKindCache.put(direction == ExpandDirection.FROM ? navigationEntity.getToType() : navigationEntity.getFromType(), false);
                boToRelationsIterator.remove();
            }
            else {
                allowedTypeOfKindCache.put(direction == ExpandDirection.FROM ? navigationEntity.getToType() : navigationEntity.getFromType(), true);
            }
        }
    }

    /**
     * Asks the database whether a relationship type (selectable "rel") or a type (selectable
     * "type") derives from kind, by printing its kindof selectable.
     */
    private static boolean isKindOf(Context context, String selectable, String type, String kind) throws MatrixException {
        MQLCommand mql = new MQLCommand();
        String commandName = "print $1 $2 select $3";
        ArrayList<String> commandArg = new ArrayList<>();
        commandArg.add(selectable);
        commandArg.add(type);
        commandArg.add("kindof[" + kind + "]");
        mql.executeCommand(context, commandName, commandArg);

        // Any error text from MQL is raised as a MatrixException instead of being read as a false
        // answer.
        if(mql.getError().length() != 0) {
            throw new MatrixException(mql.getError());
        }

        // Uses the text between the first and second '='; for a result of the form "name = TRUE",
        // result[1] is " TRUE", which trims to TRUE. Any other value counts as false.
        String[] result = mql.getResult().split("=");
        return result[1].trim().equals("TRUE");
    }

    /**
     * Resolves the relationship content ids, skips deleted states, and builds one WSIRelationship
     * per remaining id from the navigation entity's type and ends. Loading selects with relWhere
     * sets a kernel object only on relationships the query returns, so the final filter keeps
     * exactly those that exist and match relWhere.
     */
    private static List<WSIRelationship> buildWSIRels(Context context, WSIContentResolver contentResolver, Map<String, I3DXNavigationEntity> contentIdToRel, Collection<String> relSelectList, String relWhere)
            throws MatrixException {
        Set<String> cidSet = contentIdToRel.keySet();
        Set<WSIRelationship> wsiRelSet = new HashSet<>();

        Map<String, I3DXContentState> contentIdToState = contentResolver.resolveCids(context, cidSet).stream()
                .filter(state -> !state.isDeleted())
                .collect(Collectors.toMap(I3DXContentEntity::getContentId, Function.identity()));
        for(Map.Entry<String, I3DXContentState> entry : contentIdToState.entrySet()) {
            I3DXNavigationEntity relation = contentIdToRel.get(entry.getKey());
            wsiRelSet.add(new WSIRelationship(entry.getValue(), relation.getType(), relation.getFromContentId(), relation.getToContentId()));
        }

        WSILoadServices.loadRelationshipSelectData(context, wsiRelSet, relSelectList, relWhere);

        return wsiRelSet.stream()
                .filter(rel -> rel.getKernelObject().isPresent())
                .collect(Collectors.toList());
    }

    /**
     * getCoreValue is the flag passed to the navigation manager's expand: true for FROM and false
     * for TO.
     */
    public enum ExpandDirection {
        FROM {
            @Override
            boolean getCoreValue() {
                return true;
            }
        },
        TO {
            @Override
            boolean getCoreValue() {
                return false;
            }
        };

        abstract boolean getCoreValue();
    }

    // the far end of a compositional relationship in the direction of the expand
    private static String targetCid(WSIRelationship rel, ExpandDirection direction) {
        return direction == ExpandDirection.FROM ? rel.getToCid() : rel.getFromCid();
    }

    /**
     * Performs a depth-first pre-order walk: each root is emitted at depth 0, followed by
     * everything below it, before the next root. If root A has child B and B has child C, next
     * returns A at 0, B at 1 and C at 2.
     */
    public static class WSIExpandNodeIterator implements AutoCloseable {

        Iterator<WSIBusinessObject> rootIterator;

        /**
         * Keyed by target content id for compositional relationships and by relationship content
         * id for the others.
         */
        Map<String, WSIBusinessObject> relCidToTarget;

        /**
         * Relationships grouped under their near-end content id.
         */
        Map<String, List<WSIRelationship>> originCidToRel;

        /**
         * The first element is the iterator of the deepest object still being walked; the deque's
         * size is the depth of the next relationship node.
         */
        ArrayDeque<Iterator<WSIRelationship>> expandRelStack;

        // content ids of the objects whose relationships are on expandRelStack, in the same order
        ArrayDeque<String> expandCidStack;

        ExpandDirection direction;

        private WSIExpandNodeIterator(Collection<WSIBusinessObject> boList, Map<String, WSIBusinessObject> relCidToTarget, Map<String, List<WSIRelationship>> originCidToRel, ExpandDirection direction) {

            rootIterator = boList.iterator();
            this.relCidToTarget = relCidToTarget;
            this.originCidToRel = originCidToRel;

            this.expandRelStack = new ArrayDeque<>();
            this.expandCidStack = new ArrayDeque<>();
            this.direction = direction;
        }

        public WSIExpandNode next() {

            // Unwinds finished levels, popping both deques together so they stay aligned.
            while(!expandRelStack.isEmpty() && !expandRelStack.peek().hasNext()) {
                expandRelStack.pop();
                expandCidStack.pop();
            }

            if(expandRelStack.isEmpty()) {
                // Throws NoSuchElementException once the roots are exhausted, so callers must
                // check hasNext first.
                WSIBusinessObject bo = rootIterator.next();
                if(originCidToRel.containsKey(bo.getContentId())) {
                    // The stack is empty here, so add places the iterator on top just as push
                    // would.
                    expandRelStack.add(originCidToRel.get(bo.getContentId()).iterator());
                    expandCidStack.add(bo.getContentId());
                }
                return new WSIExpandNode(null, bo, 0);
            }

            WSIRelationship rel = expandRelStack.peek().next();
            WSIBusinessObject target;
            if(rel.isCompositional()) {
                target = relCidToTarget.get(targetCid(rel, direction));   // keyed by target BO cid
            } else {
                target = relCidToTarget.get(rel.getContentId());   // keyed by relationship cid
            }

            // A root's direct relationships get depth 1, because the root's iterator is then the
            // only one on the stack.
            WSIExpandNode node = new WSIExpandNode(rel, target, expandRelStack.size());

            // an object already expanded on the current path is not expanded again
            if(originCidToRel.containsKey(target.getContentId()) && !expandCidStack.contains(target.getContentId())) {
                // Pushed after the node is built, so the target is emitted before its own
                // relationships.
                expandRelStack.addFirst(originCidToRel.get(target.getContentId()).iterator());
                expandCidStack.addFirst(target.getContentId());
            }
            return node;
        }

        public boolean hasNext() {
            // True while any root remains or any stacked iterator still has relationships;
            // exhausted iterators left on the stack are popped by next.
            return this.rootIterator.hasNext() || this.expandRelStack.stream().anyMatch(Iterator::hasNext);
        }

        @Override
        public void close() throws Exception {

        }
    }
}
