package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.cache.ICacheKey;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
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
 * The key-value business object holding the value used for cache.
 */
public class CacheManager extends BusinessObject implements ICacheKey {

    /** The default BO type */
    public final static String BO_TYPE = "Cache Manager" ;
    /** The default KEY key attribute */
    public final static String ATTR_KEY = "Cache Key" ;
    /** The default VALUE for Cache manager */
    public final static String ATTR_VALUE = "Cache Value" ;
    /** The default TAG key attribute */
    public final static String ATTR_TAG = "Cache Tag" ;

    private final static Logger LOGGER = LoggerFactory.getLogger(CacheManager.class);
    private CacheTag tag;
    private Lock lock;

    /**
     * Tags used to group cache keys, NONE means no group.
     */
    public enum CacheTag {
        AFFINITY("AFFINITY"),
        PRODUCT("PRODUCT"),
        APPLICATION("APPLICATION"),
        ANY("ANY"),
        /**
         * The empty value marks the absence of a group; getUUID then uses the bare key with no
         * prefix.
         */
        NONE(""),
        COMMUNITY_BY_ROLES("COMMUNITY_BY_ROLES"),
        ALLOWED_ROLE_INVITE_PUBLIC("ALLOWED_ROLE_INVITE_PUBLIC");

        private final String value;

        CacheTag(String value) {
            this.value = value;
        }

        /**
         * helper to find the tag associated with the value
         *
         * @param value the string value associated with the tag
         * @return the matching tag (case-insensitive), or null if nothing matches
         */
        public static CacheTag byValue(String value) {
            CacheTag tag = null;
            for (CacheTag t : CacheTag.values()) {
                // A null argument never matches, so null is returned. An empty string matches
                // NONE.
                if (t.getValue().equalsIgnoreCase(value)) {
                    tag = t;
                    break;
                }
            }
            return tag;
        }

        public String getValue() {
            return value;
        }

        public boolean isNone() {
            return this.getValue().isEmpty() ;
        }
    }


    /**
     * Create a new cache manager business object associated to KEY value.
     * @param value the KEY value to store
     */
    public CacheManager(String value) {
        // An untagged key; its UUID and name are the key itself.
        this(value,CacheTag.NONE);
    }

    /**
     * Copy constructor.
     * @param cacheKey source instance
     */
    public CacheManager(CacheManager cacheKey) {
        // Rebuilds the tag from its stored string. If the string matches no tag, byValue returns
        // null and setTag fails on it.
        this(cacheKey.getKey(),CacheTag.byValue(cacheKey.getTag()));
        this.hydrate(cacheKey);
    }


    /**
     * Create a new Cache manager business object with the given KEY & TAG.
     * TAG value is useful to manage cached object group by TAG value.
     *
     * @param value the KEY value to store
     * @param cacheTag tha TAG value for key.
     *
     */
    public CacheManager(String value, CacheTag cacheTag) {
        super(BO_TYPE, "", "-");
        // The key must be set before the tag, because setTag builds the name from the key.
        this.setKey(value);
        this.setTag(cacheTag);
        // Registers the value attribute with no value, so it is known before any fetch.
        this.setAttribute(ATTR_VALUE) ;
        this.lock = new ReentrantLock();
    }


    @Override
    public <T> Optional<T> lockPerform(Supplier<T> f, long secondTimeout) throws InterruptedException {
            // Waits at most secondTimeout seconds. A timeout returns empty without running f, and
            // a null result from f also gives empty.
            if (this.lock.tryLock(secondTimeout, TimeUnit.SECONDS)) {
                try {
                    T result = f.get();
                    return Optional.ofNullable(result);
                } finally {
                    // Always released, even when f throws.
                    this.lock.unlock();
                }
            }
        return Optional.empty();
    }

    /**
     * Return KEY value
     */
    public final String getKey()  {
        return this.getAttribute(ATTR_KEY);
    }
    /**
     * Define Key for Cache Manager.
     * @param value the KEY value to store
     */
    public final void setKey(String value)  {
        this.setAttribute(ATTR_KEY, value);
    }

    @Override
    public final String getValue() {
        return this.getAttribute(ATTR_VALUE);
    }
    public final void setValue(String value) {
        this.setAttribute(ATTR_VALUE,value);
    }

    public final String getTag() {
        return this.getAttribute(ATTR_TAG);
    }
    public final void setTag(CacheTag tag) {
        this.setAttribute(ATTR_TAG, tag.getValue() ) ;
        this.tag = tag ;
        // The name is the UUID, so changing the tag or key means the object is looked up under a
        // different database name.
        this.setName(this.getUUID());
    }

