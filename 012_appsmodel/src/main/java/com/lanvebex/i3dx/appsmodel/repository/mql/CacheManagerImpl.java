package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the cache manager pattern, think locks or watchdogs. This is useful to prevent from having conflict usages like multiple consumption of the same event.
 * <br>
 * There are 2 events to take care about : isExpired and serialize. Would it be a use of a traditional cache, they would be called as getFromCache and setInCache.
 * <ul>
 *     <li>isExpired : check if the key is already stored for this value.</li>
 *     <li>serialize : after a successful check, you try to create the key with the current value. An existing non-empty key is not overridden.</li>
 * </ul>
 *
 */
public class CacheManagerImpl extends BusinessObject implements CacheManager {
    /**
     * underlying business type
     */
    public static final String BO_TYPE="Cache Manager";
    /**
     * cache key attribute
     */
    public static final String ATTR_KEY="Cache Key";
    /**
     * key value attribute
     */
    public static final String ATTR_VALUE="Cache Value";
    /**
     * key tag attribute
     */
    public static final String ATTR_TAG="Cache Tag";

    /**
     * logger to use for the current class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheManagerImpl.class);
    /**
     * the current tag
     */
    private CacheManagerRepository.CacheTag tag;
    /**
     * the current lock
     */
    private Lock lock;

    /**
     * Default constructor for CacheManagerImpl
     * @param key the used key name
     */
    public CacheManagerImpl(String key){
        // Delegates with the NONE tag, so the UUID, and thus the stored name, is the bare key.
        this(key, CacheManagerRepository.CacheTag.NONE);
    }

    /**
     * Default constructor for CacheManagerImpl
     * @param key the used key name
     * @param tag the associated tag
     */
    public CacheManagerImpl(String key, CacheManagerRepository.CacheTag tag) {
        // The name starts as "-" and is replaced by setTag with the tag-prefixed UUID, so setKey
        // must run before setTag.
        super(BO_TYPE,"","-");
        setKey(key);
        setTag(tag);
        setAttribute(ATTR_VALUE); // sync in case of dehydrate BO
        lock=new ReentrantLock();
    }


    /**
     * Runs the supplier only if the in-memory lock is obtained within the given seconds; empty
     * means the wait timed out, not that the supplier gave null. A null result makes Optional.of
     * throw.
     */
    @Override
    public <T> Optional<T> lockPerform(Supplier<T> tSupplier, long seconds) throws InterruptedException {
        // The lock is per instance, so two managers for the same key do not exclude each other.
        if(lock.tryLock(seconds, TimeUnit.SECONDS)){
            try {
                return Optional.of(tSupplier.get());
            }finally {
                lock.unlock();
            }
        }else{
            return Optional.empty();
        }
    }

    @SuppressWarnings("unused")
    public final String getKey() {
        return getAttribute(ATTR_KEY);
    }

    public final void setKey(String key) {
        setAttribute(ATTR_KEY, key);
    }

    @SuppressWarnings("unused")
    public final String getValue() {
        return getAttribute(ATTR_VALUE);
    }

    public final void setValue(String value) {
        setAttribute(ATTR_VALUE, value);
    }

    @SuppressWarnings("unused")
    public final String getTag() {
        return getAttribute(ATTR_TAG);
    }

    /**
     * set the current tag. Note that the key name will then be prefixed with the tag to enforce a by tag repository method
     * @param tag the tag to apply
     */
    public final void setTag(CacheManagerRepository.CacheTag tag) {
        // Stores the tag value and renames the object; with tag "X" and key "k" the name becomes
        // "X_k".
        setAttribute(ATTR_TAG, tag.getValue());
        this.tag=tag;
        /**
         * change the name to match the tag as underlying
         */
        this.setName(this.getUUID());
    }

    @Override
    public void hydrate(IBusinessObject bo) {
        // Clears the updated-attribute flags so a later update only writes values changed after
        // this load.
        super.hydrate(bo); // now do full refresh
        // reset attributes as we just hydrated from an existing BO
        resetUpdatedAttributes();
    }

