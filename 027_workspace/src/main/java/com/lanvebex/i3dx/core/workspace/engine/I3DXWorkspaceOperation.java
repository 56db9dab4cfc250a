package com.lanvebex.i3dx.core.workspace.engine;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 *
 * WorkspaceOperation is an operation executed on a set of contents or tag.
 *
 */
public interface I3DXWorkspaceOperation<T>
{

    /**
     * Runs the operation on the given context and returns its result.
     */
    T execute(Context context) throws MatrixException;

}
