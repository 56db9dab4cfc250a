/*
 * Stand-in for the kernel's PLMQL admin services com.calnera.plmql.cmd.PLMAdmin (see README: stubs/).
 */
package com.calnera.plmql.cmd;

import matrix.db.Context;
import matrix.db.Policy;

public final class PLMAdmin {

    private PLMAdmin() {
    }

    /** The revision of the orders in the policy's revision sequence. */
    public static String getRevisionString(Context context, String policy, int majorOrder, int minorOrder) {
        return new Policy(policy).getRevisionString(context, majorOrder, minorOrder);
    }
}
