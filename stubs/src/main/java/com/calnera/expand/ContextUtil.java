/*
 * Stand-in for the PLM framework's com.calnera.expand.ContextUtil (see README: stubs/).
 */
package com.calnera.expand;

import matrix.db.Context;

public final class ContextUtil {

    private ContextUtil() {
    }

    /** True when the context holds an update transaction. */
    public static boolean isUpdate(Context ctx) {
        return ctx.getTransactionType() == 2;
    }
}
