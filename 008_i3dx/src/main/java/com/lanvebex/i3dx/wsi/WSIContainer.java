package com.lanvebex.i3dx.wsi;

import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.model.IterationContent;
import com.calnera.vplm.versioning.model.StagingEntry;
import com.calnera.vplm.versioning.service.RepositoryLifecycleServices;
import com.calnera.vplm.versioning.service.SessionServices;
import com.calnera.vplm.versioning.service.VersionControlServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * All objects are keyed by content id. The indexes map an end's content id to relationship content
 * ids, and _pidCidMap maps a physical id to its content id.
 */
public class WSIContainer {
	private final XLogger LOGGER = XLoggerFactory.getXLogger(WSIContainer.class);

	private Map<String, WSIBusinessObject> _bos = new HashMap<>();
	private Map<String, WSIRelationship> _rels = new HashMap<>();
	private MultiValuedMap<String, String> _toIdx = new MultiValuedMap<>();
	private MultiValuedMap<String, String> _fromIdx = new MultiValuedMap<>();
	private Map<String, String> _pidCidMap = new HashMap<>();

	private String _sessionId;
	private ResolutionKey _key;

	private WSIContainer(String sessionId) throws MatrixException {
		this._sessionId = sessionId;
		_key = new ResolutionKey(new HashMap<>(), Collections.emptyList());
	}

	/**
	 * Initialize a WSI Container with a resolution key
	 *
	 * @param context
	 * @param key
	 * @throws MatrixException
	 */
	public WSIContainer(Context context, ResolutionKey key) throws MatrixException {
		this._key = key;
	}

	/**
	 * Initialize a WSI Container with a resolution key and occurrences. The occurrences will be added
	 *
	 * @param context
	 * @param key
	 * @param sets occurrences to be added
	 * @throws MatrixException
	 */
	@SafeVarargs
	public WSIContainer(Context context, ResolutionKey key, Set<WSIOccurrence>... sets) throws MatrixException {
		this._key = key;
		addOccurrences(context, key, Arrays.stream(sets).flatMap(Set::stream).collect(Collectors.toSet()));
	}

