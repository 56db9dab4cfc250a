package com.lanvebex.i3dx.core.contenttracker.api;

import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static facade for checking out content states and mapping content references to ids.
 */
public final class I3DXContentManager {
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXContentManager.class);

    // Public API Ingestion

    /**
     * Return the content States being checked-out for the input given contentIds.
     *
     * @param context
     * @param contentIds : list of Ids to check-out
     * @return
     * @throws MatrixException
     */
    public static List<I3DXContentState> checkout(Context context, Collection<String> contentIds) throws MatrixException {
        LOGGER.debug("I3DXContentManager::checkout contentStateToCheckout={}", contentIds);
        return I3DXCoreContentTracker.checkout(context, contentIds);
    }

    /**
     * Maps each given content reference to a content id; the map is built by
     * I3DXCoreContentTracker.queryContents.
     */
    public static Map<String, String> queryContentIdsFromPids(Context context, Collection<String> contentReferences) throws MatrixException {
        LOGGER.debug("I3DXContentManager::queryContentIdsFromPids contentReferences={}", contentReferences);
        return I3DXCoreContentTracker.queryContents(context, contentReferences);
    }

}
