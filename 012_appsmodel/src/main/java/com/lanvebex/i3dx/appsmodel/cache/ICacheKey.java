/*
 * Defines a cache key: an identifier, a time-to-live, a value string, expiry checks against a
 * cached value, serialize and remove each with or without a Matrix context, group matching, and
 * lockPerform, which runs a supplier under a timed lock and returns an Optional.
 */
package com.lanvebex.i3dx.appsmodel.cache;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;

import java.util.Optional;
import java.util.function.Supplier;

public interface ICacheKey {
  public String getUUID();
  /**
   * Cache valid time (in sec)
   * 
   */
  public long getTTL();
  public boolean isExpired(final String cached);
  public void serialize();
  public void remove();
  public boolean isExpired(final Matrix ctx, final String cached);
  public void serialize(final Matrix ctx);
  public void remove(final Matrix ctx);
  public String getValue();
  public boolean isGrouped(final String grouped);
  public <T> Optional<T> lockPerform(final Supplier<T> action, final long timeout) throws InterruptedException;
}
