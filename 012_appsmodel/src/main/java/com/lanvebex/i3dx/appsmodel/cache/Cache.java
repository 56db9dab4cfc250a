/*
 * Gathers the cache instances in static fields so every caller in the JVM shares them: a
 * time-limited cache, a SpreadCache that can be cleared across instances, a future-based cache and
 * two bounded timing maps.
 */
package com.lanvebex.i3dx.appsmodel.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"serial"})
public class Cache {

  public static final String PCS_STARTUP_KEY = "startup";
  public static final String PCS_COMPASS_KEY = "compass";
  
  // 10 * 3600 = 36000, which is ten hours when read in seconds, as SpreadCache's constructor
  // parameter names it.
  public static final SimpleCache<Object> cache = new SimpleCache<>(10 * 3600 );

  public static final SpreadCache<Object> spread = new SpreadCache<>(10 * 3600 );

  public static final ConcurrentFutureCache<Object> named = new ConcurrentFutureCache<>();
  public static final Map<String, Map<String,Long>> pcs = new HashMap<>();
  static {
    // Each LinkedHashMap keeps insertion order, and removeEldestEntry drops the oldest entry once
    // a put makes the size 101, so each map holds at most 100 entries.
    pcs.put(PCS_COMPASS_KEY, new LinkedHashMap<String,Long>() {
      @Override
      protected boolean removeEldestEntry(final Map.Entry<String,Long> eldest) {
        return size() > 100;
      }
    });
    pcs.put(PCS_STARTUP_KEY, new LinkedHashMap<String,Long>() {
      @Override
      protected boolean removeEldestEntry(final Map.Entry<String,Long> eldest) {
        return size() > 100;
      }
    });
  }

}
