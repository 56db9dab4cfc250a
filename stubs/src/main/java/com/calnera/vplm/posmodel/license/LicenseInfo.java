/*
 * Stand-in for the licensing's declared-licence list (com.calnera.vplm.posmodel.license.LicenseInfo):
 * like every licensing stand-in it refuses, so no licence is ever declared (see README: stubs/).
 */
package com.calnera.vplm.posmodel.license;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LicenseInfo {

    public static void getDeclaredLicenses(Context ctx, Map<String, LicenseInfo> into, String filter)
            throws MatrixException {
        throw new MatrixException("No licence server: licensing refused");
    }

    public static void updateLicensesStatus(Context ctx, Map<String, LicenseInfo> licenses) throws MatrixException {
        throw new MatrixException("No licence server: licensing refused");
    }

    public boolean isAvailable() {
        return false;
    }

    public String getName() {
        return "";
    }

    public String getTitle() {
        return "";
    }
}
