/*
 * Stand-in for the PLM framework's property bundle: a key is read from the kernel settings
 * (process environment, then system properties) (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.db.Environment;

public class EnoviaResourceBundle {

    public static String getProperty(Context ctx, String key) {
        return Environment.getValue(ctx, key);
    }
}
