/*
 * Stand-in for the PLM file server's HTTP pre-checkin: gives a ticket to upload files through the
 * browser (see README: stubs/).
 */
package com.calnera.fcs.http;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public final class HttpPreCheckin {

    private HttpPreCheckin() {
    }

    public static TicketWrapper doIt(Context ctx, String store, int count, String processPage, String targetPage,
            String errorPage, HttpServletRequest request, HttpServletResponse response) throws MatrixException {
        return TicketWrapper.of(ctx, "precheckin/" + store + "/" + count + "?process=" + processPage + "&target="
                + targetPage + "&error=" + errorPage, List.of());
    }
}
