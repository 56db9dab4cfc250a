/*
 * Stand-in for the PLM kernel's licence API (matrix.util.LicenseUtil), which asks the licence server.
 * There is no licence server here: every call is refused with a MatrixException (see README: stubs/).
 */
package matrix.util;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public final class LicenseUtil {

    private LicenseUtil() {
    }

    private static MatrixException refused(String call) {
        return new MatrixException("licence server refused " + call + " (no licence server)");
    }

    public static List<Map<?, ?>> getLicenseInfo(Context ctx, String customer, String license) throws MatrixException {
        throw refused("getLicenseInfo");
    }

    public static List<Map<?, ?>> getUserLicenseUsage(Context ctx, String user, String options) throws MatrixException {
        throw refused("getUserLicenseUsage");
    }

    public static List<Map<?, ?>> getUserLicenseUsage(Context ctx, String user, String customer, String options) throws MatrixException {
        throw refused("getUserLicenseUsage");
    }

    public static List<Map<?, ?>> getLicenseUsage(Context ctx, String license, String options) throws MatrixException {
        throw refused("getLicenseUsage");
    }

    public static List<Map<?, ?>> getLicenseUsage(Context ctx, String customer, String license, String options) throws MatrixException {
        throw refused("getLicenseUsage");
    }

    public static void releaseLicenses(Context ctx, String user, String customer, String[] licenses, String options) throws MatrixException {
        throw refused("releaseLicenses");
    }

    public static void isLicenseReleasable(Context ctx, String user, String admin, String[] licenses, String options) throws MatrixException {
        throw refused("isLicenseReleasable");
    }
}
