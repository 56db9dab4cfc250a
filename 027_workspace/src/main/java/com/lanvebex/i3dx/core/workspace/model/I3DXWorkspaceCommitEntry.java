package com.lanvebex.i3dx.core.workspace.model;

import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEntryManager;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Entry of type commit
 */
public class I3DXWorkspaceCommitEntry implements I3DXWorkspaceOperationEntry {

    /**
     * The content ID to be committed
     */
    private String contentId;

    /**
     * Creates a commit entry
     * @param contentId The ID of the content to be committed
     */
    public I3DXWorkspaceCommitEntry(String contentId) {
        // The ID is stored as given; null or empty is not checked here, so validateEntry is where
        // a bad ID first surfaces.
        this.contentId = contentId;
    }

    /**
     * Gets the ID of the content to be committed.
     * @return The ID of the content to be committed.
     */
    @Override
    public String getContentId() {
        return contentId;
    }

    /**
     * Validates the entry before doing the commit operation.
     * Validates that the content is attached to the workspace.
     *
     * @param context
     *      Context of the user in 3DSpace
     * @param workspaceManager
     *      Manager handling the operation.
     * @throws MatrixException
     *      Raised whenever the model is not valid
     */
    @Override
    public void validateEntry(Context context, I3DXWorkspaceEntryManager workspaceManager) throws MatrixException {
        // The commit is refused unless the manager reports the content as attached; the message
        // names both the content ID and the workspace.
        if( !workspaceManager.isAttachedEntry(context, contentId) ) {
            throw new MatrixException("The entry " + contentId + " is not attached to the workspace " + workspaceManager.getWorkspaceName());
        }
    }

    /**
     * Entry description
     * @return The entry description
     */
    @Override
    public String toString() {
        // Used in validator messages, so the content ID appears when a commit entry is reported
        // invalid.
        return "I3DXWorkspaceCommitEntry{" +
                "contentId='" + getContentId() + '\'' +
                '}';
    }
}