	/**
	 * Create a new WSI Container on a newly created session
	 *
	 * @param context context
	 * @param sessionName A session Name
	 * @return A WSI Container ready to be updated with checkin
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public static WSIContainer createNewSession(Context context, String sessionName) throws MatrixException {
		return new WSIContainer(SessionServices.createSession(context, sessionName));
	}

	/**
	 * Open an existing session, load iterations and staging entries and build instances of WSI Business Object and relationships
	 *
	 * @param context
	 * @param sessionName
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public WSIContainer(Context context, String sessionName) throws MatrixException {
		this._sessionId = SessionServices.getSessionIdFromName(context, sessionName);
		final CommitReference sessionref = SessionServices.loadSession(context, sessionName);
		Map<String, Iteration> iterations = VersionControlServices.getIterationsFromCommitReference(context, sessionref);

		VersionControlServices.checkout(context, iterations.values());

		// Collectors.toMap throws if two iterations list the same physical id.
		Map<String, String> contentIds = iterations.values().stream().map(Iteration::getContent).flatMap(Collection::stream).collect(Collectors.toMap(IterationContent::getPhysicalId, IterationContent::getContentId));
		String[] pids = contentIds.keySet().toArray(new String[contentIds.size()]);
		// Collectors.toMap throws if two iterations share a repository id, so there is at most one
		// iteration per repository.
		Map<String, Iteration> iterationsByRepo = iterations.values().stream().collect(Collectors.toMap(Iteration::getRepoId, Function.identity()));
		_key = new ResolutionKey(iterationsByRepo, new ArrayList<>());

		Map<String, String> repoIdByPid = new HashMap<>();
		for (Iteration ite : iterations.values()) {
			for (String pid : ite.getContentAsPhysicalid()) {
				repoIdByPid.put(pid, ite.getRepoId());
			}
		}

		// Every content pid is first queried as a business object. Pids that return data as
		// objects are treated as objects, and the rest are loaded as relationships.
		BusinessObjectWithSelectList boSelectList = BusinessObject.getSelectBusinessObjectData(context, pids, Constants.MANDATORY_SELECTABLES_BO);
		HashSet<String> boPids = new HashSet<>();
		boSelectList.getTypedList().stream()
				.filter(bo -> bo.getSelectData("physicalid") != null && !bo.getSelectData("physicalid").isEmpty())
				.map(bo -> {
					String pid = bo.getSelectData("physicalid");
					boPids.add(bo.getSelectData("physicalid"));
					final String repoId = repoIdByPid.get(pid);
					Iteration ite = iterationsByRepo.get(repoId);
					return new WSIBusinessObject(pid,
							bo.getSelectData("logicalid"),
							bo.getSelectData("majorid"),
							bo.getSelectData("type"),
							bo.getSelectData("cestamp"),
							contentIds.get(pid),
							repoId,
							ite.getIterationId(),
							ite.isEditable());
				}).forEach(this::add);
		LOGGER.debug("boPid: (business objects found) {}", boPids);
		// remove pids found because they are not relationships
		Set<String> relPids = new HashSet<>(contentIds.keySet());
		relPids.removeAll(boPids);
		LOGGER.debug("relationships:  {} ", relPids);
		RelationshipWithSelectList relSelectList = Relationship.getSelectRelationshipData(context, relPids.toArray(new String[relPids.size()]), Constants.MANDATORY_SELECTABLES_REL);

		// in order to load the relationships, resolve the content ids of their ends that are not known yet
		List<String> unknownPids = relSelectList.getTypedList().stream().flatMap(rel -> Stream.of(rel.getSelectData("from.physicalid"), rel.getSelectData("to.physicalid")))
				.filter(pid -> !contentIds.containsKey(pid))
				.collect(Collectors.toList());
		LOGGER.debug("uknownPid: {}", unknownPids);
		Map<String, String> addContentIds = VersionControlServices.getContentIdsFromPids(context, unknownPids);
		contentIds.putAll(addContentIds);
		relSelectList.getTypedList().stream()
				.map(rel -> {
					String pid = rel.getSelectData("physicalid");
					Iteration ite = iterationsByRepo.get(repoIdByPid.get(pid));
					return new WSIRelationship(pid,
							rel.getSelectData("logicalid"),
							rel.getSelectData("majorid"),
							rel.getSelectData("type"),
							rel.getSelectData("cestamp"),
							contentIds.get(pid),
							repoIdByPid.get(pid),
							ite.getIterationId(),
							contentIds.get(rel.getSelectData("from.physicalid")),
							contentIds.get(rel.getSelectData("to.physicalid")), ite.isEditable()
					);
				}).forEach(this::add);
	}

	/**
	 * Init a repository associated to a new ID. The ID is the contentid. This will also add the repository
	 * in the session object.
	 *
	 * @param context matrix context
	 * @param type type of repository
	 * @param name name of repository
	 * @param version version of the repository
	 * @return id of the new repository
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public String initAndCheckoutRepo(Context context, String type, String name, String version) throws MatrixException {
		String repoId = WSIServices.initRepo(context, _key, type, name, version);
		// The session entry is only recorded when the container was built from a session.
		if (_sessionId != null) {
			SessionServices.addEntryToSession(context, _sessionId,
					new CommitReference(repoId, _key.getExtension().get(repoId).getBranchId(), "SYSTAG:STAGING"));
		}
		return repoId;
	}

	/**
	 * Register a Business Object already managed in the container
	 *
	 * @param physicalId
	 * @param logicalId
	 * @param majorId
	 * @param type
	 * @param cestamp
	 * @param contentId
	 * @param repoId
	 * @param iterationId
	 * @param editable
	 * @return
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public WSIBusinessObject registerBO(String physicalId, String logicalId, String majorId, String type, String cestamp,
			String contentId, String repoId, String iterationId, boolean editable) throws MatrixException {
		WSIBusinessObject bo = new WSIBusinessObject(physicalId, logicalId, majorId, type, cestamp, contentId, repoId, iterationId, editable);
		add(bo);
		return bo;
	}

	/**
	 * Register a business object load from the repository into the model
	 *
	 * @param context
	 * @param repoId id of the repository
	 * @param physicalid physical id of the object
	 * @return A WSI Business Object
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public WSIBusinessObject registerBO(Context context, String repoId, String physicalid) throws MatrixException {
		return registerBO_internal(context, repoId, new BusinessObject(physicalid).select(context, Constants.MANDATORY_SELECTABLES_BO));
	}

	/**
	 * Register a business object load from the repository into the model
	 * The object is added to the staging, checked-in and registered into the model
	 *
	 * @param context
	 * @param repoId
	 * @param expand
	 * @return
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public WSIBusinessObject registerBO(Context context, String repoId, BusinessObjectWithSelect expand) throws MatrixException {
		if (!expand.getSelectKeys().containsAll(Constants.MANDATORY_SELECTABLES_BO)) {
			throw new MatrixException("missing selectable on business object");
		}
		return registerBO_internal(context, repoId, expand);
	}

	private WSIBusinessObject registerBO_internal(Context context, String repoId, BusinessObjectWithSelect expand) throws MatrixException {
		final String pid = expand.getSelectData("physicalid");
		// Each registration gets a fresh random content id, so registering the same physical id
		// twice leaves two entries in the container.
		String cid = UUID.getNewUUIDHEXString();
		StagingEntry staging = WSIServices.getStaging(context, _key, repoId);
		staging.registerAddedContent(pid, cid);
		// Checkin runs before the ends are checked below, so a missing end still leaves the
		// content checked in.
		VersionControlServices.checkin(context, Collections.singleton(staging));
		final WSIBusinessObject bo = new WSIBusinessObject(expand, new WSIObjectReference(pid, cid, repoId, staging.getIterationId(), true));
		add(bo);
		return bo;
	}

	/**
	 * Register a new Relationship into the container
	 *
	 * @param context
	 * @param repoId
	 * @param pid
	 * @return
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public WSIRelationship registerRel(Context context,
			String repoId, String pid) throws MatrixException {
		return registerRel_internal(context, repoId,
				(RelationshipWithSelect) Relationship.getSelectRelationshipData(context, new String[] {pid}, Constants.MANDATORY_SELECTABLES_REL).firstElement());
	}

	/**
	 * Register a new Relationship into the container
	 *
	 * @param physicalId
	 * @param logicalId
	 * @param majorId
	 * @param type
	 * @param cestamp
	 * @param contentId
	 * @param repoId
	 * @param iterationId
	 * @param fromCid cid of the from business object
	 * @param toCid cid of the to business object
	 * @param editable
	 * @return
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public WSIRelationship registerRel(String physicalId, String logicalId, String majorId, String type, String cestamp,
			String contentId, String repoId, String iterationId, String fromCid, String toCid, boolean editable) throws MatrixException {
		// Both ends must already be registered by content id before the relationship is accepted.
		if (!_bos.containsKey(fromCid)) throw new MatrixException("FROM business object " + fromCid + " not found");
		if (!_bos.containsKey(toCid)) throw new MatrixException("TO business object " + toCid + " not found");
		WSIRelationship rel = new WSIRelationship(physicalId, logicalId, majorId, type, cestamp, contentId, repoId, iterationId, fromCid, toCid, editable);
		add(rel);
		return rel;
	}

	/**
	 * Register a new relationship into the container
	 *
	 * @param context matrix context
	 * @param repoId repository where the object will be checked-in
	 * @param expand WS_Expand object of the relationship
	 * @return A WSI Relationship
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public WSIRelationship registerRel(Context context, String repoId, RelationshipWithSelect expand) throws MatrixException {
		if (!expand.getSelectKeys().containsAll(Constants.MANDATORY_SELECTABLES_REL)) {
			throw new MatrixException("missing selectable on relationship");
		}
		return registerRel_internal(context, repoId, expand);
	}

	private WSIRelationship registerRel_internal(Context context, String repoId, RelationshipWithSelect expand) throws MatrixException {
		final String pid = expand.getSelectData("physicalid");
		final String cid = UUID.getNewUUIDHEXString();
		final StagingEntry staging = WSIServices.getStaging(context, _key, repoId);
		staging.registerAddedContent(pid, cid);
		VersionControlServices.checkin(context, Collections.singleton(staging));

		// The ends are looked up by physical id, so both end objects must already have been added
		// to this container.
		final String fromCid = _pidCidMap.get(expand.getSelectData("from.physicalid"));
		if (fromCid == null) {
			throw new MatrixException("from object is not in the Container");
		}
		final String toCid = _pidCidMap.get(expand.getSelectData("to.physicalid"));
		if (toCid == null) {
			throw new MatrixException("to object is not in the Container");
		}

		WSIRelationship rel = new WSIRelationship(pid,
				expand.getSelectData("logicalid"),
				expand.getSelectData("majorid"),
				expand.getSelectData("type"),
				expand.getSelectData("cestamp"),
				cid,
				repoId,
				_key.getExtension().get(repoId).getIterationId(),
				fromCid,
				toCid, true);
		add(rel);
		return rel;
	}

	/**
	 * Register a new composee in the container. Not supported yet
	 *
	 * @param context
	 * @param repoId
	 * @param fromphysicalid
	 * @param type
	 * @return
	 * @throws MatrixException always
	 */
	public WSIAbstractObject registerComposee(Context context, String repoId, String fromphysicalid, String type) throws MatrixException {
		// This always throws.
		throw new MatrixException("WSIContainer.registerComposee() not supported yet.");
	}

