/*
 * Holds a single shared constant: the lock timeout value, 20.
 */
package com.lanvebex.i3dx.config.cache;

public class CacheConfig {

    public static final Integer LOCK_TIMEOUT = 20;

}
