/*
 * Stand-in for the licence server client (WA licenser). There is no licence server here: every call
 * is refused with REFUSED and carries no data (see README: stubs/).
 */
package com.lanvebex.licensing.wa;

import java.util.EnumSet;

public final class WALicenser {

    /** Return code of every call: the licence server refused it. */
    public static final int REFUSED = -1;

    private WALicenser() {
    }

    public static String getErrorMsg(int rc) {
        return rc == 0 ? "OK" : rc == REFUSED ? "licence server refused the call (no licence server)" : "licence error " + rc;
    }

    public static WAListStatus list(String customer, String[] names, Object options) {
        return new WAListStatus();
    }

    public static WAListStatus list(String[] customers, String[] names, EnumSet<WALicModel> models, Object options) {
        return new WAListStatus();
    }

    public static WAListStatus listWithoutFilter(String customer, String[] names, Object options) {
        return new WAListStatus();
    }

    public static WAListStatus listTokens(String customer, String[] names, Object options) {
        return new WAListStatus();
    }

    public static WAListStatus listStorage(Object options) {
        return new WAListStatus();
    }

    public static WAUsageStatus getUsage(String customer, String[] users, String[] names, Object options) {
        return new WAUsageStatus();
    }

    public static WAUsageStatus getUsage(String[] customers, String[] users, String[] names, Object options) {
        return new WAUsageStatus();
    }

    public static WAUsageStatus getUsageWithoutFilter(String customer, String[] names, String[] users, Object options) {
        return new WAUsageStatus();
    }

    public static WAReleaseStatus isReleasable(String user, String customer, String[] names, Object options) {
        return new WAReleaseStatus();
    }

    public static WAReleaseStatus release(String user, String customer, String[] names, Object options) {
        return new WAReleaseStatus();
    }

    public static WAReleaseStatus transfer(String user, String otherUser, String customer, String otherCustomer, Object options) {
        return new WAReleaseStatus();
    }

    /** No licence server to build tenant data with: nothing. */
    public static byte[] BuildData(String tenantKey) {
        return null;
    }
}