	/**
	 * This register the object contained in the WSI Object for update.
	 * Updated is set to the staging and is immediatly checked-in
	 *
	 * @param context matrx context
	 * @param obj object that has been updated
	 * @throws MatrixException
	 * @deprecated
	 */
	@Deprecated
	public void registerObjectForUpdate(Context context, WSIAbstractObject obj) throws MatrixException {
		StagingEntry staging = WSIServices.getStaging(context, _key, obj.getRepoId());
		staging.registerUpdatedContent(obj.getPhysicalId(), obj.getContentId());
		VersionControlServices.checkin(context, Collections.singleton(staging));
	}

	/**
	 * This will commit repo on server side.
	 *
	 * @param context
	 * @param repoIds
	 * @param comment
	 * @throws Exception
	 * @deprecated
	 */
	@Deprecated
	public void commitRepos(Context context, Collection<String> repoIds, String comment) throws Exception {
		RepositoryLifecycleServices.commitWithContentSharing(context,
				repoIds.stream().map(repoId -> _key.getExtension().get(repoId)).collect(Collectors.toList()),
				comment,
				false);
	}

	/************************************************************************************************************************************
	 * 	Model methods
	 ***********************************************************************************************************************************/

	/**
	 * Retrieve the list of all root elements, as a list of root content id
	 *
	 * @return list of all roots content id
	 */
	public List<String> getAllRootsCIds() {
		return getAllRootCIdsStream().collect(Collectors.toList());
	}

