/*
 * Stand-in for the PLM framework's helpers (com.calnera.apps.domain.util.FrameworkUtil)
 * (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import com.calnera.vplm.posmodel.VPLMAdminUtil;

import matrix.db.Context;
import matrix.util.StringList;

public class FrameworkUtil {

    public static StringList splitString(String text, String separator) {
        return VPLMAdminUtil.split(text, separator);
    }

    /** On premise unless the session works for a tenant (a cloud platform). */
    public static boolean isOnPremise(Context ctx) {
        return !ctx.isTenant();
    }
}
