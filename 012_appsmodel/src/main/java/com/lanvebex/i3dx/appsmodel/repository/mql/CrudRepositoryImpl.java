/*
 * Forwards each create, read, update, delete and existence check on a business object straight to
 * the Matrix supplied at construction, adding no checks or transactions of its own. Subclasses
 * such as the cache manager repository reuse these calls.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.CrudRepository;

import java.util.List;

import matrix.util.MatrixException;

/**
 * mql implementation for {@link CrudRepository}
 *
 */
public abstract class CrudRepositoryImpl implements CrudRepository {

    /**
     * Assigned in the constructor and used by every operation here and in subclasses.
     */
    protected Matrix matrix;

    public CrudRepositoryImpl(Matrix matrix) {
        this.matrix = matrix;
    }

    @Override
    public void delete(IBusinessObject object) throws MQLException, MatrixException {
        // MQLException and MatrixException from Matrix reach the caller unchanged.
        matrix.delete(object);
    }

    @Override
    public void fetch(IBusinessObject object) throws MQLException {
        matrix.fetch(object);
    }

    @Override
    public void fetch(IBusinessObject object, List<String> attributes) throws MQLException {
        matrix.fetch(object, attributes);
    }

    @Override
    public boolean exists(IBusinessObject object) throws MQLException {
        return matrix.exists(object);
    }

    @Override
    public void update(IBusinessObject object) throws MQLException {
        matrix.update(object);
    }

    @Override
    public void create(IBusinessObject object) throws MQLException {
        matrix.create(object);
    }

}
