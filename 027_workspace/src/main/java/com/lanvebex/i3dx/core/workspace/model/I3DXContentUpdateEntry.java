/*
 * Turns a request to update one content into the change to apply to its workspace projection. It
 * uses the same checks as deletion: the content must be attached to the workspace and not deleted.
 * getTargetOperation then marks the entry UPDATED, either by replacing an IDLE projection or by
 * inserting a new projection over a plain state.
 */
package com.lanvebex.i3dx.core.workspace.model;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEntryManager;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * An entry to handle update operations
 */
public class I3DXContentUpdateEntry implements I3DXContentCRUDEntry
{

    /**
     * The identifier of the V6 object to update
     */
    private String contentId;

    public I3DXContentUpdateEntry(String contentId)
    {
        this.contentId = contentId;
    }

    @Override
    public String getContentId()
    {
        return contentId;
    }

    @Override
    public void validateEntry(Context context, I3DXWorkspaceEntryManager entryManager) throws MatrixException
    {
        // isAttachedEntry also caches the entry in the manager, so getWorkspaceEntry below finds
        // it and returns a non-null state.
        if (!entryManager.isAttachedEntry(context, contentId)) {
            throw new MatrixException("The entry " + contentId + " is not attached to the workspace " + entryManager.getWorkspaceName());
        }

        I3DXContentState workspaceEntry = entryManager.getWorkspaceEntry(context, contentId);

        if (workspaceEntry.isDeleted()) {
            throw new MatrixException("The entry " + workspaceEntry + " is deleted in the workspace " + entryManager.getWorkspaceName());
        }
    }

    @Override
    public I3DXContentCRUDOperationEntry getTargetOperation(Context context, I3DXWorkspaceEntryManager entryManager) throws MatrixException
    {
        I3DXContentState workspaceEntry = entryManager.getWorkspaceEntry(context, contentId);
        I3DXContentCRUDOperationEntry targetOperationEntry;

        if (workspaceEntry instanceof I3DXContentStateProjection) {
            I3DXContentStateProjection projection = (I3DXContentStateProjection) workspaceEntry;
            // Only an IDLE projection moves to UPDATED. The true flag asks for its content to be
            // duplicated so that edits go to a new copy.
            if (projection.getStatus().equals(I3DXContentStateProjection.Status.IDLE)) {
                //if status is IDLE, we update and mark as UPDATED
                I3DXContentStateProjection toUpdate = new I3DXContentStateProjection(workspaceEntry, I3DXContentStateProjection.Status.UPDATED);
                targetOperationEntry = new I3DXContentCRUDOperationEntry(toUpdate, I3DXContentCRUDOperationEntry.Operation.UPDATE, true);
            } else { //nothing to do
                targetOperationEntry = new I3DXContentCRUDOperationEntry(projection, I3DXContentCRUDOperationEntry.Operation.NONE, false);
            }
        } else { //workspaceEntry instanceof  I3DXContentState
            // A plain state has no projection yet, so an UPDATED one is inserted, with its content
            // also duplicated.
            I3DXContentStateProjection projection = new I3DXContentStateProjection(workspaceEntry, I3DXContentStateProjection.Status.UPDATED);
            targetOperationEntry = new I3DXContentCRUDOperationEntry(projection, I3DXContentCRUDOperationEntry.Operation.INSERT, true);
        }

        return targetOperationEntry;
    }
}
