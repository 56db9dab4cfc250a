/*
 * Declares the storage contract the content tracker works against: inserts and lookups for content
 * entities and their states, tags and the states they hold, navigation entities, and repository or
 * module containers. Every operation takes the caller's Context and reports failure as
 * MatrixException, and the lookups take collections of ids so a batch is read in one call.
 * I3DXContentTrackerDAOFactory hands out one shared implementation, either the flat-table one or
 * the in-memory one, so code written against this interface runs on both.
 */
package com.lanvebex.i3dx.core.contenttracker.datalayer;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContainer;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface I3DXContentTrackerDAO {


    // Content
    void insertContent(Context context, I3DXContentEntity contentEntity) throws MatrixException;

    // Content State
    void insertContentState(Context context, I3DXContentState contentState, Collection<String> contentEntitiesId) throws MatrixException;

    List<I3DXContentEntity> getContents(Context context, Collection<String> contentIds) throws MatrixException;

    List<I3DXContentState> getContentStates(Context context, Collection<String> contentStateIds) throws MatrixException;

    Map<String, String> queryContents(Context context, Collection<String> contentReferences) throws MatrixException;

    Map<String, Set<String>> getContentStateIds(Context context, Collection<String> contentIds) throws MatrixException;

    Map<String, Set<String>> getPreviousStates(Context context, Collection<String> contentStateIds) throws MatrixException;


    // Tag
    void insertTag(Context context, I3DXContentTag tag) throws MatrixException;

    /**
     * Tag-state writes act on one tag and one content state per call, unlike the batch reads in
     * this interface.
     */
    void insertTagState(Context context, I3DXContentTag tag, I3DXContentState contentState) throws MatrixException;

    void updateTagState(Context context, I3DXContentTag tag, I3DXContentState contentState) throws MatrixException;

    void deleteTagState(Context context, I3DXContentTag tag, I3DXContentState contentState) throws MatrixException;

    List<I3DXContentTag> getTags(Context context, Collection<String> tagNames) throws MatrixException;

    List<I3DXContentTag> searchTags(Context context, String pattern) throws MatrixException;


    List<I3DXContentState> getTagStates(Context context, I3DXContentTag tag) throws MatrixException;

    /**
     * Besides the tag, this takes content entity ids. The tagging API reaches the resolve step
     * only with a non-empty collection and returns an empty list itself otherwise.
     */
    List<I3DXContentState> resolveTagStates(Context context, I3DXContentTag tag, Collection<String> contentEntityIds) throws MatrixException;


    //navigation
    void insertNavigationEntity(Context context, I3DXNavigationEntity navigationEntity) throws MatrixException;

    List<I3DXNavigationEntity> getNavigationEntities(Context context, Collection<String> navigationEntityIds) throws MatrixException;

    /**
     * The boolean picks the expansion direction, matching the getSourceEntities flag of
     * I3DXNavigationManager.expandBusinessObjects, which skips the lookup for null or empty id
     * collections.
     */
    List<I3DXNavigationEntity> queryNavigationEntities(Context context, Collection<String> contentIds, boolean getSourceEntities) throws MatrixException;

    //containers
    void addContainer(Context context, I3DXContainer container) throws MatrixException;

    List<I3DXContainer> getContainers(Context context, Collection<String> containerIds) throws MatrixException;

    /**
     * Takes the repository container itself rather than its id, the same object
     * I3DXContainerManager.getRepositoryModules receives.
     */
    List<I3DXContainer> getRepositoryModules(Context context, I3DXContainer container) throws MatrixException;

    /**
     * Two entry points for a module's content: one keyed by module name, the next by module id.
     */
    List<I3DXContentEntity> getModuleContentFromName(Context context, String modulename) throws MatrixException;

    List<I3DXContentEntity> getModuleContentFromID(Context context, String moduleId) throws MatrixException;
}
