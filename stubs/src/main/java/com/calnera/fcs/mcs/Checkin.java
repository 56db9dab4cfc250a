/*
 * Stand-in for the PLM file server's checkin: accepts files of existing objects, which keep their names
 * (see README: stubs/).
 */
package com.calnera.fcs.mcs;

import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Kernel;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public final class Checkin {

    private Checkin() {
    }

    public static void doIt(Context ctx, String store, String receipt, ArrayList<BusinessObjectProxy> files,
            boolean append) throws MatrixException {
        TicketWrapper.of(ctx, "checkin", files);
        Kernel.get().checkin(ctx, files);
    }

    public static void doIt(Context ctx, String receipt, ArrayList<BusinessObjectProxy> files) throws MatrixException {
        TicketWrapper.of(ctx, "checkin", files);
        Kernel.get().checkin(ctx, files);
    }

    public static void doIt(Context ctx, String receipt, ArrayList<BusinessObjectProxy> files, boolean append)
            throws MatrixException {
        TicketWrapper.of(ctx, "checkin", files);
        Kernel.get().checkin(ctx, files);
    }
}
