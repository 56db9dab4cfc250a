package com.lanvebex.i3dx.wsi;

import com.calnera.vplm.versioning.service.VersionControlServices;
import com.calnera.vplm.versioning.service.VersionControlServices.ContentIdAndRepoId;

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
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implement expansion services
 *
 */
public class WSIExpandServices {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(WSIExpandServices.class);

	private static final String SELECTABLE_PHYSICALID = "physicalid";

	/**
	 * Page size used by the filter query iterators.
	 */
	private static final short PAGE_SIZE = 60;

	public enum ExpandDirection {
		FROM, TO;
	}

	private static class PhysicalExpandResultEntry {
		private String _originPid;
		private String _relPid;
		private String _targetPid;

		/**
		 * Instanciate a result
		 *
		 * @param originPid
		 * @param relPid
		 * @param targetPid
		 */
		public PhysicalExpandResultEntry(final String originPid, final String relPid, final String targetPid) {
			this._originPid = originPid;
			this._relPid = relPid;
			this._targetPid = targetPid;
		}
	}

	/**
	 * Private utility class
	 */
	private WSIExpandServices() {
	}

	/**
	 * Perform a physical expand
	 *
	 * @param context        The ENOVIA context
	 * @param roots          The roots BO physical IDs
	 * @param dir            The direction of the expand
	 * @param key            The resolution key to apply
	 * @param boToRelName    The relationship name of the portion of the expand BO to REL
	 * @param relToBoName    The relationship name of the portion of the expand REL to BO
	 * @param boWhere        The expression to filter the BO
	 * @param relWhere       The expression to filter the REL
	 * @param boSelectSet    The BO selectables
	 * @param relSelectSet   The REL selectables
	 * @param depth          The depth of the expand
	 * @return The WSIExpandIterator containing the expand informations
	 * @throws MatrixException
	 */
	public static WSIExpandNodeIterator expandPids(final Context context, final Collection<String> roots,
			final ExpandDirection dir, final ResolutionKey key, final String boToRelName, final String relToBoName,
			final String boWhere, final String relWhere, final Collection<String> boSelectSet,
			final Collection<String> relSelectSet, final int depth) throws MatrixException {
		final LinkedMultiValuedMap<String, PhysicalExpandResultEntry> physicalExpandEntries = new LinkedMultiValuedMap<>();
		final Map<String, WSIObjectReference> pidRefMap = new HashMap<>();

		final Map<String, ContentIdAndRepoId> rootCids = VersionControlServices
				.getContentIdsAndRepoIdsFromPhysicalids(context, roots);
		// Remove rejected (obsolete) versions
		final Map<String, WSIObjectReference> rootRefs = WSIServices.applyKeyOnContentIdAndRepoId(context,
				rootCids.values(), key);
		rootRefs.values().stream().forEach(r -> {
			pidRefMap.put(r.getPhysicalId(), r);
		});

		final Map<String, BusinessObjectWithSelect> pidBoMap = new HashMap<>();
		final Map<String, RelationshipWithSelect> pidRelMap = new HashMap<>();
		// Each selectable and where expression goes through checkSelectWhereExpression before
		// being placed in a query string.
		for (final String select : boSelectSet) {
			WSIBusinessObjectQuery.checkSelectWhereExpression(select);
		}
		for (final String select : relSelectSet) {
			WSIBusinessObjectQuery.checkSelectWhereExpression(select);
		}

		if (boWhere != null) {
			WSIBusinessObjectQuery.checkSelectWhereExpression(boWhere);
		}
		if (relWhere != null) {
			WSIBusinessObjectQuery.checkSelectWhereExpression(relWhere);
		}
		// Add minimum selectables
		final Set<String> boSelect = new HashSet<>(boSelectSet);
		boSelect.add(SELECTABLE_PHYSICALID);
		boSelect.add("logicalid");
		boSelect.add("majorid");
		boSelect.add("type");
		boSelect.add("cestamp");
		final Set<String> relSelect = new HashSet<>(relSelectSet);
		relSelect.add(SELECTABLE_PHYSICALID);
		relSelect.add("logicalid");
		relSelect.add("majorid");
		relSelect.add("type");
		relSelect.add("cestamp");

		// Perform recursive expand of the roots
		int expandDepth = depth;
		// A depth of zero or less means no limit.
		if (expandDepth <= 0) {
			expandDepth = Integer.MAX_VALUE;
		}

		// Keep only the roots matching the resolution key
		final Collection<ContentIdAndRepoId> forwardedRoots = new ArrayList<>(rootRefs.size());
		final List<String> forwardedRootPids = new ArrayList<>(rootRefs.size());
		// Roots rejected by the key are dropped here with a warning, so the iterator only starts
		// from roots that carry a resolved reference.
		for (final Map.Entry<String, ContentIdAndRepoId> e : rootCids.entrySet()) {
			final String cid = e.getValue().getContentId();
			final String rpid = e.getKey();
			if (rootRefs.containsKey(cid)) {
				forwardedRoots.add(e.getValue());
				forwardedRootPids.add(rpid);
				continue;
			}

			LOGGER.warn("Root BO {} did not match provided key {}, removing from the expand", rpid, key);
		}

		internalExpand(context, forwardedRoots, dir, key, boToRelName, relToBoName, boWhere, relWhere, boSelect,
				relSelect, physicalExpandEntries, pidRefMap, pidBoMap, pidRelMap, expandDepth, true);
		return new WSIExpandIterator(forwardedRootPids, physicalExpandEntries, pidRefMap, pidBoMap, pidRelMap, dir);
	}

