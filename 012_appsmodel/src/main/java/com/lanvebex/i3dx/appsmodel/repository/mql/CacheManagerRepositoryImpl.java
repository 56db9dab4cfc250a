/*
 * Looks up and builds Cache Manager business objects through the Matrix held by the CRUD base
 * class. Single managers are only built in memory from a key and an optional tag. getCaches
 * queries stored objects whose name matches a pattern derived from the tag and rebuilds them as
 * CacheManagerImpl instances. The CRUD overrides forward to the base class and report true once
 * its call returns.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mql implementation of the {@link CacheManagerRepository}
 *
 */
public class CacheManagerRepositoryImpl extends CrudRepositoryImpl implements CacheManagerRepository {
    private final static Logger logger = LoggerFactory.getLogger(CacheManagerRepositoryImpl.class);

    public CacheManagerRepositoryImpl(Matrix matrix) {
        super(matrix);
    }

    @Override
    public CacheManager getCacheManager(String keyName) {
        // Only the in-memory object is built, with tag NONE; nothing is read from or written to
        // the database here.
        return new CacheManagerImpl(keyName);
    }

    @Override
    public CacheManager getCacheManager(String keyName, CacheManagerRepository.CacheTag tag) {
        return new CacheManagerImpl(keyName, tag);
    }

    /**
     * return a name pattern according to the tag
     * @param tag the tag to initialize
     * @return the name pattern
     */
    private String initTag(CacheManagerRepository.CacheTag tag){
        // Maps the tag to a name prefix. ANY gives "*_", so the query pattern becomes "*_*" and
        // matches any name containing an underscore. NONE gives "", so the pattern "*" matches
        // every name. Any other tag gives its toString() followed by an underscore.
        return tag == CacheManagerRepository.CacheTag.ANY ? "*_" : tag == CacheManagerRepository.CacheTag.NONE ? "" : tag.toString()+"_";
    }
    @Override
    public Set<CacheManager> getCaches(MQLDriver mqlDriver, CacheManagerRepository.CacheTag tag) {
        String pattern=initTag(tag)+"*";
        // Queries objects of the cache type whose name matches the pattern, returning the key, tag
        // and value attributes as string columns.
        MQLStatement mqlStatement = new BOStatement(MQLStatement.Type.query, CacheManagerImpl.BO_TYPE, pattern)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, CacheManagerImpl.ATTR_KEY), CacheManagerImpl.ATTR_KEY, MQLStatement.ColType.string)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, CacheManagerImpl.ATTR_TAG), CacheManagerImpl.ATTR_TAG, MQLStatement.ColType.string)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, CacheManagerImpl.ATTR_VALUE), CacheManagerImpl.ATTR_VALUE, MQLStatement.ColType.string);

        List<MQLObject> result=new ArrayList<>();
        // A failed query is only logged. result stays the empty list, so the method returns an
        // empty set instead of throwing.
        try {
            result=mqlDriver.execute(mqlStatement);
        }catch(Exception e){
            logger.error("Query failed : {}",e);
        }
        Set<CacheManager> managers=new HashSet<>();
        // Each row is rebuilt from its key and tag columns, and byValue turns the tag string back
        // into a CacheTag. The set keeps one entry per UUID, because CacheManagerImpl bases equals
        // and hashCode on the tag plus the key.
        for(MQLObject object: result){
            managers.add(new CacheManagerImpl(
                    object.getAttribute(CacheManagerImpl.ATTR_KEY).toString(),
                    CacheManagerRepository.CacheTag.byValue(object.getAttribute(CacheManagerImpl.ATTR_TAG).toString())));
        }
        return managers;
    }

    @Override
    public void delete(CacheManager cacheManager) throws MQLException, MatrixException {
        super.delete(cacheManager);
    }

    @Override
    public boolean fetch(CacheManager cacheManager) throws MQLException {
        // Returns true whenever the base fetch completes; a failure arrives as MQLException, never
        // as false.
        super.fetch(cacheManager);
        return true;
    }

    @Override
    public boolean exists(CacheManager cacheManager) throws MQLException {
        return super.exists(cacheManager);
    }

    @Override
    public boolean create(CacheManager cacheManager) throws MQLException {
        // As with fetch and update, a failed create throws instead of returning false.
        super.create(cacheManager);
        return true;
    }

    @Override
    public boolean update(CacheManager cacheManager) throws MQLException {
        super.update(cacheManager);
        return true;
    }

    @Override
    public boolean fetch(CacheManager cacheManager, List<String> list) throws MQLException {
        super.fetch(cacheManager, list);
        return true;
    }
}
