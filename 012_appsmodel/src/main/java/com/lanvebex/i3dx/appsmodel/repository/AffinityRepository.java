/*
 * Adds lookups by name or owning Person and a fetchAll to CrudRepository, with CRUD overloads
 * typed for Affinity that return boolean. A call whose argument has static type Affinity binds to
 * these overloads; an argument typed as IBusinessObject binds to the void CrudRepository versions
 * instead.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.model.Person;

import java.util.List;

import matrix.util.MatrixException;

/**
 * Affinity Repository
 */
public interface AffinityRepository extends CrudRepository {

	/**
	 * Get Affinity having the given name.
	 *
	 * @param name
	 *            Affinity name
	 * @return An Affinity having the given name
	 */
	Affinity getAffinity(String name);

	Affinity getAffinity(Person owner);

	List<Affinity> fetchAll() throws MatrixException, MQLException;

	void delete(Affinity affinity) throws MQLException, MatrixException;

	boolean fetch(Affinity affinity) throws MQLException;

	boolean exists(Affinity affinity) throws MQLException;

	boolean create(Affinity affinity) throws MQLException;

	boolean update(Affinity affinity) throws MQLException;

	boolean fetch(Affinity object, List<String> attributes) throws MQLException;

	/**
	 * Unlike the other write operations, this one takes the acting user's name and declares
	 * MatrixException, not MQLException.
	 */
	void updateName(Affinity affinity, final String actorName) throws MatrixException;
}
