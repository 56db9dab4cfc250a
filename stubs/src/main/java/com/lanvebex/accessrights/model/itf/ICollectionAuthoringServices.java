/*
 * Stand-in for the kernel's access-rights API: writing collections (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface ICollectionAuthoringServices {

    String createCollection(Context ctx, String title) throws MatrixException;

    void deleteCollection(Context ctx, String pid) throws MatrixException;

    void modifyCollectionTitle(Context ctx, String pid, String title) throws MatrixException;

    void modifyCollectionOwner(Context ctx, String pid, String ownerName) throws MatrixException;

    void addObjectsToCollection(Context ctx, String pid, List<String> objectPids) throws MatrixException;

    void removeObjectsFromCollection(Context ctx, String pid, List<String> objectPids) throws MatrixException;
}