	/**
	 * Retrieve the list of all root elements
	 *
	 * @return
	 */
	public List<WSIBusinessObject> getAllRoots() {
		return getAllRootCIdsStream().map(_bos::get).collect(Collectors.toList());
	}

	/**
	 * A root is the from end of some relationship that is never a to end. A business object with
	 * no relationships at all is not a root.
	 */
	private Stream<String> getAllRootCIdsStream() {
		return _rels.values().stream()
				.map(WSIRelationship::getFromCid)
				.filter(cid -> !_toIdx.containsKey(cid))
				.distinct();
	}

	/**
	 * Collection of all relationships in the container
	 */
	public Collection<WSIRelationship> getRelationships() {
		return Collections.unmodifiableCollection(_rels.values());
	}

	/**
	 * Collection of all business objects in the container
	 *
	 * @return
	 */
	public Collection<WSIBusinessObject> getBusinessObjects() {
		return Collections.unmodifiableCollection(_bos.values());
	}

	/**
	 * Add new business object to the container
	 *
	 * @param bo
	 */
	public void add(WSIBusinessObject bo) {
		// A second object with the same content id replaces the first one. Its physical id mapping
		// is overwritten as well.
		_bos.put(bo.getContentId(), bo);
		_pidCidMap.put(bo.getPhysicalId(), bo.getContentId());
	}

