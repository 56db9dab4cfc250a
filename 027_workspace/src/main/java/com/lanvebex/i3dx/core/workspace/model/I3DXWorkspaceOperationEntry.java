package com.lanvebex.i3dx.core.workspace.model;

import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEntryManager;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * All entry operation types shall implement this interface
 */
public interface I3DXWorkspaceOperationEntry {

    /**
     * Each entry operates on exactly one content, identified by this ID.
     */
    String getContentId();

    /**
     * Called before the operation runs; implementations signal an invalid entry by throwing
     * MatrixException.
     */
    void validateEntry(Context context, I3DXWorkspaceEntryManager workspaceManager) throws MatrixException;
}
