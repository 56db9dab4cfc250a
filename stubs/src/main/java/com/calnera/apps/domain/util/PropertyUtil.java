/*
 * Stand-in for the PLM framework's schema property lookup (see README: stubs/): a symbolic name
 * such as "person_UserAgent" names the admin object "UserAgent" after its first underscore.
 */
package com.calnera.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {

    public static String getSchemaProperty(Context ctx, String symbolicName) {
        int i = symbolicName.indexOf('_');
        return i < 0 ? symbolicName : symbolicName.substring(i + 1);
    }

    public static String getSchemaProperty(String symbolicName) {
        return getSchemaProperty(null, symbolicName);
    }

    /** A kernel environment setting (process environment, then system property); null when unset. */
    public static String getEnvironmentProperty(Context ctx, String name) throws FrameworkException {
        String v = System.getenv(name);
        return v != null ? v : System.getProperty(name);
    }
}
