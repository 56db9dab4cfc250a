package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.Collections;
import java.util.Optional;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This is the entry point of the workspace behavior implementations
 *
 */

public final class I3DXWorkspaceEngine {
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXWorkspaceEngine.class);

    /**
     * Initialize a workspace tag for a workspace name
     * @param context
     * @param workspaceName
     * @return the created workspace tag
     * @throws MatrixException
     */
    public static I3DXContentTag createWorkspace(Context context, String workspaceName) throws MatrixException {
        LOGGER.debug("I3DXWorkspaceEngine::createWorkspace workspaceName={}", workspaceName);
        I3DXContentTag result = new I3DXContentTag(ToolBox.genUUID(), workspaceName, I3DXContentTag.Kind.WORKSPACE);
        I3DXCoreContentTracker.initTag(context, result);
        return result;
    }

    /**
     * Returns the tag for a given workspace name
     * @param context
     * @param workspaceName
     * @return the workspace tag, if any
     * @throws MatrixException
     */
    public static Optional<I3DXContentTag> loadWorkspaceTag(Context context, String workspaceName) throws MatrixException {
        LOGGER.debug("I3DXWorkspaceEngine::loadWorkspaceTag workspaceName={}", workspaceName);
        // Tags are filtered again by exact name and by the workspace kind, and the first match is
        // kept; if several match, which one is returned depends on the order getTags gives.
        return I3DXCoreContentTracker.getTags(context, Collections.singletonList(workspaceName))
                .stream().filter(tag -> tag.getName().equals(workspaceName) && tag.getKind().equals(I3DXContentTag.Kind.WORKSPACE)).findFirst();
    }

    /**
     * Tells if a workspace exist given its name
     * @param context
     * @param wsName
     * @throws MatrixException
     */
    public static boolean doesWorkspaceExist(Context context, String wsName) throws MatrixException {
        return loadWorkspaceTag(context, wsName).isPresent();
    }

}
