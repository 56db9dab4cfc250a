/*
 * Stand-in for the kernel's access-rights API: reading grants; maps go from pid to grant (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IAccessRightsNavigationServices {

    Map<String, EAccessRight> getCollectionsSharedWithMe(Context ctx) throws MatrixException;

    Map<String, EAccessRight> getCollectionsContentSharedWithMe(Context ctx) throws MatrixException;

    Map<String, EAccessRight> getObjectsSharedWithMe(Context ctx) throws MatrixException;

    Map<String, EAccessRight> getUsersGrantedOnCollection(Context ctx, String pid) throws MatrixException;

    Map<String, EAccessRight> getUsersGrantedOnCollectionContent(Context ctx, String pid) throws MatrixException;

    Map<String, EAccessRight> getUsersGrantedOnObject(Context ctx, String pid) throws MatrixException;
}
