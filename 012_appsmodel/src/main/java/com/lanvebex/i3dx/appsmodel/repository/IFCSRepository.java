/*
 * Declares file-storage operations for exports and business objects: obtaining a pre-checkin
 * ticket from a context, saving content, checking files in with credentials, deleting, and
 * cleaning up. Most operations come in pairs, one taking an IExport and one taking a
 * BusinessObject.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public interface IFCSRepository {

    TicketWrapper preCheckin(Context context);

    boolean save(final IExport export, final String path);

    boolean checkin(final IExport export, final String user, final String password, final String fileName) ;
    
    /**
     * Unlike save and checkin, which report failure through a boolean, delete throws checked
     * exceptions.
     */
    void delete(IExport export) throws MatrixException, MQLException;

    boolean cleanup(IExport export);

    void setContext(Context context);

    void delete(BusinessObject bo) throws MatrixException, MQLException;

    boolean save(final BusinessObject bo, final String fileName, final String data);

    /**
     * Unlike the export variant, this checkin also takes a tenant and a vault.
     */
    boolean checkin(final BusinessObject bo, final String user, final String password, final String tenant, final String vault);
    
}
