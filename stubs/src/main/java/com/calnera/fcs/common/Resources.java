/*
 * Stand-in for the kernel's file service helper com.calnera.fcs.common.Resources (see README: stubs/).
 */
package com.calnera.fcs.common;

public final class Resources {

    private Resources() {
    }

    /** True for null or empty text. */
    public static boolean isNull(String s) {
        return s == null || s.isEmpty();
    }
}
