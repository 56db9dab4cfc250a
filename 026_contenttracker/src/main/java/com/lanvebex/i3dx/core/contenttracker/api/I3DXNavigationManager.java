package com.lanvebex.i3dx.core.contenttracker.api;

import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Unlike the other managers, these methods are instance methods, so a caller needs an instance.
 */
public final class I3DXNavigationManager {
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXNavigationManager.class);

    /**
     * Return the list of I3DXNavigationEntity for the input contentIds.
     *
     * @param context
     * @param contentStateIds
     * @return
     * @throws MatrixException
     */
    public List<I3DXNavigationEntity> expandRelationships(Context context, Collection<String> contentStateIds) throws MatrixException {
        LOGGER.debug("I3DXNavigationManager::expandRelationships contentIds={}", contentStateIds);
        List<I3DXNavigationEntity> entities = new ArrayList<>();
        // Null or empty input returns an empty mutable list without calling the tracker.
        if (contentStateIds != null && !contentStateIds.isEmpty()) {
            // The returned list replaces the empty default, so the result is whatever list the
            // tracker builds.
            entities = I3DXCoreContentTracker.getNavigationEntitiesFromEdges(context, contentStateIds);
        }
        return entities;
    }

    /**
     * Return the list of I3DXNavigationEntity for the input ids and direction.
     *
     * @param context
     * @param contentIds            : (not state) ids
     * @param getSourceEntities : direction of the expansion
     * @return
     * @throws MatrixException
     */
    public List<I3DXNavigationEntity> expandBusinessObjects(Context context, Collection<String> contentIds, boolean getSourceEntities) throws MatrixException {
        LOGGER.debug("I3DXNavigationManager::expandBusinessObjects, direction={}, contentIds={}", getSourceEntities, contentIds);
        List<I3DXNavigationEntity> entities = new ArrayList<>();
        // Same guard as expandRelationships: null or empty ids give an empty list and no tracker
        // call.
        if (contentIds != null && !contentIds.isEmpty()) {
            // getSourceEntities picks which end of the relationships is returned; it is passed
            // through unchanged.
            entities = I3DXCoreContentTracker.getNavigationEntitiesFromNodes(context, contentIds, getSourceEntities);
        }
        return entities;
    }
}
