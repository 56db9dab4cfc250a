/*
 * Extends the local SimpleCache so that a clear on one instance reaches the others. expire stamps
 * a new millisecond ID, clears the local entries and writes that ID as the cacheid property of a
 * fixed person object. Both Matrix-aware get methods read that property and clear the local
 * entries when it differs from the static ID they last saw. The loading get fills a missing key
 * under a per-key lock, so only one thread per key runs the action at a time.
 */
package com.lanvebex.i3dx.appsmodel.cache;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.config.cache.CacheConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpreadCache<T> extends SimpleCache<T> {
  private final String CACHEID = "cacheid";
  /**
   * Static, so every SpreadCache in the JVM shares one last-seen ID. It starts empty, so any
   * non-empty property differs and triggers one clear: with a local "" and a property "A", the
   * entries are cleared and ID becomes "A".
   */
  private static String ID = "";
  /**
   * One lock per key string, created on first use and never removed.
   */
  private static Map<String, Lock> LOCKs = new HashMap<>();
  
  
  /**
   * Check-then-put on a plain HashMap, guarded by synchronizing on the map.
   */
  private Lock getLock(String id){
    synchronized (LOCKs) {
      if(!LOCKs.containsKey(id)) {
        LOCKs.put(id, new ReentrantLock());
      }
      return LOCKs.get(id);
    }
  }
  
  private static  Logger logger   = LoggerFactory.getLogger(SpreadCache.class);

  public SpreadCache() {
    super();
  }

  public SpreadCache(long timeToLiveSeconds) {
    super(timeToLiveSeconds);
  }

  public void expire(final Matrix matrix) throws MatrixException, MQLException {
    SpreadCache.ID = Long.toString(new Date().getTime());

    super.clear();
    
    // notify other instances to clear cache
    Person person = BusinessObjectFactory.getInstance().getPerson(AppsMngtConstants.ENOVIA_CLOUD);
    if(matrix.exists(person)) {
      PersonUtil.setPropertyValue(matrix, person, CACHEID, SpreadCache.ID);
    }
  }

  public T get(final String key, final Matrix matrix) throws MQLException, MatrixException {
    String ID = PersonUtil.getPropertyValue(matrix, 
                                            BusinessObjectFactory.getInstance().getPerson(AppsMngtConstants.ENOVIA_CLOUD), 
                                            CACHEID);
    if(!ID.isEmpty() && !ID.equals(SpreadCache.ID)) {
      super.clear();
      SpreadCache.ID = ID;
    }
    return super.get(key);
  }
  
  public T get(final String key, final Matrix matrix,Callable<T> action) throws MQLException, MatrixException {
    String ID = PersonUtil.getPropertyValue(matrix, 
                                            BusinessObjectFactory.getInstance().getPerson(AppsMngtConstants.ENOVIA_CLOUD), 
                                            CACHEID);
    // When the property is empty this fast path is never taken, so every call goes through the
    // lock.
    if(!ID.isEmpty() && ID.equals(SpreadCache.ID) && super.get(key) != null ) {
      return super.get(key);      
    }
    
    Lock lock = getLock(key);
    boolean hasLock = false;
    try {
      hasLock = lock.tryLock(CacheConfig.LOCK_TIMEOUT,TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      logger.error("There is an issue with cache lock : {} ",e );
    }
    
    // If the lock was not acquired within LOCK_TIMEOUT seconds, or the wait was interrupted,
    // nothing is loaded and the method returns whatever is cached, possibly null.
    if(hasLock) {
      logger.trace("lock have been acquired");

      try {
        // Reset Cache 
        if(!ID.isEmpty() && !ID.equals(SpreadCache.ID)) {
          super.clear();
          SpreadCache.ID = ID;
        }
        
        // Update Cache
        if(super.get(key) == null ) {
          logger.trace("cache will be updated by action");
          
          super.put(key, action.call());
          logger.trace("cache have been updated");
         } 
      } catch (Exception e) {
        // A failing action is only logged, so the key stays empty and the caller may get null.
        logger.error("cache update failed : {} ",e);
      }finally {
        lock.unlock();
      }
    }
    return super.get(key);
  }

  @Override
  public T get(final String key) {
    throw new IllegalArgumentException("SpreadCache must use get(string, Matrix) method");
  }


}
