/*
 * Stand-in for the kernel's versioning ServiceUtils (see README: stubs/).
 */
package com.calnera.vplm.versioning.service;

import java.util.Collection;

public final class ServiceUtils {

    private ServiceUtils() {
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
