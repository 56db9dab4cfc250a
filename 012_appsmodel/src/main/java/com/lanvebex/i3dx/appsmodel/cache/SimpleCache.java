package com.lanvebex.i3dx.appsmodel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process cache of values by key; each entry lives for the cache's time to live (seconds) or the
 * one given to put. A time to live of 0 or less keeps entries until they are deleted or cleared.
 */
public class SimpleCache<T> {

  private final long timeToLiveSeconds;
  private final Map<String, Entry<T>> entries = new ConcurrentHashMap<>();

  private record Entry<T>(T value, long expiresAt) {
  }

  public SimpleCache() {
    this(0);
  }

  public SimpleCache(long timeToLiveSeconds) {
    this.timeToLiveSeconds = timeToLiveSeconds;
  }

  /** The value under key, or null when there is none or it has expired. */
  public T get(final String key) {
    Entry<T> e = entries.get(key);
    if (e == null) {
      return null;
    }
    // An expiresAt of 0 marks an entry that never expires. The two-argument remove drops only this
    // exact entry, so a value put by another thread in the meantime survives.
    if (e.expiresAt() > 0 && System.currentTimeMillis() >= e.expiresAt()) {
      entries.remove(key, e);
      return null;
    }
    return e.value();
  }

  public void put(final String key, final T value) {
    put(key, value, timeToLiveSeconds);
  }

  public void put(final String key, final T value, final long timeToLiveSeconds) {
    // Null values are never stored, so a null from get always means absent or expired.
    if (value == null) {
      entries.remove(key);
      return;
    }
    // Example: a time to live of 60 at time t stores t + 60000 ms. A time to live of 0 or less
    // stores 0, so the entry never expires.
    entries.put(key, new Entry<>(value, timeToLiveSeconds > 0 ? System.currentTimeMillis() + timeToLiveSeconds * 1000 : 0));
  }

  public void delete(final String key) {
    entries.remove(key);
  }

  public void clear() {
    entries.clear();
  }
}
