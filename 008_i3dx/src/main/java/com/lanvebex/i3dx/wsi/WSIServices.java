/*
 * Connects version-control data (content ids, repository ids, iterations) with kernel business
 * objects and relationships. A ResolutionKey maps repository ids to the iteration to use. Physical
 * or content ids are turned into WSIObjectReference values through it, kernel rows are fetched for
 * the resulting physical ids, and both are wrapped into WSI views. Creations, updates and
 * deletions are recorded on a StagingEntry found in the key's extension map and checked in at
 * once. initRepo places that entry, so it has to run before the register methods can act on a new
 * repository.
 */
package com.lanvebex.i3dx.wsi;

import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.model.StagingEntry;
import com.calnera.vplm.versioning.service.RepositoryLifecycleServices;
import com.calnera.vplm.versioning.service.RepositoryServices;
import com.calnera.vplm.versioning.service.TaggingServices;
import com.calnera.vplm.versioning.service.VersionControlServices;
import com.calnera.vplm.versioning.service.VersionControlServices.ContentIdAndIterationId;
import com.calnera.vplm.versioning.service.VersionControlServices.ContentIdAndRepoId;
import com.calnera.vplm.versioning.service.VersionControlServices.PhysicalIdAndIterationId;
import com.calnera.vplm.versioning.service.VersionControlServices.PhysicalIdAndRepoId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class WSIServices {

  /**
   * Holds the content ids of a relationship's from and to ends; buildWSIRelFromCids receives these
   * keyed by the relationship's own content id.
   */
  static class RelEnds {
    private String fromCid;
    private String toCid;

    public RelEnds(String fromCid, String toCid) {
      this.fromCid = fromCid;
      this.toCid = toCid;
    }

    String getFromCid() {
      return fromCid;
    }

    String getToCid() {
      return toCid;
    }
  }

  private WSIServices() {

  }

  /**
   * Attaches a kernel row and refreshes the cestamp on each given object, matching rows back by
   * physical id. Two objects with the same physical id make toMap throw IllegalStateException. An
   * object whose id returns no row is left unchanged.
   */
  public static void loadBusinessObjectWithSelect(Context context,
      Collection<WSIBusinessObject> bos, Collection<String> selectables) throws MatrixException {

    final Map<String, WSIBusinessObject> boByPhysicalId =
        bos.stream().collect(Collectors.toMap(WSIBusinessObject::getPhysicalId, Function.identity()));

    final StringList selectStringList = new StringList(selectables.size());
    selectStringList.addAll(selectables);

    // physicalid is needed to match each row to its object and cestamp to refresh the stamp, so
    // both are added when the caller left them out; the contains checks keep them from being
    // listed twice.
    if (!selectStringList.contains("physicalid")) {
      selectStringList.add("physicalid");
    }

    if (!selectStringList.contains("cestamp")) {
      selectStringList.add("cestamp");
    }

    final List<BusinessObjectWithSelect> boWSList =
        loadBusinessObjectFromPids(context, boByPhysicalId.keySet(), selectStringList);

    boWSList.forEach(bows -> {
      WSIBusinessObject wsi = boByPhysicalId.get(bows.getSelectData("physicalid"));
      wsi.setKernelObject(bows);
      wsi.setCestamp(bows.getSelectData("cestamp"));
    });
  }

  /**
   * Does for relationships what loadBusinessObjectWithSelect does for business objects; the from
   * and to content ids are not touched.
   */
  public static void loadRelationshipWithSelect(Context context, Collection<WSIRelationship> rels,
      Collection<String> selectables) throws MatrixException {

    final Map<String, WSIRelationship> relByPhysicalId =
        rels.stream().collect(Collectors.toMap(WSIRelationship::getPhysicalId, Function.identity()));

    final StringList selectStringList = new StringList(selectables.size());
    selectStringList.addAll(selectables);

    if (!selectStringList.contains("physicalid")) {
      selectStringList.add("physicalid");
    }

    if (!selectStringList.contains("cestamp")) {
      selectStringList.add("cestamp");
    }

    final List<RelationshipWithSelect> relWSList =
        loadRelationshipFromPids(context, relByPhysicalId.keySet(), selectStringList);

    relWSList.forEach(rws -> {
      final WSIRelationship rel = relByPhysicalId.get(rws.getSelectData("physicalid"));
      rel.setKernelObject(rws);
      rel.setCestamp(rws.getSelectData("cestamp"));
    });
  }

  /**
   * Resolves each content id, with its repository, to the physical id it has in the iteration the
   * key picks for that repository. For example, C1 in repository R1, with the key mapping R1 to I5
   * and version control returning P9 for (C1, I5), gives C1 -> reference(P9, C1, R1, I5, editable
   * flag of I5). A content id whose repository the key does not resolve is missing from the
   * result.
   */
  static Map<String, WSIObjectReference> applyKeyOnContentIdAndRepoId(Context context,
      Collection<ContentIdAndRepoId> cidAndRids, ResolutionKey key) throws MatrixException {

    // The map is keyed by content id, with the repository id as its value.
    final Map<String, String> ridAndCid =
        cidAndRids.stream().collect(Collectors.toMap(ContentIdAndRepoId::getContentId,
            ContentIdAndRepoId::getRepoId, (u, v) -> v));// We keep the latest id on a contentid if multiple ones is
                                                         // provided.

    // Apply key on rids to get iterations
    final Map<String, Iteration> iterationByRid =
        key.apply(context, ridAndCid.values().stream().collect(Collectors.toSet()));

    // Retrieve pids from Cid and rid (just query)
    final List<ContentIdAndIterationId> cidAndIids = cidAndRids.stream()
        .filter(tuple -> iterationByRid.containsKey(tuple.getRepoId())).map(tuple -> {

          // The filter above lets through only tuples whose repository the key resolved, so the
          // other content ids never reach the physical id query.
          final Iteration iteration = iterationByRid.get(tuple.getRepoId());

          return new ContentIdAndIterationId(tuple.getContentId(), iteration.getIterationId());

        }).collect(Collectors.toList());

    final Map<String, String> pidByCids =
        VersionControlServices.getPhysicalIdsFromContentIdsAndIterationIds(context, cidAndIids);

    final Map<String, WSIObjectReference> result =
        pidByCids.entrySet().stream().collect(Collectors.toMap(Entry::getKey, tuple -> {

          // // Retrieve pid in result
          final String pid = tuple.getValue();

          // // Retrieve cid in result
          final String cid = tuple.getKey();

          // // Retrieve the rid associated with the cid at the beginning
          final String rid = ridAndCid.get(cid);

          // // Retrieve the iteration associated with the rid
          final Iteration i = iterationByRid.get(rid);

          // The repository comes from the deduplicated content-to-repository map. A content id
          // given with two repositories therefore uses the last one given.
          final String iid = i.getIterationId();

          return new WSIObjectReference(pid, cid, rid, iid, i.isEditable());

        }));

    return result;
  }

  /**
   * Resolves content ids through loadPidRidFromCid, which may answer from the key's cache, and
   * then looks up each repository's iteration separately. Content ids whose repository has no
   * iteration under the key are left out.
   */
  @Deprecated
  static Map<String, WSIObjectReference> applyKeyOnContentId(Context context,
      Collection<String> cids, ResolutionKey key) throws MatrixException {
    final Map<String, PhysicalIdAndRepoId> pidRidByCid = loadPidRidFromCid(context, cids, key);
    final Map<String, WSIObjectReference> result = new HashMap<>(pidRidByCid.size());
    for (Map.Entry<String, PhysicalIdAndRepoId> entry : pidRidByCid.entrySet()) {
      final String cid = entry.getKey();
      final String pid = entry.getValue().getPhysicalId();
      final String rid = entry.getValue().getRepoId();
      // Entries served from the cache never went through the key in loadPidRidFromCid. The
      // iteration, and with it the iteration id and editable flag, is therefore fetched here for
      // every entry.
      final Optional<Iteration> opIter = key.apply(context, rid);
      if (opIter.isPresent()) {
        result.put(cid, new WSIObjectReference(pid, cid, rid, opIter.get().getIterationId(),
            opIter.get().isEditable()));
      }
    }
    return result;
  }


  /**
   * Maps each physical id whose iteration is selected by the key to its object reference.
   */
  static Map<String, WSIObjectReference> applyKeyAndFilterOnPhysicalId(Context context,
      Collection<String> pids, ResolutionKey key) throws MatrixException {

    // Physical ids that version control does not know are absent from this map, and so from the
    // result.
    final Map<String, ContentIdAndRepoId> cridByPids =
        VersionControlServices.getContentIdsAndRepoIdsFromPhysicalids(context, pids);

    final Map<String, Iteration> iterationByRid = key.apply(context,
        cridByPids.values().stream().map(ContentIdAndRepoId::getRepoId).collect(Collectors.toSet()));

    // Physical ids whose repository has no iteration under the key map to null and are then
    // filtered out, so only resolvable pairs reach the version-control filter.
    final List<PhysicalIdAndIterationId> piidList =
        cridByPids.entrySet().stream().map(tuple -> {
          String pid = tuple.getKey();
          String rid = tuple.getValue().getRepoId();
          Iteration iteration = iterationByRid.get(rid);
          if (iteration != null) {
            return new PhysicalIdAndIterationId(pid, iteration.getIterationId());
          }
          return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

    // The result holds only the physical ids this call returns; everything else counts as not
    // matching the key.
    final List<String> filteredPids =
        VersionControlServices.filterPhysicalidWithIterationIds(context, piidList);

    final Map<String, WSIObjectReference> result = filteredPids.stream().collect(
        Collectors.toMap(Function.identity(), pid -> {

          final String cid = cridByPids.get(pid).getContentId();

          final String repoId = cridByPids.get(pid).getRepoId();

          final Iteration i = iterationByRid.get(repoId);

          final String iid = i.getIterationId();

          return new WSIObjectReference(pid, cid, repoId, iid, i.isEditable());
        }));

    return result;
  }


  /**
   * Either returns a view for every requested physical id or throws MatrixException. The first
   * check names ids the key did not resolve and the second names ids with no kernel row. For
   * example, for {P1, P2} with only P1 resolved, the message lists P2.
   */
  public static List<WSIBusinessObject> loadWSIBusinessObjectsFromPhysicalIds(Context ctx,
      ResolutionKey key, Set<String> pids) throws MatrixException {

    Map<String, WSIObjectReference> reference = applyKeyAndFilterOnPhysicalId(ctx, pids, key);

    if (reference.size() < pids.size()) {
      // Getting pids that are not matching the key
      final Set<String> pidsDontMatchingKey = new HashSet<>(pids);
      pidsDontMatchingKey.removeAll(reference.keySet());
      throw new MatrixException("Some pids do not match the key: " + pidsDontMatchingKey.toString());
    }

    List<WSIBusinessObject> list =
        loadWSIBusinessObjectFromWSIObjectReference(ctx, reference.values());

    if (list.size() < pids.size()) {
      // This should not go here since earlier test will throw exception, but in case we do not
      // retrieve everything from kernel ...
      final Set<String> pidsKernelFailed = new HashSet<>(pids);
      list.stream().map(WSIBusinessObject::getPhysicalId).forEach(pidsKernelFailed::remove);
      throw new MatrixException("Unable to retrieve some pid from DB: " + pidsKernelFailed.toString());
    }

    return list;
  }

  /**
   * Either returns a relationship view for every requested physical id or throws, as
   * loadWSIBusinessObjectsFromPhysicalIds does. The returned relationships carry null from and to
   * content ids.
   */
  public static List<WSIRelationship> loadWSIRelationshipsFromPhysicalIds(Context ctx,
      ResolutionKey key, Set<String> pids) throws MatrixException {

    Map<String, WSIObjectReference> reference = applyKeyAndFilterOnPhysicalId(ctx, pids, key);

    if (reference.size() < pids.size()) {
      // Getting pids that are not matching the key
      final Set<String> pidsDontMatchingKey = new HashSet<>(pids);
      pidsDontMatchingKey.removeAll(reference.keySet());
      throw new MatrixException("Some pids do not match the key: " + pidsDontMatchingKey.toString());
    }

    List<WSIRelationship> list =
        loadWSIRelationshipFromWSIObjectReference(ctx, reference.values());

    if (list.size() < pids.size()) {
      // This should not go here since earlier test will throw exception, but in case we do not
      // retrieve everything from kernel ...
      final Set<String> pidsKernelFailed = new HashSet<>(pids);
      list.stream().map(WSIRelationship::getPhysicalId).forEach(pidsKernelFailed::remove);
      throw new MatrixException("Unable to retrieve some pid from DB: " + pidsKernelFailed.toString());
    }

    return list;
  }


  /**
   * Fetches kernel rows with the mandatory relationship selectables and wraps each with the
   * content, repository and iteration ids of its reference. Rows are matched through their
   * physicalid value. A duplicate physical id among the references makes toMap throw.
   */
  private static List<WSIRelationship> loadWSIRelationshipFromWSIObjectReference(Context context,
      Collection<WSIObjectReference> wsios) throws MatrixException {

    final Map<String, WSIObjectReference> wsiosByPhysicalId =
        wsios.stream().collect(Collectors.toMap(WSIObjectReference::getPhysicalId, Function.identity()));

    final List<RelationshipWithSelect> relWSList = loadRelationshipFromPids(context,
        wsiosByPhysicalId.keySet(), Constants.MANDATORY_SELECTABLES_REL);

    final List<WSIRelationship> rels =
        relWSList.stream().map(rws -> {
          WSIObjectReference wsio = wsiosByPhysicalId.get(rws.getSelectData("physicalid"));
          WSIRelationship rel = new WSIRelationship(wsio.getPhysicalId(),
              rws.getSelectData("logicalid"), rws.getSelectData("majorid"),
              rws.getSelectData("type"), rws.getSelectData("cestamp"), wsio.getContentId(),
              wsio.getRepoId(), wsio.getIterationId(), null, null, wsio.isEditable());
          rel.setKernelObject(rws);
          return rel;
        }).collect(Collectors.toList());

    return rels;
  }

  /**
   * Business-object counterpart of loadWSIRelationshipFromWSIObjectReference, using the mandatory
   * business-object selectables and the same matching by physicalid.
   */
  private static List<WSIBusinessObject> loadWSIBusinessObjectFromWSIObjectReference(
      Context context, Collection<WSIObjectReference> wsios) throws MatrixException {


    final Map<String, WSIObjectReference> wsiosByPhysicalId =
        wsios.stream().collect(Collectors.toMap(WSIObjectReference::getPhysicalId, Function.identity()));

    final List<BusinessObjectWithSelect> boWSList = loadBusinessObjectFromPids(context,
        wsiosByPhysicalId.keySet(), Constants.MANDATORY_SELECTABLES_BO);

    final List<WSIBusinessObject> bos =
        boWSList.stream().map(bows -> {
          WSIObjectReference wsio = wsiosByPhysicalId.get(bows.getSelectData("physicalid"));
          WSIBusinessObject bo = new WSIBusinessObject(wsio.getPhysicalId(),
              bows.getSelectData("logicalid"), bows.getSelectData("majorid"),
              bows.getSelectData("type"), bows.getSelectData("cestamp"), wsio.getContentId(),
              wsio.getRepoId(), wsio.getIterationId(), wsio.isEditable());
          bo.setKernelObject(bows);
          return bo;
        }).collect(Collectors.toList());

    return bos;
  }

  /**
   * Load kernel objects from pids sharding up requests.
   */
  private static List<BusinessObjectWithSelect> loadBusinessObjectFromPids(Context context,
      Collection<String> pids, StringList selectables) throws MatrixException {

    final List<BusinessObjectWithSelect> result = new ArrayList<>(pids.size());

    Iterator<String> iter = pids.iterator();

    while (iter.hasNext()) {

      // Each kernel call gets at most 1025 ids. 2100 ids give three calls of 1025, 1025 and 50,
      // and an empty collection makes no call and returns an empty list.
      List<String> sharded = new ArrayList<>(1025);

      while (iter.hasNext() && sharded.size() < 1025) {
        sharded.add(iter.next());
      }

      BusinessObjectWithSelectList boWSList = BusinessObject.getSelectBusinessObjectData(context,
          sharded.toArray(new String[sharded.size()]), selectables);

      result.addAll(boWSList.getTypedList());

    }

    return result;

  }

  /**
   * Same batching as loadBusinessObjectFromPids, at most 1025 ids per kernel call, but for
   * relationship rows.
   */
  private static List<RelationshipWithSelect> loadRelationshipFromPids(Context context,
      Collection<String> pids, StringList selectables) throws MatrixException {

    final List<RelationshipWithSelect> result = new ArrayList<>(pids.size());

    Iterator<String> iter = pids.iterator();

    while (iter.hasNext()) {

      List<String> sharded = new ArrayList<>(1025);

      while (iter.hasNext() && sharded.size() < 1025) {
        sharded.add(iter.next());
      }

      RelationshipWithSelectList relWSList = Relationship.getSelectRelationshipData(context,
          sharded.toArray(new String[sharded.size()]), selectables);

      result.addAll(relWSList.getTypedList());

    }

    return result;
  }

  /**
   * Creates a repository through version control and returns its id. The returned staging entry is
   * stored in the key's extension under that id.
   */
  public static String initRepo(Context ctx, ResolutionKey key, String cidQualifier, String name,
      String options) throws MatrixException {

    final StagingEntry stagingEntry =
        VersionControlServices.initRepository(ctx, cidQualifier, options, name);

    final String repoId = stagingEntry.getRepoId();

    final Map<String, Iteration> map = key.getExtension();

    // getStaging and the register methods find repositories through key.getExtension(). This entry
    // is what lets them act on the new repository.
    map.put(repoId, stagingEntry);

    return repoId;
  }

  /**
   * Throws one message when the key's extension has no iteration for the repository, and another
   * when it has one that is not a StagingEntry. Only a staging entry is returned.
   */
  static StagingEntry getStaging(Context ctx, ResolutionKey key, String repoId)
      throws MatrixException {
    Iteration iteration;
    if ((iteration = key.getExtension().get(repoId)) == null) {
      throw new MatrixException("unknown repository : " + repoId);
    } else if (!(iteration instanceof StagingEntry)) {
      throw new MatrixException("loaded iteration is not a StagingEntry for " + repoId);
    } else {
      return (StagingEntry) iteration;
    }
  }

  /**
   * Records the object as updated on its repository's staging entry and checks that entry in right
   * away. getStaging throws when the repository is not staged in the key.
   */
  public static void registerObjectForUpdate(Context ctx, ResolutionKey key,
      WSIAbstractObject wsio) throws MatrixException {

    final StagingEntry staging = getStaging(ctx, key, wsio.getRepoId());

    staging.registerUpdatedContent(wsio.getPhysicalId(), wsio.getContentId());

    VersionControlServices.checkin(ctx, Collections.singleton(staging));
  }

  /**
   * Uses the physical id as both logical and major id, and the context's current CE stamp as
   * cestamp.
   */
  public static WSIBusinessObject registerBusCreation(Context ctx, ResolutionKey key,
      String physicalId, String type, String repoId, BusinessObjectWithSelect bows) throws MatrixException {
    return registerBusCreation(ctx, key, physicalId, physicalId, physicalId, type, ctx.getCEStamp(),
        repoId, bows);
  }

  /**
   * A created object's content id equals its physical id. The view is marked editable, takes the
   * staging entry's iteration id and gets the given kernel row.
   */
  public static WSIBusinessObject registerBusCreation(Context ctx, ResolutionKey key,
      String physicalId, String logicalid, String majorid, String type, String cestamp,
      String repoId, BusinessObjectWithSelect bows) throws MatrixException {

    // Rejects a repository absent from the extension with a message pointing at the key, before
    // getStaging is reached.
    if (!key.getExtension().containsKey(repoId)) {
      throw new MatrixException(
          "ERROR: Repo: " + repoId + " is not defined by extension in the key");
    }

    final StagingEntry staging = getStaging(ctx, key, repoId);

    String contentId = physicalId;
    staging.registerAddedContent(physicalId, contentId);

    VersionControlServices.checkin(ctx, Collections.singleton(staging));

    WSIBusinessObject wsibo =
        new WSIBusinessObject(physicalId, logicalid, majorid, type, cestamp, contentId,
            repoId, staging.getIterationId(), true);

    wsibo.setKernelObject(bows);

    return wsibo;
  }

  public static WSIRelationship registerRelCreation(Context ctx, ResolutionKey key,
      String physicalId, String type, RelationshipWithSelect bows, WSIBusinessObject from,
      WSIBusinessObject to) throws MatrixException {

    return registerRelCreation(ctx, key, physicalId, physicalId, physicalId, type, ctx.getCEStamp(),
        bows, from, to);
  }

  /**
   * The repository is taken from the from object, so the relationship is staged where its from end
   * lives. The from and to ends are stored as their content ids, and the relationship's content id
   * equals its physical id.
   */
  public static WSIRelationship registerRelCreation(Context ctx, ResolutionKey key,
      String physicalId, String logicalId, String majorId, String type, String cestamp,
      RelationshipWithSelect bows, WSIBusinessObject from, WSIBusinessObject to)
      throws MatrixException {

    final String repoId = from.getRepoId();

    if (!key.getExtension().containsKey(repoId)) {
      throw new MatrixException(
          "ERROR: Repo: " + repoId + " is not defined by extension in the key");
    }

    final StagingEntry staging = getStaging(ctx, key, repoId);

    String contentId = physicalId;
    staging.registerAddedContent(physicalId, contentId);

    VersionControlServices.checkin(ctx, Collections.singleton(staging));

    WSIRelationship rel = new WSIRelationship(physicalId, logicalId, majorId, type, cestamp,
        contentId, staging.getRepoId(), staging.getIterationId(), from.getContentId(),
        to.getContentId(), true);

    rel.setKernelObject(bows);

    return rel;

  }

  /**
   * Handles one object at a time, with a separate checkin for each. If a later object fails, the
   * deletions already checked in stay in place.
   */
  public static void registerDeletion(Context ctx, ResolutionKey key, Set<WSIAbstractObject> wsis)
      throws MatrixException {

    for (WSIAbstractObject wsio : wsis) {

      final String repoId = wsio.getRepoId();

      if (!key.getExtension().containsKey(repoId)) {
        throw new MatrixException("ERROR: Repo: " + repoId + " for object " + wsio.getPhysicalId()
            + " is not defined by extension in the key");
      }

      final StagingEntry staging = getStaging(ctx, key, repoId);

      staging.registerDeletedContent(wsio.getPhysicalId(), wsio.getContentId());

      VersionControlServices.checkin(ctx, Collections.singleton(staging));

    }
  }


  /**
   * Fetches kernel rows for all resolved physical ids in one call, without batching. References
   * whose physical id returns no row are dropped from the result.
   */
  static Collection<WSIBusinessObject> buildWSIBusFromCids(Context context,
      Collection<String> cids, ResolutionKey key) throws MatrixException {

    final Map<String, WSIObjectReference> refs = applyKeyOnContentId(context, cids, key);

    final String[] pids = refs.values().stream().map(WSIObjectReference::getPhysicalId)
        .toArray(i -> new String[i]);

    final Map<String, BusinessObjectWithSelect> bowsByPids =
        BusinessObject.getSelectBusinessObjectData(context, pids, Constants.MANDATORY_SELECTABLES_BO).getTypedList()
            .stream().collect(Collectors.toMap(bo -> bo.getSelectData("physicalid"),
                Function.identity()));

    final Collection<WSIBusinessObject> bos = new ArrayList<>(bowsByPids.size());

    for (WSIObjectReference ref : refs.values()) {

      final BusinessObjectWithSelect bows = bowsByPids.get(ref.getPhysicalId());

      if (bows != null) {
        bos.add(new WSIBusinessObject(bows, ref));
      }
    }

    return bos;
  }


  static Map<String, PhysicalIdAndRepoId> loadPidRidFromCid(Context ctx, Collection<String> cids,
      ResolutionKey key) throws MatrixException {
    final Map<String, PhysicalIdAndRepoId> result = new HashMap<>(cids.size());
    final Set<String> cidSubSetForQueries = new HashSet<>();

    cids.forEach(cid -> {
      Optional<PhysicalIdAndRepoId> opRes;
      if ((opRes = key.getFromCache(cid)).isPresent()) {
        // A cached PID/RID for a contentId is used as is.
        result.put(cid, opRes.get());
      } else {
        cidSubSetForQueries.add(cid);
      }
    });

    // < cid, rid >
    final Map<String, String> ridFromCidSub =
        VersionControlServices.getRepoIdsFromCIDs(ctx, cidSubSetForQueries);

    // < rid, i >
    final Map<String, Iteration> iterationManagerFromRepositoryIdCollection =
        key.apply(ctx, ridFromCidSub.values());

    final Collection<ContentIdAndIterationId> ciidList =
        ridFromCidSub.entrySet().stream().map(tuple -> {

          String cid = tuple.getKey();
          String rid = tuple.getValue();
          Iteration iteration = iterationManagerFromRepositoryIdCollection.get(rid);
          if (iteration != null) {
            return new ContentIdAndIterationId(cid, iteration.getIterationId());
          }
          return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

    // < cid, pid >
    final Map<String, String> pidFromCidAndIid =
        VersionControlServices.getPhysicalIdsFromContentIdsAndIterationIds(ctx, ciidList);

    cidSubSetForQueries.forEach(cid -> {
      String rid = ridFromCidSub.get(cid);
      String pid = pidFromCidAndIid.get(cid);
      if (rid != null && pid != null) {
        PhysicalIdAndRepoId piar = new PhysicalIdAndRepoId(pid, rid);
        result.put(cid, piar);
        key.putInCache(cid, piar);
      }
    });

    return result;
  }

  /**
   * Returns version control's content and repository ids per physical id. Each pair is also cached
   * in the key, so loadPidRidFromCid can later skip queries for those content ids.
   */
  public static Map<String, ContentIdAndRepoId> getContentIdsAndRepoIdsFromPhysicalids(Context ctx, Collection<String> pids, ResolutionKey key) throws MatrixException {

    final Map<String, ContentIdAndRepoId> cridByPids =
        VersionControlServices.getContentIdsAndRepoIdsFromPhysicalids(ctx, pids);

    cridByPids.entrySet().forEach(entry -> {
      key.putInCache(entry.getValue().getContentId(),
          new PhysicalIdAndRepoId(entry.getKey(), entry.getValue().getRepoId()));
    });

    return cridByPids;
  }

  /**
   * The relationship content ids in ends are resolved like buildWSIBusFromCids. The kernel rows
   * are fetched in one call, and each found relationship takes its end content ids from ends.
   */
  static Collection<WSIRelationship> buildWSIRelFromCids(Context context,
      Map<String, RelEnds> ends, ResolutionKey key) throws MatrixException {

    final Map<String, WSIObjectReference> refs = applyKeyOnContentId(context, ends.keySet(), key);

    final String[] pids = refs.values().stream().map(WSIObjectReference::getPhysicalId)
        .toArray(i -> new String[i]);

    final Map<String, RelationshipWithSelect> relsByPids =
        Relationship.getSelectRelationshipData(context, pids, Constants.MANDATORY_SELECTABLES_REL).getTypedList()
            .stream().collect(Collectors.toMap(bo -> bo.getSelectData("physicalid"),
                Function.identity()));

    final Collection<WSIRelationship> rels = new ArrayList<>(relsByPids.size());

    for (WSIObjectReference ref : refs.values()) {

      final RelationshipWithSelect rws = relsByPids.get(ref.getPhysicalId());

      if (rws != null) {
        // Every reference was resolved from a key of ends, so its content id is looked up in that
        // same map.
        RelEnds relend = ends.get(ref.getContentId());
        rels.add(new WSIRelationship(rws, ref, relend.getFromCid(), relend.getToCid()));
      }
    }

    return rels;
  }

  /**
   * Resolves the content ids' repositories through the key and deduplicates the iterations in a
   * set, then creates one snapshot per iteration on that iteration's branch. The first staging
   * entry met throws, but snapshots already made for iterations visited earlier stay.
   */
  public static void createSnapshot(Context ctx, ResolutionKey key, Collection<String> contentIds,
      String snapshotName) throws MatrixException {

    final Set<Iteration> iterations = new HashSet<>();

    iterations.addAll(key.apply(ctx,
        VersionControlServices.getRepoIdsFromCIDs(ctx, new HashSet<>(contentIds)).values()).values());

    for (Iteration iteration : iterations) {
      if (iteration instanceof StagingEntry) {
        throw new MatrixException("Cannot create a Snapshot on a StagingEntry !");
      }
      String branchName = RepositoryServices.getBranchName(ctx, iteration.getBranchId());

      TaggingServices.createSnapshot(ctx, snapshotName, iteration.getIterationId(), branchName,
          Collections.singleton(iteration.getRepoId()));
    }

  }

  /**
   * Commits, in one call, every distinct iteration the key gives for the repositories of the
   * content ids, with the given message.
   */
  public static void commit(Context ctx, ResolutionKey key, Set<String> contentIds, String msg)
      throws Exception {

    final Set<Iteration> iterations = new HashSet<>();

    iterations.addAll(key.apply(ctx,
        VersionControlServices.getRepoIdsFromCIDs(ctx, new HashSet<>(contentIds)).values()).values());

    RepositoryLifecycleServices.commitWithContentSharing(ctx, iterations, msg , false);

  }

}