    @Override
    public void hydrate(IBusinessObject businessObject) {
        super.hydrate(businessObject);
        this.resetUpdatedAttributes();
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CacheManager)) {
            return false ;
        }

        return this.getUUID().equals(((CacheManager)obj).getUUID()) ;
    }

    @Override
    public String getUUID() {
        // A tagged key gets the tag as a prefix; for example tag PRODUCT and key abc give
        // PRODUCT_abc.
        return tag.isNone() ?  this.getKey() : this.tag.getValue() + '_' + this.getKey()  ;
    }

    @Override
    public long getTTL() {
        // A TTL of 0 is returned; expiry depends only on the stored value.
        return 0;
    }

    private Matrix initMatrix(){
        Matrix matrix = new Matrix();
        try {
            // A login failure is only logged at debug level, and the matrix is still returned, so
            // later calls may fail.
            matrix.authenticateAsDBAdmin();
        } catch (Exception e) {
            LOGGER.debug("authentication failed :", e);
        }
        return  matrix ;
    }

    @Override
    public boolean isExpired(String key) {
        return this.isExpired(this.initMatrix(), key) ;
    }

    @Override
    public boolean isExpired(Matrix matrix, String key) {
        PCS pcs = new PCS("CacheManager-isExpired") ;
        Matrix finalMx = Optional.ofNullable(matrix).orElseGet(this::initMatrix) ;
        pcs.lap("matrix-init");
        // Check if exist
        try {
            boolean doesExist = finalMx.existsAndFetch(this, Arrays.asList(ATTR_VALUE)) ;
            if (!doesExist) {
                pcs.lap("done-not-exist").log();
                // A key with no database object counts as expired.
                return true ;
            }
        } catch (Exception e) {
            // A fetch error is only logged, and the check then runs on the value held in memory.
            LOGGER.error("fetch {} failed : ",this.dump(),e);
        }

        pcs.lap("done").log();

        // Check what is the Value
        return this.getValue().isEmpty() || !this.getValue().equals(key) ;
    }

    // Threaded
    @Override
    public void serialize() {
        this.serialize(this.initMatrix()) ;
    }

    @Override
    public void serialize(Matrix matrix) {
        Matrix finalMx = Optional.ofNullable(matrix).orElseGet(this::initMatrix) ;

        // Runs on a new thread on a cloned context, so the caller returns at once and the shared
        // context's transaction is left alone.
        new Thread( () -> {
            try (Context ctx = finalMx.cloneContext()) {
                Matrix mx = new Matrix(ctx) ;
                mx.pushContext();

                mx.beginTransactionReadWrite();

                boolean exists = mx.exists(this);
                if (exists) {
                    mx.fetch(this) ;
                    // A non-empty value means the key is live, so it is not overwritten; an empty,
                    // flushed value is written over.
                    if (!this.getValue().isEmpty()) {
                        LOGGER.warn("trying to serialize an existing key {} ", this);
                        mx.abort();
                        return;
                    }
                }

                // Set Key Value to date
                this.setValue(Long.toString(new Date().getTime()));

                if (exists) {
                    mx.update(this);
                } else {
                    mx.create(this);
                }

                LOGGER.debug("cache serialisation done for {} : ", this) ;
                mx.commit();
                mx.popContext();
            } catch (Exception e) {
                LOGGER.error("BO creation failed for {} : ", this,e);
            }
        }).start();
    }

    @Override
    public boolean isGrouped(String tag) {
        // Is tag matching this object
        return this.getTag().equals(tag);
    }

    /**
     * Removes key (async)
     */
    @Override
    public void remove() {
        this.remove(this.initMatrix());
    }

    @Override
    public void remove(Matrix matrix) {
        Matrix finalMx = Optional.ofNullable(matrix).orElseGet(this::initMatrix) ;

        new Thread( () -> {
            try (Context ctx = finalMx.cloneContext()) {
                Matrix mx = new Matrix(ctx) ;
                mx.pushContext();

                mx.beginTransactionReadWrite();

                // Exists ?
                if (!mx.exists(this)) {
                    LOGGER.warn("trying to remove a not existent key {} ", this);
                    mx.abort();
                    return;
                }

                // It really exists
                mx.fetch(this);
                // Removing only empties the value; the business object stays, so serialize can
                // reuse it later.
                if (!this.getValue().isEmpty()) {
                    // Flush the value
                    this.setValue("");
                    mx.update(this);
                } else {
                    LOGGER.warn("key is already flushed {} ", this);
                    mx.abort();
                    return ;
                }

                LOGGER.debug("cache remove done for {} : ", this) ;
                mx.commit();
                mx.popContext();
            } catch (Exception e) {
                LOGGER.error("BO creation failed for {} : ", this,e);
            }
        }).start();
    }
}
