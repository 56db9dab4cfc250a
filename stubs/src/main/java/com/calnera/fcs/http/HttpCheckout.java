/*
 * Stand-in for the PLM file server's HTTP checkout: gives a ticket to download the files of existing
 * objects (see README: stubs/).
 */
package com.calnera.fcs.http;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public final class HttpCheckout {

    private HttpCheckout() {
    }

    public static TicketWrapper doIt(Context ctx, String[] ids, String[] fileNames, String[] formats, String[] locks,
            String[] keys, boolean append, String store, String targetPage, String site, HttpServletRequest request,
            HttpServletResponse response) throws MatrixException {
        List<BusinessObjectProxy> files = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            files.add(new BusinessObjectProxy(ids[i], formats[i], fileNames[i], "true".equals(locks[i]), false));
        }
        return TicketWrapper.of(ctx, "checkout?target=" + targetPage, files);
    }
}
