/*
 * Stand-in for the platform's com.lanvebex.vplmsecurity.PLMSecurityManager: runs kernel calls as
 * the kernel's "User Agent" person until popped (see README: stubs/).
 */
package com.lanvebex.vplmsecurity;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMSecurityManager {

    public static final String USER_AGENT = "User Agent";

    private final Context context;
    private int pushed;

    public PLMSecurityManager(Context context) {
        this.context = context;
    }

    public void pushUserAgentContext() {
        context.pushUser(USER_AGENT);
        pushed++;
    }

    /** Restores the user of the last push; does nothing when nothing was pushed. */
    public void popUserAgentContext() throws MatrixException {
        if (pushed > 0) {
            context.popUser();
            pushed--;
        }
    }
}
