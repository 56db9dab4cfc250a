/*
 * Stand-in for the kernel's access-rights API: reading collections (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface ICollectionNavigationServices {

    List<String> getMyCollections(Context ctx) throws MatrixException;

    /** The pid when a collection of that pid exists, else null. */
    String getCollectionPID(Context ctx, String pid) throws MatrixException;

    String getCollectionTitle(Context ctx, String pid) throws MatrixException;

    String getCollectionOwner(Context ctx, String pid) throws MatrixException;

    List<String> getCollectionContent(Context ctx, String pid) throws MatrixException;
}
