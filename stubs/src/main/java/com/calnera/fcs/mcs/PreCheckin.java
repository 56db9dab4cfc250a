/*
 * Stand-in for the PLM file server's pre-checkin: gives a ticket to upload files (see README: stubs/).
 */
package com.calnera.fcs.mcs;

import java.util.List;

import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public final class PreCheckin {

    private PreCheckin() {
    }

    public static TicketWrapper doIt(Context ctx, String store, String objectId, int mode) throws MatrixException {
        return TicketWrapper.of(ctx, "precheckin/" + store + "/" + objectId + "/" + mode, List.of());
    }
}
