/*
 * Expands a set of root business objects, given by physical id, through relationship rows read by
 * content id, one level at a time up to a depth, and returns the result as a depth-first node
 * iterator. expandPids checks the select and where strings and loads the roots. It then lets
 * internalExpand recursively fill a content-id-to-object map and a from-content-id-to-relationship
 * multimap. After that it loads kernel objects for both and removes relationships left without a
 * loaded destination or kernel object. Optional where clauses are applied at each level through
 * filterRelationships and filterBusinessObjects, which run paged queries restricted to the
 * candidate physical ids, and WSIExpandIterator then walks the two shared maps from each root.
 */
package com.lanvebex.i3dx.wsi;

import com.calnera.vplm.versioning.service.JDBCPocServices;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class WSIExpandServicePoc {

	private final static XLogger LOGGER = XLoggerFactory.getXLogger(WSIExpandServices.class);
	/**
	 * Page size for the paged physical-id queries run by the two filter methods.
	 */
	private final static short PAGE_SIZE = 60;
	private final static String SELECTABLE_PHYSICALID = "physicalid";

	private WSIExpandServicePoc() {}

	/**
	 * Single-pid form of expandPids with the same parameters.
	 */
	public static WSIExpandNodeIterator expandPid(Context context, String pid, WSIExpandServices.ExpandDirection direction,
			ResolutionKey key, String relName, String relType, String boWhere, String relWhere, Collection<String> boSelectables,
			Collection<String> relSelectables, int maxDepth) throws MatrixException {
		ArrayList<String> seedPids = new ArrayList<>();
		seedPids.add(pid);
		return expandPids(context, seedPids, direction, key, relName, relType, boWhere, relWhere, boSelectables, relSelectables, maxDepth);
	}

	public static WSIExpandNodeIterator expandPids(Context context, Collection<String> seedPids,
			WSIExpandServices.ExpandDirection direction, ResolutionKey key, String relName, String relType, String boWhere,
			String relWhere, Collection<String> boSelectables, Collection<String> relSelectables, int maxDepth)
			throws MatrixException {
		LinkedMultiValuedMap<String, WSIRelationship> srcCidRelMap = new LinkedMultiValuedMap<>();
		// Each selectable and each non-null where clause goes through checkSelectWhereExpression
		// before any database access.
		for (String s : boSelectables)
			WSIBusinessObjectQuery.checkSelectWhereExpression(s);
		for (String s : relSelectables)
			WSIBusinessObjectQuery.checkSelectWhereExpression(s);

		if (boWhere != null)
			WSIBusinessObjectQuery.checkSelectWhereExpression(boWhere);
		if (relWhere != null)
			WSIBusinessObjectQuery.checkSelectWhereExpression(relWhere);

		// The caller's selectables are copied and the identity fields are added, so every loaded
		// object carries its ids, type and stamp; duplicates collapse in the set.
		Set<String> boSelects = new HashSet<>(boSelectables);
		boSelects.add("physicalid");
		boSelects.add("logicalid");
		boSelects.add("majorid");
		boSelects.add("type");
		boSelects.add("cestamp");
		boSelects.add("oid");
		Set<String> relSelects = new HashSet<>(relSelectables);
		relSelects.add("physicalid");
		relSelects.add("logicalid");
		relSelects.add("majorid");
		relSelects.add("type");
		relSelects.add("cestamp");
		relSelects.add("oid");

		if (maxDepth <= 0)
			// a non-positive depth means no depth limit
			maxDepth = Integer.MAX_VALUE;

		// load up root business objects
		List<WSIBusinessObject> rootBos = WSIServices.loadWSIBusinessObjectsFromPhysicalIds(context, key, new HashSet<>(seedPids));
		// Collectors.toMap throws IllegalStateException if two roots share a content id;
		// internalExpand later adds every object found below the roots to this map.
		Map<String, WSIBusinessObject> cidBusMap = rootBos.stream()
				.collect(Collectors.toMap(WSIBusinessObject::getContentId, Function.identity()));
		// collect all related buses
		internalExpand(context, rootBos, direction, key, relName, relType, boWhere, relWhere, cidBusMap, srcCidRelMap, maxDepth, true);

		// The relationships are gathered into a set so that entries equal to each other are loaded
		// only once.
		Set<WSIRelationship> relationships = new HashSet<>();
		Iterator<WSIRelationship> iterator = srcCidRelMap.valueIterator();
		while (iterator.hasNext())
			relationships.add(iterator.next());

		// load up all kernel objects once the call to expand is done
		WSIServices.loadBusinessObjectWithSelect(context, cidBusMap.values(), boSelects);
		WSIServices.loadRelationshipWithSelect(context, relationships, relSelects);
		WSIServices.loadBusinessObjectWithSelect(context, cidBusMap.values(), boSelects);
		WSIServices.loadRelationshipWithSelect(context, relationships, relSelects);

		// drop relationships whose kernel objects could not be loaded
		Iterator<WSIRelationship> relationshipIterator = relationships.iterator();
		while (relationshipIterator.hasNext()) {
			WSIRelationship r = relationshipIterator.next();
			// A relationship is removed from the source map when its destination business object
			// was not retained, or it or the relationship itself has no kernel object after
			// loading, so the iterator never emits it.
			WSIBusinessObject toBus = cidBusMap.get(r.getToCid());
			if (toBus == null || !toBus.getKernelObject().isPresent() || !r.getKernelObject().isPresent())
				srcCidRelMap.remove(r.getFromCid(), r);
		}

		// create iterator on the collected results
		return new WSIExpandIterator(rootBos, cidBusMap, srcCidRelMap, direction);
	}

	/**
	 * Expands one level from the given objects and then recurses on the new destinations with res
	 * lowered by one. With res 2, the roots' relationships and then their children's relationships
	 * are collected, and the call with res 0 returns at once. All results build up in busOutput
	 * and relOutput, which the caller owns.
	 */
	private static void internalExpand(Context context, Collection<WSIBusinessObject> from,
			WSIExpandServices.ExpandDirection direction, ResolutionKey key, String relName, String relType, String boWhere, String relWhere,
			Map<String, WSIBusinessObject> busOutput, LinkedMultiValuedMap<String, WSIRelationship> relOutput, int res, boolean isRecursive) throws MatrixException {
		if (res <= 0 || from.isEmpty()) {
			// stop when the depth is exhausted or nothing is left to expand
			return;
		}
		// extract all needed content ids
		Set<String> contentIds = from.stream().map(WSIAbstractObject::getContentId).collect(Collectors.toSet());
		// query
		// content must be a map because content id is unique
		Map<String, VersionControlServices.ContentIdAndRepoId[]> content = JDBCPocServices.expandFromContentId(context, contentIds);
		// create a map 'business objects' <-> 'relationships' internal ids
		Map<String, WSIObjectReference> boInternalIds = WSIServices.applyKeyOnContentIdAndRepoId(context,
				content.values().stream().map(s -> s[1]).collect(Collectors.toSet()), key);

		// we call database to get which iids pass the where condition
		Collection<String> passedRels = new HashSet<>();
		// Relationship references built from element 1 of each row are narrowed by relWhere in a
		// single query.
		if (relWhere != null)
			passedRels.addAll(filterRelationships(context,
					boInternalIds.values().stream().map(WSIObjectReference::getPhysicalId).collect(Collectors.toSet()), relWhere));
		// A relationship is kept when relWhere is null or its physical id came back from the
		// query; its row is found by the relationship's content id, with element 0 giving the
		// source content id and element 2 the destination.
		Collection<WSIRelationship> wsiRels = boInternalIds.values().stream().filter(s -> relWhere != null ? passedRels.contains(s.getPhysicalId()) : true).map(br -> {
			return new WSIRelationship(br, content.get(br.getContentId())[0].getContentId(), content.get(br.getContentId())[2].getContentId());
		}).collect(Collectors.toList());

		// Destination references come from element 2 of the rows of retained relationships only,
		// so destinations of rejected relationships are never built.
		Map<String, WSIObjectReference> relInternalIds = WSIServices.applyKeyOnContentIdAndRepoId(context,
				wsiRels.stream().map(r -> content.get(r.getContentId())[2]).collect(Collectors.toSet()), key);

		// we call database to get which business objects pass the where condition
		Collection<String> passedBos = new HashSet<>();
		if (boWhere != null)
			passedBos.addAll(filterBusinessObjects(context,
					relInternalIds.values().stream().map(WSIObjectReference::getPhysicalId).collect(Collectors.toSet()), boWhere));
		// Objects failing boWhere are dropped here; toMap keyed by content id throws if two
		// references share one.
		Map<String, WSIBusinessObject> destBus = relInternalIds.values().stream().filter(s -> boWhere != null ? passedBos.contains(s.getPhysicalId()) : true)
				.map(o -> new WSIBusinessObject(o)).collect(Collectors.toMap(WSIBusinessObject::getContentId, Function.identity()));

		busOutput.putAll(destBus);
		// Every retained relationship is recorded even when its destination failed boWhere;
		// expandPids later removes such entries because that destination is absent from the object
		// map.
		wsiRels.stream().forEach(r -> relOutput.put(r.getFromCid(), r));

		// Only this level's destinations are expanded next; objects seen on earlier levels are not
		// excluded, so depth alone bounds the recursion.
		internalExpand(context, destBus.values(), direction, key, relName, relType, boWhere, relWhere, busOutput, relOutput, res - 1,
				false);
	}

	// ------------------------------------------------------
	// Main vault objects : from -> relationship
	// Helpers to make the daughter query relationship -> business object
	private static Map<String, String> boToRelPhysicalHalfExpand(Context context, Set<String> busObjectPids,
			WSIExpandServices.ExpandDirection direction, String relName, Map<String, BusinessObjectWithSelect> output,
			Collection<String> boSelectables) throws MatrixException {
		// Builds a selectable such as from[relName].physicalid, or to[relName].physicalid for any
		// other direction, that lists the physical ids of connected relationships.
		StringBuilder relPid = new StringBuilder();
		relPid.append(direction.equals(WSIExpandServices.ExpandDirection.FROM) ? "from[" : "to[");
		relPid.append(relName);
		relPid.append("].physicalid");

		StringList selects = new StringList();
		selects.addAll(boSelectables);
		selects.add(relPid.toString());

		List<BusinessObjectWithSelect> busObjects = BusinessObject.getSelectBusinessObjectData(context,
				busObjectPids.toArray(new String[busObjectPids.size()]), selects, false);
		HashMap<String, String> boPidToRelPid = new HashMap<>();

		// Each fetched object is stored in output under its physicalid select value, and every
		// relationship id it lists maps back to it. For example, object A listing r1 and r2 yields
		// {r1=A, r2=A}, and a relationship listed by two objects keeps the last one.
		for (BusinessObjectWithSelect b : busObjects) {
			String pid = b.getSelectData(SELECTABLE_PHYSICALID);
			output.put(pid, b);
			StringList relPids = b.getSelectDataList(relPid.toString());
			// An object with no matching relationships adds nothing to the returned map.
			if (relPids != null)
				relPids.toList().forEach(p -> {
					boPidToRelPid.put(p, pid);
				});
		}
		return boPidToRelPid;
	}

	/**
	 * Returns the ids in boPids that also satisfy where, using a matchlist over the comma-joined
	 * ids ANDed with the caller's clause. For example, ids p1,p2 and clause X give physicalid
	 * matchlist 'p1,p2' ',' AND (X).
	 */
	private static Set<String> filterBusinessObjects(Context cx, Set<String> boPids, String where) throws MatrixException {
		Query query = new Query();
		StringBuilder whereExpression = new StringBuilder();
		whereExpression.append("physicalid matchlist '");
		whereExpression.append(boPids.stream().collect(Collectors.joining(",")));
		whereExpression.append("' ',' AND (");
		whereExpression.append(where);
		whereExpression.append(")");
		query.setWhereExpression(whereExpression.toString());
		StringList selectables = new StringList(1);
		selectables.add(SELECTABLE_PHYSICALID);
		QueryIterator iterator = query.getIterator(cx, selectables, PAGE_SIZE);

		Set<String> retainedRelationshipPids = new HashSet<>();
		// Results are read page by page, and the iterator is closed in finally even when reading
		// throws.
		try {
			while (iterator.hasNext())
				retainedRelationshipPids.add(iterator.next().getSelectData(SELECTABLE_PHYSICALID));
		} finally {
			iterator.close();
		}

		return retainedRelationshipPids;
	}

	/**
	 * Works like filterBusinessObjects but runs a relationship query, returning the relationship
	 * physical ids that pass where.
	 */
	private static Set<String> filterRelationships(Context context, Set<String> physicalIds, String where) throws MatrixException {
		RelationshipQuery query = new RelationshipQuery();
		StringBuilder whereExpression = new StringBuilder();
		whereExpression.append("physicalid matchlist '");
		whereExpression.append(physicalIds.stream().collect(Collectors.joining(",")));
		whereExpression.append("' ',' AND (");
		whereExpression.append(where);
		whereExpression.append(")");
		query.setWhereExpression(whereExpression.toString());
		StringList selectables = new StringList(1);
		selectables.add(SELECTABLE_PHYSICALID);
		RelationshipQueryIterator iterator = query.getIterator(context, selectables, PAGE_SIZE);

		Set<String> retainedRelationshipPids = new HashSet<>();
		try {
			while (iterator.hasNext())
				retainedRelationshipPids.add(iterator.next().getSelectData(SELECTABLE_PHYSICALID));
		} finally {
			iterator.close();
		}

		return retainedRelationshipPids;
	}

	// implementation of the iterator service
	private static class WSIExpandIterator implements WSIExpandNodeIterator {

		/**
		 * Roots not yet emitted, in the order the root loading returned them.
		 */
		private Iterator<WSIBusinessObject> _rootBusIter;
		/**
		 * Holds one relationship iterator per open level of the current path; the top is the
		 * deepest, and the stack size is the level of the next node reached through it.
		 */
		private Deque<Iterator<WSIRelationship>> _rootExpandIterStack;
		private WSIExpandServices.ExpandDirection _dir;
		private Map<String, WSIBusinessObject> _cidBusMap;
		private LinkedMultiValuedMap<String, WSIRelationship> _srcCidRelMap;

		WSIExpandIterator(Collection<WSIBusinessObject> roots, Map<String, WSIBusinessObject> cidBusMap,
				LinkedMultiValuedMap<String, WSIRelationship> srcCidRelMap, WSIExpandServices.ExpandDirection direction) {
			_rootBusIter = roots.iterator();
			_rootExpandIterStack = new ArrayDeque<>();
			_dir = direction;
			_cidBusMap = cidBusMap;
			_srcCidRelMap = srcCidRelMap;
		}

		/**
		 * True while roots remain or any stacked iterator has an unread relationship; exhausted
		 * iterators are popped in next, not here.
		 */
		@Override
		public boolean hasNext() {
			return (_rootBusIter.hasNext() || _rootExpandIterStack.stream().anyMatch(Iterator::hasNext));
		}

		/**
		 * Emits nodes depth-first in pre-order. For root R with relationships to A and B, and A to
		 * C, the order is R at 0, A at 1, C at 2, B at 1, because A's iterator sits on top of R's
		 * until it is empty and popped.
		 */
		@Override
		public WSIExpandNode next() {
			// discard all exhausted iterators
			while (!_rootExpandIterStack.isEmpty() && !_rootExpandIterStack.peek().hasNext()) {
				_rootExpandIterStack.pop();
			}
			// when stack is empty just use the root object
			if (_rootExpandIterStack.isEmpty()) {
				WSIBusinessObject root = _rootBusIter.next();
				Collection<WSIRelationship> nextRel = _srcCidRelMap.get(root.getContentId());
				_rootExpandIterStack.push(nextRel.iterator());
				return new WSIExpandNode(null, root, 0);
			}

			WSIRelationship rel = _rootExpandIterStack.peek().next();
			String nextCid = rel.getToCid();
			WSIBusinessObject nextBus = _cidBusMap.get(nextCid);

			// The level is the stack size, so a root's direct relationships come out at level 1.
			WSIExpandNode n = new WSIExpandNode(rel, nextBus, _rootExpandIterStack.size());

			Collection<WSIRelationship> nextRel = _srcCidRelMap.get(nextBus.getContentId());
			// Only destinations that have relationships push an iterator, so the next call
			// descends into them before their siblings.
			if (nextRel != null && !nextRel.isEmpty())
				_rootExpandIterStack.push(nextRel.iterator());
			return n;
		}

		@Override
		public void close() throws Exception {
			// nothing to release
		}
	}
}
