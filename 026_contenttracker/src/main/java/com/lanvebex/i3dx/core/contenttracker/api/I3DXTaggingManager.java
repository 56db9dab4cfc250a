package com.lanvebex.i3dx.core.contenttracker.api;

import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static facade for reading tags, resolving content against a tag and creating snapshot tags.
 */
public final class I3DXTaggingManager {

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXTaggingManager.class);

    // Public API Ingestion


    /**
     * Return the single tag associated to the input tagName, if exists.
     *
     * @param context
     * @param tagName
     * @return
     * @throws MatrixException
     */
    public static I3DXContentTag getTag(Context context, String tagName) throws MatrixException {
        LOGGER.debug("I3DXTaggingManager::getTag tagName={}", tagName);
        // The tracker may return more than one tag for the name, so only an exact name match is
        // kept; no match gives null, not an exception.
        return I3DXCoreContentTracker.getTags(context, Collections.singleton(tagName))
                .stream()
                .filter(contentTag -> contentTag.getName().equals(tagName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Return the tags associated to the input tagNames, if exists.
     *
     * @param context
     * @param tagName : tagNames Name list to recover
     * @return
     * @throws MatrixException
     */
    public static List<I3DXContentTag> getTags(Context context, Collection<String> tagName) throws MatrixException {
        LOGGER.debug("I3DXTaggingManager::getTags tagNames={}", tagName);
        return I3DXCoreContentTracker.getTags(context, tagName);
    }

    /**
     * Check-out the content state of the input tag.
     *
     * @param context
     * @param tag
     * @return
     * @throws MatrixException
     */
    public static List<I3DXContentState> checkoutTag(Context context, I3DXContentTag tag) throws MatrixException {
        LOGGER.debug("I3DXTaggingManager::checkoutTag tagName={}", tag);
        // Each returned state is marked with the tag it came from, which changes the state objects
        // the tracker returned.
        List<I3DXContentState> contentStates = I3DXCoreContentTracker.checkoutTag(context, tag);
        contentStates.forEach(contentState -> contentState.setSourceTag(tag));
        return contentStates;
    }

    /**
     * According to the input Tag, return proper contentState to be displayed.
     *
     * @param context
     * @param tag            : input tag
     * @param contentIdToResolve : list of contentIds to be resolved according to the input tag.
     * @return
     * @throws MatrixException
     */
    public static List<I3DXContentState> resolveTag(Context context, I3DXContentTag tag, Collection<String> contentIdToResolve) throws MatrixException {
        LOGGER.debug("I3DXTaggingManager::resolveTag tag={}, contentIdToResolve={}", tag, contentIdToResolve);
        // Null or empty ids return an empty list without a tracker call; the tag itself is not
        // checked here.
        if (contentIdToResolve != null && !contentIdToResolve.isEmpty()) {
            List<I3DXContentState> resolvedTagState = I3DXCoreContentTracker.resolveTag(context, tag, contentIdToResolve);
            resolvedTagState.forEach(contentState -> contentState.setSourceTag(tag));
            return resolvedTagState;
        }
        return new ArrayList<>();
    }

    // Public API Commit

    /**
     * Create a snapshot for the input list of contentState.
     *
     * @param context
     * @param snapshotName
     * @param contentStates
     * @return
     * @throws MatrixException
     */
    public static I3DXContentTag createSnapshot(Context context, String snapshotName, Collection<I3DXContentState> contentStates) throws MatrixException {
        LOGGER.debug("I3DXTaggingManager::createSnapshot snapshotName={}, contentStates={}", snapshotName, contentStates);
        // Both the name and the states are required; either being null or empty is rejected before
        // anything is written.
        if (contentStates == null || contentStates.isEmpty() || snapshotName == null || snapshotName.isEmpty()) {
            throw new MatrixException("Invalid input Entries: input cannot be null or empty for snapshotName=" + snapshotName);
        }
        // all the contentState must be committed
        List<I3DXContentStateProjection> isCommittedContentStates = contentStates.stream()
                .filter(contentState -> contentState instanceof I3DXContentStateProjection)
                .map(I3DXContentStateProjection.class::cast)
                .filter(contentState -> !contentState.getStatus().equals(I3DXContentStateProjection.Status.IDLE))
                .collect(Collectors.toList());
        if (!isCommittedContentStates.isEmpty()) {
            throw new MatrixException("Some Input entries are not committed: " + isCommittedContentStates);
        }
        // Each snapshot gets a fresh id, so two snapshots with the same name are separate tags.
        I3DXContentTag snapshotTag = new I3DXContentTag(ToolBox.genUUID(), snapshotName, I3DXContentTag.Kind.SNAPSHOT);
        // The tag is created before content is attached; if tagContent then fails, the empty tag
        // is not removed here.
        I3DXCoreContentTracker.initTag(context, snapshotTag);
        I3DXCoreContentTracker.tagContent(context, snapshotTag, contentStates);
        return snapshotTag;
    }
}
