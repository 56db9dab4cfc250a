/*
 * Turns a request to delete one content into the change to apply to its workspace projection.
 * validateEntry only accepts a content that is attached to the workspace and not yet deleted.
 * getTargetOperation then looks at the current workspace entry and picks INSERT, UPDATE, DELETE or
 * NONE from whether it is already a projection and, if so, its status. Both methods read the entry
 * through the entry manager, which queries the workspace once and caches the result.
 */
package com.lanvebex.i3dx.core.workspace.model;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEntryManager;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * An entry to handle delete operations
 */
public class I3DXContentDeleteEntry implements I3DXContentCRUDEntry
{
    /**
     * The identifier of the V6 object to delete
     */
    private String contentId;

    public I3DXContentDeleteEntry(String contentId)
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
        // isAttachedEntry loads the entry into the manager as a side effect, so the
        // getWorkspaceEntry call below is answered from that cache and returns a non-null state.
        if (!entryManager.isAttachedEntry(context, contentId)) {
            throw new MatrixException("The entry " + contentId + " is not attached to the workspace " + entryManager.getWorkspaceName());
        }

        I3DXContentState workspaceEntry = entryManager.getWorkspaceEntry(context, contentId);

        if (workspaceEntry.isDeleted()) {
            throw new MatrixException("The entry " + workspaceEntry + " is deleted in the workspace " + entryManager.getWorkspaceName());
        }
    }

    /**
     * This relies on validateEntry having passed first, since that check guarantees the entry is
     * attached. No branch asks to duplicate content, so every result carries contentToDuplicate
     * false.
     */
    @Override
    public I3DXContentCRUDOperationEntry getTargetOperation(Context context, I3DXWorkspaceEntryManager entryManager) throws MatrixException
    {
        I3DXContentState workspaceEntry = entryManager.getWorkspaceEntry(context, contentId);
        I3DXContentCRUDOperationEntry targetOperationEntry;

        if (workspaceEntry instanceof I3DXContentStateProjection) {
            I3DXContentStateProjection projection = (I3DXContentStateProjection) workspaceEntry;
            switch (projection.getStatus()) {
            // A committed entry is not removed. A DELETED copy with its content reference cleared
            // replaces it through an UPDATE.
            case IDLE:
                //if status is IDLE, we don't delete, we mark it as DELETED
                I3DXContentStateProjection toUpdate = new I3DXContentStateProjection(workspaceEntry, I3DXContentStateProjection.Status.DELETED);
                toUpdate.setContentReference(null);
                targetOperationEntry = new I3DXContentCRUDOperationEntry(toUpdate, I3DXContentCRUDOperationEntry.Operation.UPDATE, false);
                break;
            // A projection created in this workspace and never committed has nothing to keep, so
            // it is dropped outright.
            case CREATED:
                //if status is CREATED, we delete
                targetOperationEntry = new I3DXContentCRUDOperationEntry(projection, I3DXContentCRUDOperationEntry.Operation.DELETE, false);
                break;
            // Unlike the IDLE case, the content reference is kept here. Only the status changes to
            // DELETED.
            case UPDATED:
                //the statusStateId of projection becomes DELETED. Insertion of a state is not needed
                I3DXContentStateProjection delInfo = new I3DXContentStateProjection(workspaceEntry, I3DXContentStateProjection.Status.DELETED);
                targetOperationEntry = new I3DXContentCRUDOperationEntry(delInfo, I3DXContentCRUDOperationEntry.Operation.UPDATE, false);
                break;
            // Any other status, such as an entry already marked DELETED, produces no change.
            default:
                targetOperationEntry = new I3DXContentCRUDOperationEntry(projection, I3DXContentCRUDOperationEntry.Operation.NONE, false);
                break;
            }
        } else { //workspaceEntry instanceof  I3DXContentState
            //if the state's content is connected in attachedEntries, it means that that state is IDLE and is not already DELETED
            I3DXContentStateProjection projection = new I3DXContentStateProjection(workspaceEntry, I3DXContentStateProjection.Status.DELETED);
            projection.setContentReference(null);
            targetOperationEntry = new I3DXContentCRUDOperationEntry(projection, I3DXContentCRUDOperationEntry.Operation.INSERT, false);

        }
        return targetOperationEntry;
    }
}
