package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository.CacheTag;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResfreshCacheAsync extends Thread {

    private Matrix m;
    private Set<CacheTag> keys = new HashSet<CacheTag>();
    private String cacheID;
    private Logger logger = LoggerFactory.getLogger(ResfreshCacheAsync.class);

    /**
     * Refresh Cache in a separate thread. Thread must be started.
     * It uses a cloned context.
     * @param m
     * @param cacheID
     */
    public ResfreshCacheAsync(Matrix m, String cacheID) {
        try {
            this.m = new Matrix(m.cloneContext());
        } catch (MatrixException e) {
            logger.error("Cannot get frame context to run ResfreshCacheAsync", e);
            return;
        }
        this.cacheID = cacheID;
    }

    /**
     * Set the key for cache tag. Thread must be started after.
     * @param m
     * @param key
     * @param cacheID
     */
    public ResfreshCacheAsync(Matrix m, CacheTag key, String cacheID) {
        this(m, cacheID);
        this.keys.add(key);
    }

    /**
     * Add all keys for cache tags. Thread must be started after.
     * @param m
     * @param keys
     * @param cacheID
     */
    public ResfreshCacheAsync(Matrix m, Set<CacheTag> keys, String cacheID) {
        this(m, cacheID);
        this.keys.addAll(keys);
    }

    /**
     * Add an other key for cache tag. Thread must be started after.
     * @param key
     */
    public final void add(CacheTag key){
        this.keys.add(key);
    }

    /**
     * Add all keys for cache tags. Thread must be started after.
     * @param keys
     */
    public final void addAll(Collection<CacheTag> keys){
        this.keys.addAll(keys);
    }

    @Override
    public void run(){
        if (!keys.isEmpty()) {
            for (CacheTag key : keys) {
                try {
                    refresh(key);
                } catch (MatrixException | MQLException e) {
                    // A failed key aborts its open transaction, so the next key
                    // can begin a new one on the same context.
                    try {
                        m.abortIfActive();
                    } catch (MatrixException ignore) {
                    }
                    logger.error("Exception during refresh cache asynchronous " + key.name(), e);
                }
            }
        }
    }

    private void refresh(CacheTag key) throws MatrixException, MQLException{

        PCS pcs = new PCS("refresh cache async").start();
        logger.debug("Begin refresh cache {} asynchronous", key);

        m.beginTransactionReadWrite();
        pcs.lap("transaction");

        CacheManagerRepository repo = FactoryRepository.getInstance().getCacheManagerRepository(m);

        CacheManager cacheManager = repo.getCacheManager(key.name());
        if(repo.exists(cacheManager)) {
            repo.fetch(cacheManager);
        }
        cacheManager.setKey(key.name());
        cacheManager.setValue(cacheID);

        repo.create(cacheManager);
        pcs.lap("refresh");
        m.commit();
        pcs.lap("commit").log();

        logger.debug("End refresh cache {} asynchronous", key);
    }
}