	/**
	 * Add new relationship to the container.
	 * Add also indexes
	 *
	 * @param rel
	 */
	public void add(WSIRelationship rel) {
		// The indexes only grow. Re-adding a relationship with the same content id appends
		// duplicate index entries.
		_rels.put(rel.getContentId(), rel);
		_fromIdx.put(rel.getFromCid(), rel.getContentId());
		_toIdx.put(rel.getToCid(), rel.getContentId());
		_pidCidMap.put(rel.getPhysicalId(), rel.getContentId());
	}

	/**
	 * Return the list of relationships connected to the business object as source object
	 *
	 * @param bo
	 * @return
	 */
	public List<WSIRelationship> getRelsFrom(WSIBusinessObject bo) {
		return _fromIdx.get(bo.getContentId()).stream().map(_rels::get).collect(Collectors.toList());
	}

	/**
	 * Return the list of relationships connected to the business object as target object
	 *
	 * @param bo
	 * @return
	 */
	public List<WSIRelationship> getRelsTo(WSIBusinessObject bo) {
		return _toIdx.get(bo.getContentId()).stream().map(_rels::get).collect(Collectors.toList());
	}

	/**
	 * Return the source business object
	 *
	 * @param rel relationship connected to the source bo
	 * @return
	 */
	public WSIBusinessObject getBOFrom(WSIRelationship rel) {
		return _bos.get(rel.getFromCid());
	}

	/**
	 * Return the target business object
	 *
	 * @param rel
	 * @return
	 */
	public WSIBusinessObject getBOTo(WSIRelationship rel) {
		return _bos.get(rel.getToCid());
	}

	/**
	 * Expand a business object.
	 * <p>This is a iterator returning WSIExpandNode (relation, bo). The iteration is based on the depth first algorithm
	 *
	 * @param rootCid The CID of the root element
	 * @param direction Direction of the iterator. FROM (downsream) or TO (upstream)
	 * @param maxLevel Maximum level, unlimited when not positive
	 * @return An iterator on the tree
	 */
	public Iterator<WSIExpandNode> expandBO(String rootCid, WSIExpandServices.ExpandDirection direction, int maxLevel) {
		return new WSIExpandNodeIterator(rootCid, direction, maxLevel);
	}

	private class WSIExpandNodeIterator implements Iterator<WSIExpandNode> {
		private Deque<Iterator<String>> _stack = new LinkedList<>();
		private int _maxLevel;
		private WSIExpandServices.ExpandDirection _direction;
		private String _rootCid;
		private boolean _isFirstCall = true;

		private WSIExpandNodeIterator(String rootCid, WSIExpandServices.ExpandDirection direction, int maxLevel) {
			this._direction = direction;
			this._maxLevel = maxLevel;
			// A zero or negative maxLevel means no depth limit.
			if (_maxLevel <= 0) _maxLevel = Integer.MAX_VALUE;
			this._rootCid = rootCid;
		}

