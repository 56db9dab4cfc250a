package com.lanvebex.i3dx.core.contenttracker.engine;

import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAO;
import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAOFactory;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContainer;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Core API of the I3DX Content Tracker.<br>
 * All public methods are static and delegate to the datalayer.<br>
 * <br>
 * The Content Tracker relies on data manipulation objects such as
 * {@link I3DXContentEntity}, {@link I3DXContentState}, {@link I3DXContentTag},
 * {@link I3DXNavigationEntity} and {@link I3DXContainer}. For more information on the content
 * tracker model, see the according classes.
 */
public final class I3DXCoreContentTracker
{
  //Logger
  private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXCoreContentTracker.class);
  /**
   * Resolved once when the class loads, so every static method below shares this one datalayer
   * instance and nothing here can swap it afterwards.
   */
  private static I3DXContentTrackerDAO dataLayer = I3DXContentTrackerDAOFactory.getDataLayer();

  /**
   * Initializes datalayer for a given content.<br>
   * <b>Impact on data</b> : The content is inserted in the datalayer.
   * 
   * @param context
   *          : context from which we should operate the creation.
   * @param contentToInit
   *          : content to insert in the datalayer.
   * @throws MatrixException
   */
  public static void initContent(matrix.db.Context context, I3DXContentEntity contentToInit)
      throws MatrixException
  {
    // contentToInit.toString() runs before the insert, so a null content fails here with a
    // NullPointerException and nothing is written.
    LOGGER.debug("I3DXCoreContentTracker::initContent contentToInit={}",
        contentToInit.toString());

    dataLayer.insertContent(context, contentToInit);
  }

  /**
   * Initializes datalayer for a given collection of contents.<br>
   * <b>Impact on data</b> : Each content is inserted in the datalayer.
   * 
   * @param context
   *          : context from which we should operate the creation.
   * @param contentToInit
   *          : collection of content to insert in the datalayer.
   * @throws MatrixException
   */
  public static void initContent(matrix.db.Context context,
      Collection<I3DXContentEntity> contentToInit) throws MatrixException
  {
    // Each content is inserted by its own call, in iteration order; if one insert throws, the
    // earlier ones are not undone and the later ones are never attempted.
    for (I3DXContentEntity toInit : contentToInit) {
      initContent(context, toInit);
    }
  }

  /**
   * Only logs the given repository; nothing is written to the datalayer.<br>
   * Use {@link #initRepository(Context, I3DXContainer)} to register a repository.
   * 
   * @param context
   *          : context from which we should operate the creation.
   * @param repositoryId
   *          : ID of the repository we are considering.
   * @param repositoryName
   *          : name of the repository we are considering.
   * @throws MatrixException
   */
  public static void initRepository(matrix.db.Context context, String repositoryId,
      String repositoryName) throws MatrixException
  {
    // This overload writes nothing, so calling it does not make the repository visible to
    // getRepositoryModules or to addContainer lookups.
    LOGGER.debug("I3DXCoreContentTracker::initRepository repoId={}, repoName={}", repositoryId,
        repositoryName);
  }

  /**
   * Initializes a given repository from data described as I3DXContainer.<br>
   * <b>Impact on data</b> : The container is added to the datalayer.
   * 
   * @param context
   *          : context from which we should operate the creation.
   * @param repositoryToCreate
   *          : repository descriptor from which we shall initialize in datalayer.
   * @throws MatrixException
   */
  public static void initRepository(matrix.db.Context context, I3DXContainer repositoryToCreate)
      throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::initRepository repoId={}, repoName={}",
        repositoryToCreate.getContainerId(), repositoryToCreate.getContainerName());

    dataLayer.addContainer(context, repositoryToCreate);
  }

  /**
   * Creates the given module, as child of its parent container.<br>
   * <b>Impact on data</b> : The module container is added to the datalayer.
   * 
   * @param context
   *          : context from which we should operate the creation.
   * @param moduleToCreate
   *          : module descriptor to create in the datalayer.
   * @throws MatrixException
   */
  public static void createModule(matrix.db.Context context, I3DXContainer moduleToCreate)
      throws MatrixException
  {
    // The getters are read only for logging; the whole descriptor, parent ID included, goes to the
    // datalayer unchanged.
    LOGGER.debug("I3DXCoreContentTracker::initModule moduleId={}, moduleName={}, repoId{}",
        moduleToCreate.getContainerId(), moduleToCreate.getContainerName(),
        moduleToCreate.getParentContainerId());

    dataLayer.addContainer(context, moduleToCreate);
  }

  /**
   * Returns the list of modules for a given repository.<br>
   * <b>Impact on data</b> : No action a priori.
   * 
   * @param context
   *          : context from which we should operate the selection.
   * @param ouroborosContainerId
   *          : repository whose modules we are selecting.
   * @throws MatrixException
   */
  public static List<I3DXContainer> getRepositoryModules(
      matrix.db.Context context, I3DXContainer ouroborosContainerId) throws MatrixException
  {
    // The argument is a full container descriptor despite its name; only its ID and name are
    // logged here, and the datalayer receives the whole object.
    LOGGER.debug("I3DXCoreContentTracker::initModule repositoryId={}, repositoryName={}",
        ouroborosContainerId.getContainerId(), ouroborosContainerId.getContainerName());

    return dataLayer.getRepositoryModules(context, ouroborosContainerId);
  }

  /**
   * Given a list of physical IDs, return the map the datalayer associates to them.<br>
   * 
   * @param context
   * @param physicalIds
   * @return a map keyed by ID
   * @throws MatrixException
   */
  public static Map<String, String> queryContents(Context context,
      Collection<String> physicalIds) throws MatrixException
  {
    return dataLayer.queryContents(context, physicalIds);
  }

  /**
   * Given a module's ID, resolve all contents associated to it.<br>
   * <b>Impact on data</b> : No action a priori.
   * 
   * @param context
   *          : context from which we should operate the selection.
   * @param moduleId
   *          : module we want to select content from.
   * @throws MatrixException
   */
  public static List<I3DXContentEntity> getModuleContentFromID(
      matrix.db.Context context, String moduleId) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::getModuleContentFromID moduleID={}", moduleId);
    return dataLayer.getModuleContentFromID(context, moduleId);
  }

  /**
   * Given a module's Name, resolve all contents associated to it.<br>
   * <b>Impact on data</b> : No action a priori.
   * 
   * @param context
   *          : context from which we should operate the selection.
   * @param moduleName
   *          : module we want to select content from.
   * @throws MatrixException
   */
  public static List<I3DXContentEntity> getModuleContentFromName(
      matrix.db.Context context, String moduleName) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::getModuleContentFromName moduleName={}", moduleName);
    return dataLayer.getModuleContentFromName(context, moduleName);
  }

  /**
   * Commit a Content State.<br>
   * <b>Impact on data</b> : Inserts the state in datalayer along with its former states.
   * 
   * @param context
   *          : context from which we should operate the creation.
   * @param stateToCommit
   *          : State we want to register in datalayer.
   * @param preceedingStateIds
   *          : list of former states which led to the content state to commit.
   * @return the committed state.
   * @throws MatrixException
   */
  public static I3DXContentState commit(matrix.db.Context context,
      I3DXContentState stateToCommit, Collection<String> preceedingStateIds)
      throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::commit contentToCommit={}, prevStateIds={}",
        stateToCommit.toString(), preceedingStateIds);

    // The state object is returned as given, so the caller sees the same instance that was
    // inserted and not a copy read back from the datalayer.
    dataLayer.insertContentState(context, stateToCommit, preceedingStateIds);
    return stateToCommit;
  }

  /**
   * Commit a collection of Content State.<br>
   * <b>Impact on data</b> : Inserts each state in datalayer along with its former states.
   * 
   * @param context
   *          : context from which we should operate the creation.
   * @param batch
   *          : all Content states we want to create in datalayer and their according related
   *          ancestors.
   * @return the committed states.
   * @throws MatrixException
   */
  public static List<I3DXContentState> commit(matrix.db.Context context,
      Map<I3DXContentState, List<String>> batch) throws MatrixException
  {
    // Iteration order follows the map, so with a HashMap the insert order is unspecified; a
    // failure part way leaves the earlier states inserted. Equal states collapse to one key,
    // because equality uses content ID plus state ID.
    for (Map.Entry<I3DXContentState, List<String>> change : batch.entrySet()) {
      commit(context, change.getKey(), change.getValue());
    }
    // The result lists every key of the batch, including any not yet inserted, since it is built
    // only after the loop ends without error.
    return new ArrayList<>(batch.keySet());
  }

  /**
   * Selects a collection of state ID, and return the according dataModel.<br>
   * 
   * @param context
   * @param selectedStates
   *          : IDs of all states we are selecting
   * @return data model for all selected states.
   * @throws MatrixException
   */
  public static List<I3DXContentState> checkout(matrix.db.Context context,
      Collection<String> selectedStates) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::checkout contentStateToCheckout={}",
        selectedStates.toString());

    return dataLayer.getContentStates(context, selectedStates);
  }

  /**
   * Compute the antecedence status of two <b>given</b> states.<br>
   * Returns :
   * <ul>
   * <li>1 if <code>targetContentState</code> is an antecedent of <code>sourceContentState</code>.</li>
   * <li>-1 if <code>sourceContentState</code> is an antecedent of <code>targetContentState</code>.</li>
   * <li>0 if the two ContentStates are considered as parallel within the datalayer.</li>
   * </ul>
   * <ul>
   * <li>Source and Target states should belong to the same Content.<br>
   * If it is not the case, throw {@link MatrixException}</li>
   * <li>Source and Target states should not be identical, else throw {@link MatrixException}.</li>
   * </ul>
   * 
   * @param sourceContentState
   * @param targetContentState
   * @return the antecedence status.
   * @throws MatrixException
   */
  public static int computeAntecedenceStatus(matrix.db.Context context,
      I3DXContentState sourceContentState, I3DXContentState targetContentState)
      throws MatrixException
  {
    //Guards first ! Those invalid operations actually shall never happen.
    if (!sourceContentState.getContentId().equals(targetContentState.getContentId())) {
      // Both guards run before any datalayer access, so invalid pairs never trigger a query. A
      // null content ID on the source side raises NullPointerException, not MatrixException.
      throw new MatrixException("Source and Target states should belong to the same Content.\n"
          + " sourceState=" + sourceContentState + "\n" + " targetState=" + targetContentState);
    }

    if (sourceContentState.getStateId().equals(targetContentState.getStateId())) {
      throw new MatrixException("Source and Target states have the same state.\n"
          + " sourceState=" + sourceContentState + "\n" + " targetState=" + targetContentState);
    }

    // From here on only state IDs are used; the walk starts with each side's frontier holding just
    // its own state, and the two visited sets start empty.
    String sourceState = sourceContentState.getStateId();
    String targetState = targetContentState.getStateId();

    //Now we can proceed with the core
    return computeAntecedenceStatus(context, sourceState, targetState,
        Collections.singleton(sourceState), Collections.singleton(targetState), new HashSet<>(),
        new HashSet<>());

  }

  /**
   * Load the history of a given content from db.<br>
   * It returns a map that links every state ID to their according ancestors. An empty map is
   * returned if the content has no state.
   * 
   * @param context
   * @param contentId
   *          : content whose history we are considering.
   * @return a map of (state -&gt; {ancestors})
   * @throws MatrixException
   *           : if occurs in datalayer.
   */
  public static Map<String, Set<String>> loadContentHistory(matrix.db.Context context,
      String contentId) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::loadContentHistory contentId={}", contentId);
    Map<String, Set<String>> contentHistory = new HashMap<>();
    // The lookup asks for a single content and takes only that entry, so a content the datalayer
    // does not know gives null, which leads to the empty map below.
    Set<String> contentStates = dataLayer.getContentStateIds(context,
        Collections.singletonList(contentId)).get(contentId);

    if (contentStates != null && !contentStates.isEmpty()) {
      // When there is at least one state, the returned map replaces the empty default; otherwise
      // getPreviousStates is never called with an empty set.
      contentHistory = dataLayer.getPreviousStates(context, contentStates);
    }

    return contentHistory;
  }

  /**
   * Creates a new tag within the datalayer.
   * 
   * @param context
   *          : context from which we should operate the creation.
   * @param tagToCreate
   *          : tag to register in DB.
   * @throws MatrixException
   */
  public static void initTag(matrix.db.Context context, I3DXContentTag tagToCreate)
      throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::initTag initTag={}", tagToCreate.toString());
    dataLayer.insertTag(context, tagToCreate);
  }

  /**
   * Get the list of the searched tags
   * 
   * @param context
   *          : get the context
   * @param tagIds
   *          : the Ids of the tags
   * @return the list of tags
   * @throws MatrixException
   */
  public static List<I3DXContentTag> getTags(matrix.db.Context context,
      Collection<String> tagIds) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::getTags tagNames={}", tagIds);
    return dataLayer.getTags(context, tagIds);
  }

  /**
   * Search for tags on a given name criteria
   * 
   * @param context
   *          : get the context
   * @param tagNameCriteria
   *          : name criteria used for the search
   * @return the list of tags
   * @throws MatrixException
   */
  public static List<I3DXContentTag> searchTags(matrix.db.Context context,
      String tagNameCriteria) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::searchTags tagNameCriteria={}", tagNameCriteria);
    return dataLayer.searchTags(context, tagNameCriteria);
  }

  /**
   * Select all tag states for a given tag.<br>
   * 
   * @param context
   * @param checkOutTag
   * @return the states of the tag.
   * @throws MatrixException
   */
  public static List<I3DXContentState> checkoutTag(matrix.db.Context context,
      I3DXContentTag checkOutTag) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::checkoutTag tag={}", checkOutTag);
    return dataLayer.getTagStates(context, checkOutTag);
  }

  /**
   * Applies the same tag to each given state in turn; an empty collection does nothing.
   */
  public static void tagContent(matrix.db.Context context, I3DXContentTag tagToCreate,
      Collection<I3DXContentState> contentStates) throws MatrixException
  {
    // States are tagged one at a time; a failure stops the loop and keeps tags already applied.
    for (I3DXContentState stateToTag : contentStates) {
      tagContent(context, tagToCreate, stateToTag);
    }
  }

  /**
   * Tags one given ContentState with given tag.<br>
   * 
   * @param context
   * @param tagToCreate
   *          : tag to apply to the ContentState
   * @param contentStateToTag
   *          : contentState that shall be tagged.
   * @throws MatrixException
   */
  public static void tagContent(matrix.db.Context context, I3DXContentTag tagToCreate,
      I3DXContentState contentStateToTag) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::tagContent tagName={}, contentStateToTag={}", tagToCreate,
        contentStateToTag);
    dataLayer.insertTagState(context, tagToCreate, contentStateToTag);
  }

  /**
   * Update a relation from given existing tag, between the tag and the given state.
   * @param context
   * @param stateToTag
   *          : relation from the tag to this state
   * @param tagToUpdate
   *          : relation to that tag.
   * @throws MatrixException
   */
  public static void updateTagContent(matrix.db.Context context, I3DXContentTag tagToUpdate,
      I3DXContentState stateToTag) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::updateTagContent tagName={}, contentStateToTag={}",
        tagToUpdate, stateToTag);
    dataLayer.updateTagState(context, tagToUpdate, stateToTag);
  }

  /**
   * Remove a content state from a given tag.<br>
   * 
   * @param context
   * @param tagToRemoveContentFrom
   * @param contentStateToRemove
   * @throws MatrixException
   */
  public static void removeTagContent(matrix.db.Context context,
      I3DXContentTag tagToRemoveContentFrom, I3DXContentState contentStateToRemove)
      throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::removeTagContent tagName={}, contentStateToTag={}",
        tagToRemoveContentFrom, contentStateToRemove);
    dataLayer.deleteTagState(context, tagToRemoveContentFrom, contentStateToRemove);
  }

  /**
   * Selects the states within the given tag for the given content IDs.<br>
   *
   * @param context
   *          : context from which we should operate the resolution.
   * @param tagToResolve
   *          : tag we want to resolve.
   * @param contentIdToResolve
   *          : Content we are considering.
   * @throws MatrixException
   */
  public static List<I3DXContentState> resolveTag(matrix.db.Context context,
      I3DXContentTag tagToResolve, Collection<String> contentIdToResolve) throws MatrixException
  {
    LOGGER.debug("I3DXCoreContentTracker::resolveTag tagName={}, contentIdToResolve={}",
        tagToResolve, contentIdToResolve);
    return dataLayer.resolveTagStates(context, tagToResolve, contentIdToResolve);
  }

  //METHODS FOR THE NAVIGATION MODULE

  /**
   * Selects some navigation entities thanks to their physical ID.
   *
   * @param context
   * @param edgeIds
   *          : the set of edge physicalIds.
   * @return the navigation entities of the given edges.
   * @throws MatrixException
   */
  public static List<I3DXNavigationEntity> getNavigationEntitiesFromEdges(
      matrix.db.Context context, Collection<String> edgeIds) throws MatrixException
  {
    return dataLayer.getNavigationEntities(context, edgeIds);
  }

  /**
   * Selects navigation entities for a given set of contentIds.
   *
   * @param context
   * @param nodeIds
   *          involved in the edge;
   * @param includeReverseEdgeEndPoint
   *          flag passed on to the datalayer query.
   * @return the navigation entities found.
   * @throws MatrixException
   */
  public static List<I3DXNavigationEntity> getNavigationEntitiesFromNodes(
      matrix.db.Context context, Collection<String> nodeIds, boolean includeReverseEdgeEndPoint)
      throws MatrixException
  {
    return dataLayer.queryNavigationEntities(context, nodeIds, includeReverseEdgeEndPoint);
  }

  // PRIVATE METHODS : SUPPORT

  /**
   * The computeAntecedenceStatus core method, recursively doing all required computation to
   * conclude to a status.
   * 
   * @param context
   * @param source
   * @param target
   * @param sourceAntecedents
   * @param targetAntecedents
   * @param reconciliationSourcePath
   * @param reconciliationTargetPath
   * @return 1, -1 or 0 as described in the public method.
   * @throws MatrixException
   */
  private static int computeAntecedenceStatus(matrix.db.Context context, String source,
      String target, Set<String> sourceAntecedents, Set<String> targetAntecedents,
      Set<String> reconciliationSourcePath, Set<String> reconciliationTargetPath)
      throws MatrixException
  {
    // One query serves both frontiers. Example: with source frontier {S} and target frontier {T},
    // queriedSet is [S, T], and afters maps each of them to its direct predecessors.
    List<String> queriedSet = Stream.concat(sourceAntecedents.stream(), targetAntecedents.stream())
        .collect(Collectors.toList());
    Map<String, Set<String>> afters = dataLayer.getPreviousStates(context, queriedSet);

    // Only the predecessors of source-frontier states that have not already been visited on the
    // source side are kept, so each state is expanded at most once per side. That keeps the
    // recursion finite even when a state is reached again.
    Set<String> newSources = afters.entrySet().stream()//
        .filter(entry -> sourceAntecedents.contains(entry.getKey()))//
        .flatMap(entry -> entry.getValue().stream())//
        .filter(v -> !reconciliationSourcePath.contains(v))//
        .collect(Collectors.toSet());

    Set<String> newTargets = afters.entrySet().stream()//
        .filter(entry -> targetAntecedents.contains(entry.getKey()))//
        .flatMap(entry -> entry.getValue().stream())//
        .filter(v -> !reconciliationTargetPath.contains(v))//
        .collect(Collectors.toSet());

    // Visited sets grow before the checks below, so a meeting is found whichever side reaches the
    // shared ancestor first.
    reconciliationSourcePath.addAll(newSources);
    reconciliationTargetPath.addAll(newTargets);

    //Target is an antecedent of source, or the reverse.
    if (newSources.contains(target)) {
      // Ancestry is checked only against the opposite start state. Example: if T is a predecessor
      // of S's frontier, T is an ancestor of S and the result is 1.
      return 1;
    } else if (newTargets.contains(source)) {
      return -1;
    }

    //Neither source nor target has new ancestors.
    if (newSources.isEmpty() && newTargets.isEmpty()) {
      // Both sides have run out of unvisited ancestors without reaching each other, so the states
      // are on separate lines: parallel.
      return 0;
    }

    // If one path meets the other, they have a common ancestor
    // and then that branch is dropped, while the other branches keep being explored
    Set<String> intersection = new HashSet<>(newSources);
    // A state reached from both sides is a common ancestor, so neither start can lie beyond it and
    // its own ancestors need no further walk.
    intersection.retainAll(reconciliationTargetPath);
    newSources.removeAll(intersection);

    // Checks the converse meeting, where a new target ancestor was already visited from the source
    // side.
    intersection = new HashSet<>(newTargets);
    intersection.retainAll(reconciliationSourcePath);
    newTargets.removeAll(intersection);
    if (newSources.isEmpty() && newTargets.isEmpty()) {
      return 0;
    }

    //Keeps going deep.
    return computeAntecedenceStatus(context, source, target, newSources, newTargets,
        reconciliationSourcePath, reconciliationTargetPath);
  }
}
