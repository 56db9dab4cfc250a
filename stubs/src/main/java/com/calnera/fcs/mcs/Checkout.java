/*
 * Stand-in for the PLM file server's checkout: gives a ticket for the files of existing objects
 * (see README: stubs/).
 */
package com.calnera.fcs.mcs;

import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public final class Checkout {

    private Checkout() {
    }

    public static TicketWrapper doIt(Context ctx, boolean lock, String store, String format, String site,
            List<BusinessObjectProxy> files, boolean append, boolean isFcs) throws MatrixException {
        return TicketWrapper.of(ctx, lock ? "checkout-lock" : "checkout", files);
    }
}
