package com.lanvebex.i3dx.core.workspace.model;

import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEntryManager;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * An entry to handle inserts, updates or deletes operations
 */
public interface I3DXContentCRUDEntry extends I3DXWorkspaceOperationEntry
{

    /**
     *
     * @return the content id associated to the insert, update or delete operation
     */
    @Override
    String getContentId();

    /**
     *
     * @param context a User mask context
     * @param entryManager an entry manager used to track inputs and outputs
     * @return the target operation associated to the entry
     * @throws MatrixException when any operation failed
     */
    I3DXContentCRUDOperationEntry getTargetOperation(Context context, I3DXWorkspaceEntryManager entryManager) throws MatrixException;
}
