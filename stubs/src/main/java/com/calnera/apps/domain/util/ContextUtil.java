/*
 * Stand-in for the PLM framework's context helpers (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {

    /** Runs the following calls as the given person (null keeps the current one) until popContext. */
    public static void pushContext(Context ctx, String user, String password, String vault) throws MatrixException {
        ctx.pushUser(user == null ? ctx.getUser() : user);
        if (vault != null) {
            ctx.setVault(vault);
        }
    }

    /** Runs the following calls as the framework's super user until popContext. */
    public static void pushContext(Context ctx) throws FrameworkException {
        ctx.pushUser("User Agent");
    }

    public static void popContext(Context ctx) throws FrameworkException {
        try {
            ctx.popUser();
        } catch (MatrixException e) {
            throw new FrameworkException(e.getMessage());
        }
    }
}
