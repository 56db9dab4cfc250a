/*
 * Stand-in for the PLM framework's MqlUtil: runs MQL on the kernel stand-in (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil {

    /** Runs the command with $n arguments; a refused command throws with the kernel's message. */
    public static String mqlCommand(Context ctx, String command, String... args) throws FrameworkException {
        MQLCommand mql = new MQLCommand();
        try {
            if (!mql.executeCommand(ctx, command, args)) {
                throw new FrameworkException(mql.getError());
            }
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
        return mql.getResult().trim();
    }
}
