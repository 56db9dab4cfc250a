/*
 * Caches one computed value per CacheManager key by storing a Future, so concurrent callers for
 * the same key share one computation. get first runs maintenance, which drops the local entry when
 * the key reports the stored value expired. retrieve then returns the stored future, or registers
 * a new FutureTask and runs it on the spot if this thread won the registration. The caller waits
 * up to DEFAULT_TIMEOUT seconds for the result and retries on failure.
 */
package com.lanvebex.i3dx.appsmodel.cache;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentFutureCache<V> {

  /**
   * With DEFAULT_RETRY at 3, a failing get makes up to four attempts: the first, then retries with
   * 3, 2 and 1, stopping once retry reaches 0.
   */
  public static final int DEFAULT_RETRY  = 3;
  public static final long DEFAULT_TIMEOUT  = 30L;
  /**
   * Holds the previous values returned from the two maps by putIfAbsent or remove; a null field
   * means that map had no entry.
   */
  private class Pair {

    private CacheManager key;
    private Future<V> value;

    public Pair(final CacheManager key, final Future<V> value) {
      super();
      this.key = key;
      this.value = value;
    }

  }

  // use key in value to avoid with same key to be overwritten
  private final Map<CacheManager, CacheManager> keys = new ConcurrentHashMap<>();
  private final Map<CacheManager, Future<V>> placeHolder = new ConcurrentHashMap<>();

  private final static Logger LOGGER = LoggerFactory.getLogger(ConcurrentFutureCache.class);

  public V get(final CacheManager key, final Callable<V> action) {
    return get(key, action, DEFAULT_RETRY );
  }
  

  public V get(final Matrix ctx, final CacheManager key, final Callable<V> action) {
    return get(ctx, key, action, DEFAULT_RETRY );
  }

  public V get(final CacheManager key, final Callable<V> action, final int retry) {
    return get(null, key, action, retry );
  }

  public V get(final Matrix ctx, final CacheManager key, final Callable<V> action, final int retry) {

    PCS pcs = new PCS("Cache-get");
    
    maintenance(ctx, key);
    pcs.lap("maintenance");
    
    Future<V> result = retrieve(ctx,key, action);
    
    // A null future means no task could be obtained for the key.
    if(result == null) {
      remove(key);
      pcs.lap("remove").log();
      return null;
    }
    try {
      pcs.lap("done").log();
      // The winning thread already ran the task inside retrieve, so for it this returns at once;
      // other threads block up to 30 seconds while the winner computes.
      return result.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
    }
    catch(Exception e) {
      LOGGER.error("Task failed : retry {}", retry, e);
    }
    if(retry > 0) {
      // The failed future is not removed here, so the retry reads the same stored future unless
      // maintenance finds the key expired.
      return get(ctx,key, action, retry -1);
    }
    
    pcs.lap("done-null").log();
    return null;

  }

  private Pair remove(final CacheManager key) {
    
    Optional<Pair> result = Optional.empty();
    
    try {
      // lockPerform is given a timeout of 0; if it throws or yields an empty Optional, remove
      // returns null.
      result = key.lockPerform(() -> 
           new Pair(keys.remove(key),placeHolder.remove(key)),0);
    } catch (Exception e) {
      LOGGER.error("remove issue for key {} :", key, e);
    }
    if(result.isPresent()) {
      return result.get();
    }
    return null;
  }

  public void expire(final CacheManager key) {
    expire(null,key);
  }
  
  public void expire(final Matrix ctx, final CacheManager key) {
    // Only the key's own remove is called; the keys and placeHolder maps are not touched here.
    key.remove(ctx);
  }

  public void expireAll(final Matrix ctx, final CacheManagerRepository.CacheTag tag) {
    // ctx must be non-null here, because its context builds the MQLDriver used to list every cache
    // with the given tag.
    MQLDriver driver = new MQLDriver(ctx.getContext());
    FactoryRepository.getInstance().
                      getCacheManagerRepository(ctx).
                      getCaches(driver,tag).forEach(key -> expire(ctx,key));
    
    
    
  }


  /*
   * Retrieve a future if exists otherwise create it
   */
  private Future<V> retrieve(final Matrix ctx, final CacheManager key, final Callable<V> action) {

    Future<V> future = placeHolder.get(key);
    if(future == null) {
      // construct a fake futur 
      FutureTask<V> futureTask = new FutureTask<>(action);

      Pair pair = putIfAbsent(key,futureTask);
      // A null previous key means this thread stored the key first, so only that thread calls
      // serialize.
      if(pair.key == null) {
        key.serialize(ctx);
      }
      if(pair.value == null) {
        LOGGER.info("Init by {}",Thread.currentThread().getName());
        future = futureTask;
        futureTask.run();
      } else {
        future = pair.value;
      }
    }
    LOGGER.trace("Thread |{}|  - Result |{}|", Thread.currentThread().getName(), future);
    return future;
  }

  private void maintenance(final Matrix ctx, final CacheManager key) {

    CacheManager item = keys.get(key);

    // The incoming key judges expiry against the value of the instance first stored in keys, which
    // may differ from its own value.
    if(item != null && key.isExpired(ctx,item.getValue())) {
      remove(item);
    }

  }

  private Pair putIfAbsent(final CacheManager key, final Future<V> value) {
    return new Pair(keys.putIfAbsent(key,key), placeHolder.putIfAbsent(key,value));
  }
}