    /**
     * Equality and hashing use the UUID, so managers with the same tag and key collapse to one
     * entry in a HashSet.
     */
    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof CacheManagerImpl)){
            return false;
        }else{
            return getUUID().equals(((CacheManagerImpl)o).getUUID());
        }
    }

    @Override
    public String getUUID() {
        // For tag "X" and key "k" this gives "X_k"; the NONE tag gives "k". It matches the name
        // pattern built by the repository's initTag.
        return tag.isNone()? getKey(): tag.getValue()+"_"+getKey();

    }

    /**
     * Zero here; expiry is decided by the stored value, not by a time to live.
     */
    @Override
    public long getTTL() {
        return 0;
    }

    /**
     * Authentication failure is only logged at debug level; the unauthenticated Matrix is still
     * returned.
     */
    private Matrix initMatrix(){
        Matrix matrix=new Matrix();
        try {
            matrix.authenticateAsDBAdmin();
        }catch(Exception throwables) {
            LOGGER.debug("authentication failed :",throwables);
        }
        return matrix;
    }

    @Override
    public boolean isExpired(String value) {
        return isExpired(initMatrix(), value);
    }

    /**
     * Returns true when the object does not exist, its stored value is empty, or it differs from
     * the given value. A fetch error is logged and falls through to compare the value currently
     * held in memory.
     */
    @Override
    public boolean isExpired(Matrix matrix, String value) {
        PCS pcs=new PCS("CacheManager-isExpired");
        Matrix _matrix = Optional.ofNullable(matrix).orElseGet(this::initMatrix);
        pcs.lap("matrix-init");
        try {
            if (!_matrix.existsAndFetch(this, Arrays.asList(ATTR_VALUE))) {
                pcs.lap("done-not-exist").log();
                return true; // need to create it, for sure
            }
        } catch (Exception e) {
            LOGGER.error("fetch {} failed : ",dump(),e);
        }
        pcs.lap("done").log();
        // An empty value counts as expired even when the given value is also empty.
        return getValue().isEmpty() || !getValue().equals(value);
    }

    @Override
    public void serialize() {
        serialize(initMatrix());
    }

    /**
     * Runs asynchronously on a new thread, so the object may not exist yet when this returns and
     * errors only reach the log.
     */
    @Override
    public void serialize(Matrix matrix) {
        Matrix baseMatrix=Optional.ofNullable(matrix).orElseGet(this::initMatrix);
        new Thread(()->{
            try {
                // A cloned context gives the thread its own session, independent of the caller's.
                try(Context newContext=baseMatrix.cloneContext()) {
                    Matrix _matrix = new Matrix(newContext);
                    _matrix.pushContext();
                    _matrix.beginTransactionReadWrite();
                    if(_matrix.exists(this)) {
                        _matrix.fetch(this);
                        // An existing non-empty key is left untouched; an empty one, as left by
                        // remove, is written again.
                        if (!getValue().isEmpty()) {
                            LOGGER.warn("trying to serialize an existing key {} ", this);
                            _matrix.abort();
                            return;
                        }
                    }
                    // The value stored is the current time in epoch milliseconds, for example
                    // "1700000000000".
                    setValue(Long.toString(new Date().getTime()));
                    _matrix.create(this);
                    LOGGER.debug("cache serialisation done for {} : ",this);
                    _matrix.commit();
                    _matrix.popContext();
                }
            } catch (Exception throwables) {
                LOGGER.error("BO creation failed for {} : ",this,throwables);
            }
        }).start();
    }

    /**
     * Compares the stored tag attribute, not the tag field.
     */
    @Override
    public boolean isGrouped(String tag) {
        return getTag().equals(tag);
    }



    @Override
    public void remove() {
        remove(initMatrix());
    }

    /**
     * Like serialize, this runs on its own thread with a cloned context and returns before the
     * work is done.
     */
    @Override
    public void remove(Matrix matrix) {
        Matrix baseMatrix=Optional.ofNullable(matrix).orElseGet(this::initMatrix);
        new Thread(()->{
            try {
                try(Context newContext=baseMatrix.cloneContext()) {
                    Matrix _matrix = new Matrix(newContext);
                    _matrix.pushContext();
                    _matrix.beginTransactionReadWrite();
                    if(!_matrix.exists(this)) {
                        LOGGER.warn("trying to remove a not existent key {} ", this);
                        _matrix.abort();
                        return;
                    }
                    _matrix.fetch(this);
                    if (getValue().isEmpty()) {
                        LOGGER.warn("key is already flushed {} ", this);
                        _matrix.abort();
                        return;
                    }
                    // The object is kept and only its value is emptied, which makes isExpired
                    // return true for it.
                    setValue("");
                    _matrix.update(this);
                    LOGGER.debug("cache remove done for {} : ",this);
                    _matrix.commit();
                    _matrix.popContext();
                }
            } catch (Exception throwables) {
                LOGGER.error("BO creation failed for {} : ",this,throwables);
            }
        }).start();
    }
}
