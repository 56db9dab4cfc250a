package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.util.List;

import matrix.util.MatrixException;

/**
 * Definition of the CRUD behavior for the repositories
 *
  */
public interface CrudRepository {
	/**
	 * Delete/disconnect this object from the repository
	 * 
	 * @throws MQLException
	 * @throws MatrixException 
	 */
	void delete(IBusinessObject object) throws MQLException, MatrixException;

	/**
	 * fetch/load the data of this object
	 * 
	 * @throws MQLException
	 */
	void fetch(IBusinessObject object) throws MQLException;

	/**
	 * Check if the object exists
	 * 
	 * @throws MQLException
	 */
	boolean exists(IBusinessObject object) throws MQLException;

	/**
	 * load the attribute values
	 * 
	 * @param result
	 *            attributes values
	 * @throws MQLException
	 */
	void fetch(IBusinessObject object, List<String> result) throws MQLException;

	
	/**
	 * The typed repositories above redeclare update and create to return boolean, next to these
	 * void forms.
	 */
	void update(IBusinessObject object) throws MQLException;

	void create(IBusinessObject object) throws MQLException;
}