		@Override
		public boolean hasNext() {
			// Each pending child list is checked, not just the top one, so exhausted iterators
			// still on the stack do not end the walk early.
			return _isFirstCall || _stack.stream().anyMatch(Iterator::hasNext);
		}

		@Override
		public WSIExpandNode next() {
			if (_isFirstCall) {
				// first call, return the root
				_isFirstCall = false;

				List<String> relList;
				// add the iterator on the root
				relList = WSIExpandServices.ExpandDirection.FROM.equals(_direction) ? _fromIdx.get(_rootCid) : _toIdx.get(_rootCid);
				if (!relList.isEmpty()) {
					_stack.push(relList.iterator());
				}
				return new WSIExpandNode(null, _bos.get(_rootCid), 0);
			} else {
				// Exhausted child lists are popped first, so the top of the stack always has a
				// relationship ready or the walk is over.
				while (!_stack.isEmpty() && !_stack.peek().hasNext()) {
					_stack.pop();
				}
				if (_stack.isEmpty()) throw new NoSuchElementException();
				// The stack depth before descending is the level. For example, the root's own
				// children come from one stack entry and so are at level 1.
				int level = _stack.size();

				String relId = _stack.peek().next();
				WSIRelationship rel = _rels.get(relId);
				String targetCid;
				// A FROM expand walks toward the relationship's to end, and a TO expand walks
				// toward its from end.
				targetCid = WSIExpandServices.ExpandDirection.FROM.equals(_direction) ? rel.getToCid() : rel.getFromCid();
				// If the target content id has no registered business object, bo is null, and the
				// walk goes on through the indexes by the target content id.
				WSIBusinessObject bo = _bos.get(targetCid);

				// Descending stops once the stack reaches _maxLevel. With maxLevel 2, level-2
				// nodes are returned, but their children are never pushed.
				if (_stack.size() < _maxLevel) {
					List<String> relList;
					if (WSIExpandServices.ExpandDirection.FROM.equals(_direction))
						relList = _fromIdx.get(targetCid);
					else
						relList = _toIdx.get(targetCid);
					if (!relList.isEmpty()) {
						_stack.push(relList.iterator());
					}
				}
				return new WSIExpandNode(rel, bo, level);
			}
		}

	}

	/**
	 * Add a list of occurrences to the container.
	 *
	 * @param context matrix context
	 * @param key resolution key
	 * @param occurrences all occurrences to be added
	 * @throws MatrixException
	 */
	private void addOccurrences(Context context, ResolutionKey key, Collection<WSIOccurrence> occurrences) throws MatrixException {
		Set<String> cidSet = new HashSet<>();
		Map<String, WSIServices.RelEnds> relationshipEnds = new HashMap<>();

		for (WSIOccurrence occ : occurrences) {
			// For example, the path [bo1, relA, bo2, relB, bo3] gives bo1, bo2 and bo3 as objects,
			// relA ending at bo1 to bo2, and relB ending at bo2 to bo3.
			List<String> cidPath = occ.getElementCids();
			boolean isParent = true;
			String relCid = null;
			String parentCid = null;
			for (String cid : cidPath) {
				// the path alternates business object and relationship cids
				if (isParent) {
					cidSet.add(cid);
					// register the relationship between the previous business object and this one
					if (parentCid != null) {
						// A relationship cid seen in several occurrences keeps the ends from the
						// last path that contains it.
						relationshipEnds.put(relCid, new WSIServices.RelEnds(parentCid, cid));
					}
					parentCid = cid;
				} else {
					relCid = cid;
				}
				isParent = !isParent;
			}
		}
		// Business objects are added before relationships, so relationship ends can be found among
		// the known objects.
		WSIServices.buildWSIBusFromCids(context, cidSet, key).forEach(this::add);
		WSIServices.buildWSIRelFromCids(context, relationshipEnds, key).forEach(this::add);
	}
}
