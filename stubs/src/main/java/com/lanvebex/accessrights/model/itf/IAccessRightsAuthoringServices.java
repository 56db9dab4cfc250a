/*
 * Stand-in for the kernel's access-rights API: granting and revoking (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IAccessRightsAuthoringServices {

    void shareObject(Context ctx, String pid, List<String> personPids, EAccessRight right) throws MatrixException;

    void unshareObject(Context ctx, String pid, List<String> personPids) throws MatrixException;

    void shareCollection(Context ctx, String pid, List<String> personPids, EAccessRight right) throws MatrixException;

    void unshareCollection(Context ctx, String pid, List<String> personPids) throws MatrixException;

    void shareCollectionContent(Context ctx, String pid, List<String> personPids, EAccessRight right)
            throws MatrixException;

    void unshareCollectionContent(Context ctx, String pid, List<String> personPids) throws MatrixException;
}
