/*
 * Provides repository operations for flat-table rows in the Matrix database, where a
 * relationship's id is the row's uuid. The constructors set up both a Matrix and its Context,
 * taking one from the other so both describe the same session. To update a relationship, it builds
 * an MQL modify statement for that row carrying all of the relationship's attributes and runs it
 * through the Matrix context. MatrixException failures are logged and rethrown as MQLException.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.repository.CrudRepository;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class CrudRepositoryImpl implements CrudRepository {
    protected Matrix matrix;
    private Context context;
    /**
     * Column names for the row id and its timestamps, kept as protected constants so subclasses
     * can refer to them.
     */
    protected final static String ROWUUID = "rowuuid";
    protected static final String MODIFIED = "modified";
    protected static final String ORIGINATED = "originated";
    
    /**
     * The context is read from the given Matrix, so later calls through either field use one
     * session.
     */
    public CrudRepositoryImpl(Matrix matrix) {
		this.matrix = matrix;
		this.context = matrix.getContext();
	}

	/**
	 * Wraps the given context in a new Matrix so that code using the matrix field works on the
	 * same session.
	 */
	public CrudRepositoryImpl(Context context) {
        this.context = context;
        this.matrix = new Matrix(context);
    }
	
	public CrudRepositoryImpl() {
		
	}

	@Override
	public void delete(IBusinessObject object) throws MQLException, MatrixException {
	     //TODO implement delete
	}

    @Override
    public void fetch(IBusinessObject object) throws MQLException {
        //TODO implement fetch    
    }

    @Override
    public boolean exists(IBusinessObject object) throws MQLException {
        //TODO implement exists  
        return false;
    }

    @Override
    public void fetch(IBusinessObject object, List<String> list) throws MQLException {
        //TODO fetch    
    }

    @Override
    public void create(IBusinessObject object) throws MQLException {
        //TODO implement create
    }

    @Override
    public void update(IBusinessObject object) throws MQLException {
     //TODO implement update
    }
    
	/**
	 * Requires the relationship to carry an id, since the flat-table row is addressed by it.
	 * Without one, the call fails before any statement is built.
	 */
	public void update(IRelationship relationship) throws MQLException {
		if (!relationship.hasId()) {
			throw new MQLException("Impossible to update a flattable without rowuuid");
		}
		// Builds a flat-table modify statement for the row named by the relationship's id, listing
		// every attribute the relationship holds.
		MQLStatement modifyRel = new MQLFactory().flattableQuery()
                                           .modify()
                                           .flattablerow(relationship.getId())
                                           .detail().attributes(relationship.getAttributes())
										   .build();
		
		try {
			// Runs the statement on the matrix's context rather than the context field, and
			// ignores the boolean result. Only a thrown exception counts as failure.
			MQLCommand.executeBool(matrix.getContext(), modifyRel);
			LoggerFactory.getLogger(Matrix.class).debug("update rel ok ");
		} catch (MatrixException e) {
			LoggerFactory.getLogger(Matrix.class).error(e.getMessage(),e);
			throw new MQLException("Impossible to update relationship",e);
		}
	}

    
}
