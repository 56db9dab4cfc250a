/*
 * Stand-in for the PLM framework's document helpers (see README: stubs/).
 */
package com.calnera.apps.common.util;

import matrix.db.Context;

public class DocumentUtil {

    /** The request parameter that carries a file-store job receipt. */
    public static String getJobReceiptParameterName(Context ctx) {
        return "jobReceipt";
    }
}