	/**
	 * Internal (recursive) method of the expand
	 *
	 * @param context                 The ENOVIA Context
	 * @param rootCids                The expand roots content IDs
	 * @param dir                     The direction of the expand
	 * @param key                     The ResolutionKey
	 * @param boToRelName             The relationship name of BO to REL
	 * @param relToBoName             The relationship name of REL to BO
	 * @param boWhere                 The BO where expression
	 * @param relWhere                The REL where expression
	 * @param boSelect                The BO selectables
	 * @param relSelect               The REL selectables
	 * @param physicalExpandEntries   Physical expand entries to fill-in
	 * @param pidRefMap               Map to link a physical ID to a WSIObjectReference
	 * @param pidBoMap                Map to link a physical ID to a BusinessObjectWithSelect
	 * @param pidRelMap               Map to link a physical ID to a RelationshipWithSelect
	 * @param expandDepth             The expand depth
	 * @param rootsApplied            Are roots key-applied
	 * @throws MatrixException
	 */
	private static void internalExpand(final Context context, final Collection<ContentIdAndRepoId> rootCids,
			final ExpandDirection dir, final ResolutionKey key, final String boToRelName, final String relToBoName,
			final String boWhere, final String relWhere, final Collection<String> boSelect,
			final Collection<String> relSelect,
			final LinkedMultiValuedMap<String, PhysicalExpandResultEntry> physicalExpandEntries,
			final Map<String, WSIObjectReference> pidRefMap, final Map<String, BusinessObjectWithSelect> pidBoMap,
			final Map<String, RelationshipWithSelect> pidRelMap, final int expandDepth, final boolean rootsApplied)
			throws MatrixException {
		if (expandDepth <= 0 || rootCids.isEmpty()) {
			// Retrieve roots
			final Map<String, WSIObjectReference> rootRefs = WSIServices.applyKeyOnContentIdAndRepoId(context,
					rootCids, key);
			// Stop case: depth exhausted or no targets left. No further links are followed; only
			// the select data of the last level's objects is loaded so the iterator can build
			// their nodes.
			final String[] rpids = rootRefs.values().stream().map(WSIObjectReference::getPhysicalId)
					.collect(Collectors.toList()).toArray(new String[rootRefs.size()]);
			final StringList bSelects = new StringList();
			bSelects.addAll(boSelect);
			final BusinessObjectWithSelectList res = BusinessObject.getSelectBusinessObjectData(context, rpids,
					bSelects);
			res.getTypedList().forEach(d -> {
				// Add to physical map for final iterator
				pidBoMap.put(d.getSelectData(SELECTABLE_PHYSICALID), d);
			});
			return;
		}

		// Retrieve roots
		final Map<String, WSIObjectReference> rootRefs = rootsApplied ? pidRefMap
				: WSIServices.applyKeyOnContentIdAndRepoId(context, rootCids, key);
		if (!rootsApplied) {
			// Add on pidRefMap. In the case rootApplied is true, it has already been filled
			// by the initial call
			rootRefs.values().stream().forEach(r -> {
				pidRefMap.put(r.getPhysicalId(), r);
			});
		}

		// Retrieve roots physical ID
		final Map<String, Set<String>> rootPids = VersionControlServices.getPhysicalIdsFromContentids(context,
				rootCids.stream().map(ContentIdAndRepoId::getContentId).collect(Collectors.toSet()));
		// Direct links lookup
		final Map<String, String> links = boToRelPhysicalHalfExpand(context,
				rootPids.values().stream().flatMap(Set::stream).collect(Collectors.toList()), dir, boToRelName, pidBoMap,
				boSelect);

		// Retrieve relationships content IDs
		final Map<String, ContentIdAndRepoId> relCids = VersionControlServices.getContentIdsAndRepoIdsFromPhysicalids(context,
				links.keySet());
		// Perform a resolution key for each of them, and clear all rejected rels
		final Map<String, WSIObjectReference> relRefs = WSIServices.applyKeyOnContentIdAndRepoId(context,
				relCids.values(), key);
		// Post-filter REL
		Map<String, String> postFilteredLinks = links.entrySet().stream()
				.filter(e -> relRefs.containsKey(relCids.get(e.getKey()).getContentId()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		if (relWhere != null) {
			final Set<String> postFilteredPids = filterRelationships(context,
					relRefs.values().stream().map(WSIObjectReference::getPhysicalId).collect(Collectors.toSet()),
					relWhere);
			// Only relationships that passed both the resolution key and relWhere are kept. Links
			// rejected by the key are not part of relRefs, so they never reach this map.
			postFilteredLinks = postFilteredLinks.entrySet().stream()
					.filter(e -> postFilteredPids
							.contains(relRefs.get(relCids.get(e.getKey()).getContentId()).getPhysicalId()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}

		// And finally, perform the relationship-to-BO half expand
		List<PhysicalExpandResultEntry> expand = relToBOPhysicalHalfExpand(context, postFilteredLinks, dir,
				relToBoName, pidRelMap, relSelect);

		// Retrieve targets BO content IDs
		final Map<String, ContentIdAndRepoId> boCids = VersionControlServices
				.getContentIdsAndRepoIdsFromPhysicalids(context,
						expand.stream().map(e -> e._targetPid).collect(Collectors.toSet()));
		// Perform a resolution key, during which it is possible to get rejected result
		final Map<String, WSIObjectReference> boRefs = WSIServices.applyKeyOnContentIdAndRepoId(context,
				boCids.values(), key);

		// Replace physical IDs on expand result, and remove all rejected results for
		// the expand
		final Map<String, ContentIdAndRepoId> targetCids = new HashMap<>();
		final Iterator<PhysicalExpandResultEntry> iter = expand.iterator();
		while (iter.hasNext()) {
			final PhysicalExpandResultEntry r = iter.next();

			// Every target pid was passed to the content-ID lookup above, so a missing key entry
			// means the resolution key rejected that target's version; the whole entry is dropped
			// rather than kept with a null reference.
			final WSIObjectReference rejectedBo = boRefs.get(boCids.get(r._targetPid).getContentId());
			if (rejectedBo == null) {
				iter.remove();
				continue;
			}

			// Replace target physical ID with released one
			targetCids.put(rejectedBo.getPhysicalId(), boCids.get(r._targetPid));
			r._targetPid = rejectedBo.getPhysicalId();
		}

		// Post-filter BO
		if (boWhere != null) {
			final Set<String> filteredTargets = filterBusinessObjects(context,
					expand.stream().map(e -> e._targetPid).collect(Collectors.toSet()), boWhere);
			expand = expand.stream().filter(e -> filteredTargets.contains(e._targetPid)).collect(Collectors.toList());
		}

		// Compute next roots content IDs for sub-expand
		final List<ContentIdAndRepoId> nextRootsCid = expand.stream().map(e -> e._targetPid).map(targetCids::get)
				.collect(Collectors.toList());
		expand.forEach(e -> {
			// Entries are grouped by origin pid. The iterator walks the tree by looking up each
			// target pid as the next origin.
			physicalExpandEntries.put(e._originPid, e);
			pidRefMap.put(e._relPid, relRefs.get(relCids.get(e._relPid).getContentId()));
			pidRefMap.put(e._targetPid, boRefs.get(targetCids.get(e._targetPid).getContentId()));
		});
		// Recursively expand next roots
		internalExpand(context, nextRootsCid, dir, key, boToRelName, relToBoName, boWhere, relWhere, boSelect, relSelect,
				physicalExpandEntries, pidRefMap, pidBoMap, pidRelMap, expandDepth - 1, false);
	}

	/**
	 * Perform a half physical expand from a BO to its relationship, by filling-in a
	 * map of {@code RelationshipPhysicalID, BOPhysicalID} linking them, as well as
	 * filling the selectData maps.
	 *
	 * @param context   The ENOVIA context
	 * @param bosPid    The root BO physical IDs
	 * @param dir       The direction of the expand
	 * @param relName   The name of the relationship to expand to
	 * @param pidBoMap  The map to fill-in with BO physical IDs as key, and their
	 *                  BusinessObjectWithSelect as value
	 * @param boSelect  The BO selectables to include in the result
	 * @return The map of RelationshipPhysicalID as map keys, and BOPhysicalID as
	 *         map values. It is important to note that RelationshipPhysicalID keys
	 *         are guaranteed unique, but not BOPhysicalID values.
	 * @throws MatrixException
	 */
	private static Map<String, String> boToRelPhysicalHalfExpand(final Context context, final List<String> bosPid,
			final ExpandDirection dir, final String relName, final Map<String, BusinessObjectWithSelect> pidBoMap,
			final Collection<String> boSelect) throws MatrixException {
		final StringBuilder sb = new StringBuilder();
		// The BO side uses the expand direction as given. The relationship side uses the opposite
		// end, so for FROM this selects from[rel].physicalid and then to[rel].physicalid.
		sb.append(dir.equals(ExpandDirection.FROM) ? "from[" : "to[");
		sb.append(relName);
		sb.append("].physicalid");

		final StringList sl = new StringList();
		sl.addAll(boSelect);
		sl.add(sb.toString());
		BusinessObjectWithSelectList bol = BusinessObject.getSelectBusinessObjectData(context,
				bosPid.toArray(new String[bosPid.size()]), sl, false);

		final Map<String, String> res = new HashMap<>();
		for (final BusinessObjectWithSelect objBo : bol) {
			final String boPid = objBo.getSelectData(SELECTABLE_PHYSICALID);
			pidBoMap.put(boPid, objBo);

			// Add link
			final StringList bsl = objBo.getSelectDataList(sb.toString());
			if (bsl != null) {
				// A relationship belongs to only one BO at this end, so its pid is a unique key.
				// Several relationships can still point back to the same BO.
				bsl.toList().forEach(lid -> res.put(lid, boPid));
			}
		}
		return res;
	}

	/**
	 * See
	 * {@link #boToRelPhysicalHalfExpand(Context, List, ExpandDirection, String, Map, Collection)}.
	 * This method performs the opposite operation on relationships to return their
	 * linked BO.
	 *
	 * @param context     The ENOVIA context
	 * @param relBoMap    The map of relationship physical IDs to BO physical IDs to
	 *                    expand on relationships
	 * @param dir         The direction of the expand
	 * @param relName     The name of the relationship to expand to
	 * @param pidRelMap   The map to fill-in with relationship physical IDs as map
	 *                    keys, and their RelationshipWithSelect as value
	 * @param relSelect   The relationship selectables to include in the result
	 * @return The List of PhysicalExpandResultEntry under a form of
	 *         {@code BOPhysicalID;RelationshipPhysicalID;OtherEndBOPhysicalID}
	 * @throws MatrixException
	 */
	private static List<PhysicalExpandResultEntry> relToBOPhysicalHalfExpand(final Context context,
			final Map<String, String> relBoMap, final ExpandDirection dir, final String relName,
			final Map<String, RelationshipWithSelect> pidRelMap, final Collection<String> relSelect) throws MatrixException {
		final StringBuilder sb = new StringBuilder();
		sb.append(dir.equals(ExpandDirection.FROM) ? "to[" : "from[");
		sb.append(relName);
		sb.append("].physicalid");

		final StringList sl = new StringList();
		sl.addAll(relSelect);
		sl.add(sb.toString());
		RelationshipWithSelectList rsl = Relationship.getSelectRelationshipData(context,
				relBoMap.keySet().toArray(new String[relBoMap.size()]), sl, false);

		final List<PhysicalExpandResultEntry> res = new ArrayList<>();
		for (final RelationshipWithSelect rel : rsl) {
			final String relPid = rel.getSelectData(SELECTABLE_PHYSICALID);
			pidRelMap.put(relPid, rel);

			// Add link
			final String bsl = rel.getSelectData(sb.toString());
			// A relationship with no BO at the selected end is skipped and produces no entry.
			if (bsl != null && !bsl.isEmpty()) {
				res.add(new PhysicalExpandResultEntry(relBoMap.get(relPid), relPid, bsl));
			}
		}
		return res;
	}

	/**
	 * Perform a query on business objects to filter them against where, returning
	 * the matching objects as physical IDs
	 *
	 * @param context The ENOVIA context
	 * @param boPids  Initial set of BO PID to filter
	 * @param where   The expression to apply on the set of BO
	 * @return The matched BO physical IDs
	 * @throws MatrixException
	 */
	private static Set<String> filterBusinessObjects(final Context context, final Set<String> boPids, final String where)
			throws MatrixException {
		final Query query = new Query();
		final StringBuilder whereExpr = new StringBuilder();
		// The candidate pids are joined into a single matchlist with ',' as separator and ANDed
		// with the caller's expression. An empty set gives an empty matchlist.
		whereExpr.append(SELECTABLE_PHYSICALID).append(" matchlist '").append(boPids.stream().collect(Collectors.joining(","))).append("' ',' AND (").append(where).append(")");
		query.setWhereExpression(whereExpr.toString());
		final StringList queryResult = new StringList(1);
		queryResult.add(SELECTABLE_PHYSICALID);

		final QueryIterator it = query.getIterator(context, queryResult, PAGE_SIZE);
		final Set<String> result = new HashSet<>();
		try {
			while (it.hasNext()) {
				result.add(it.next().getSelectData(SELECTABLE_PHYSICALID));
			}
		} finally {
			// The iterator is closed in finally so the paged query is released even if reading a
			// page throws.
			it.close();
		}
		return result;
	}

	/**
	 * Perform a query on relationships to filter them against where, and return
	 * the matching relationships as physical IDs
	 *
	 * @param context The ENOVIA context
	 * @param relPids Initial set of REL physical IDs
	 * @param where   The expression to apply on the set of REL
	 * @return The matched REL physical IDs
	 * @throws MatrixException
	 */
	private static Set<String> filterRelationships(final Context context, final Set<String> relPids, final String where)
			throws MatrixException {
		final RelationshipQuery query = new RelationshipQuery();
		final StringBuilder whereExpr = new StringBuilder();
		whereExpr.append(SELECTABLE_PHYSICALID).append(" matchlist '").append(relPids.stream().collect(Collectors.joining(","))).append("' ',' AND (").append(where).append(")");
		query.setWhereExpression(whereExpr.toString());
		final StringList queryResult = new StringList(1);
		queryResult.add(SELECTABLE_PHYSICALID);

		final RelationshipQueryIterator it = query.getIterator(context, queryResult, PAGE_SIZE);
		final Set<String> result = new HashSet<>();
		try {
			while (it.hasNext()) {
				result.add(it.next().getSelectData(SELECTABLE_PHYSICALID));
			}
		} finally {
			it.close();
		}
		return result;
	}

	// ++ Internal classes ++

	/**
	 * The expand iterator
	 */
	private static class WSIExpandIterator implements WSIExpandNodeIterator {

		private Iterator<String> _rootPidIter;
		private Deque<Iterator<PhysicalExpandResultEntry>> _rootExpandIterStack;
		private LinkedMultiValuedMap<String, PhysicalExpandResultEntry> _physicalExpandEntries;
		private Map<String, WSIObjectReference> _pidRefMap;
		private ExpandDirection _dir;
		private Map<String, BusinessObjectWithSelect> _pidBoMap;
		private Map<String, RelationshipWithSelect> _pidRelMap;

		/**
		 * Instanciate an iterator over the expand results
		 *
		 * @param rootPids
		 * @param expandEntries
		 * @param pidRefMap
		 * @param pidBoMap
		 * @param pidRelMap
		 * @param dir
		 */
		WSIExpandIterator(final Collection<String> rootPids,
				final LinkedMultiValuedMap<String, PhysicalExpandResultEntry> expandEntries,
				final Map<String, WSIObjectReference> pidRefMap,
				final Map<String, BusinessObjectWithSelect> pidBoMap,
				final Map<String, RelationshipWithSelect> pidRelMap,
				final ExpandDirection dir) {
			this._rootPidIter = rootPids.iterator();
			this._rootExpandIterStack = new ArrayDeque<>();
			this._physicalExpandEntries = expandEntries;
			this._pidRefMap = pidRefMap;
			this._dir = dir;
			this._pidBoMap = pidBoMap;
			this._pidRelMap = pidRelMap;
		}

		/*
		 * (non-Javadoc) WSI iterator methods
		 */

		@Override
		public boolean hasNext() {
			// Exhausted iterators may still be on the stack, so every level is checked rather than
			// only the top.
			return this._rootPidIter.hasNext() || this._rootExpandIterStack.stream().anyMatch(Iterator::hasNext);
		}

		@Override
		public WSIExpandNode next() {
			// First, drop exhausted levels from the top of the stack
			while (!this._rootExpandIterStack.isEmpty() && !this._rootExpandIterStack.peek().hasNext()) {
				this._rootExpandIterStack.pop();
			}
			if (this._rootExpandIterStack.isEmpty()) {
				final String rootPid = this._rootPidIter.next();
				final Collection<PhysicalExpandResultEntry> res = this._physicalExpandEntries.get(rootPid);
				// The root's children are pushed even if none exist; an empty iterator is popped
				// on the next call.
				this._rootExpandIterStack.push(res.iterator());
				// A root node has no incoming relationship and level 0.
				return new WSIExpandNode(null, new WSIBusinessObject(this._pidBoMap.get(rootPid), this._pidRefMap.get(rootPid)), 0);
			}

			final PhysicalExpandResultEntry res = this._rootExpandIterStack.peek().next();
			// For each entry, push incoming relation and outgoing BO

			// 1/ Relationship
			final String relPid = res._relPid;
			final WSIObjectReference relRef = this._pidRefMap.get(relPid);

			// 2/ Outgoing BO
			final String _targetPid = res._targetPid;
			final WSIObjectReference relTargetRef = this._pidRefMap.get(_targetPid);

			// Origin and target are swapped for TO so the relationship always reports its real
			// from and to ends, whichever way the expand ran.
			final String from, to;
			if (this._dir.equals(ExpandDirection.FROM)) {
				from = res._originPid;
				to = _targetPid;
			} else {
				from = _targetPid;
				to = res._originPid;
			}
			final WSIExpandNode node = new WSIExpandNode(
					new WSIRelationship(this._pidRelMap.get(relPid), relRef, this._pidRefMap.get(from).getContentId(),
							this._pidRefMap.get(to).getContentId()),
					new WSIBusinessObject(this._pidBoMap.get(_targetPid), relTargetRef), this._rootExpandIterStack.size());
			final Collection<PhysicalExpandResultEntry> sub = this._physicalExpandEntries.get(_targetPid);
			// Leaf targets push nothing, which keeps the stack size equal to the current depth.
			if (sub != null && !sub.isEmpty()) {
				this._rootExpandIterStack.push(sub.iterator());
			}
			return node;
		}

		@Override
		public void close() throws Exception {
			// Nothing to release
		}
	}
}
