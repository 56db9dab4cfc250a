/*
 * Declares a relationship joining a UserRole to a ComputingEnvironment with an owned flag, which
 * can be set from either a String or a boolean.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;

public interface ApplicableRoleOn extends IRelationship {

	String getAttrOwned();

	boolean isOwned();

	void setOwned(String theOwned);

	void setOwned(boolean theOwned);

	ComputingEnvironment getComputingEnvironment();

	void setComputingEnvironment(ComputingEnvironment computingEnvironment);

	UserRole getUserRole();

	void setUserRole(UserRole userRole);
}
