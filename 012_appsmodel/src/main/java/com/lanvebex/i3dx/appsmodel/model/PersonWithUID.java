package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;

/**
 * Defines a {@link Person} that carries a unique ID attribute.
 */
public class PersonWithUID extends Person {

	@Override
	public String getUID() {
		return getAttribute(ATTR_UID);
	}

	@Override
	public void setUID(String uid) {
		setAttribute(ATTR_UID, uid);
	}

	/**
	 * Initializes this Person from an {@link IBusinessObject}. All the {@link PersonWithUID} attributes will be set with the given
	 * value.
	 * 
	 * @param object
	 *            The {@link IBusinessObject} to gather the information from
	 */
	public PersonWithUID(final IBusinessObject object) {
		super(object);
		// Declares the unique ID attribute on top of those that Person declares.
		setAttribute(ATTR_UID);
	}

	/**
	 * Creates a new uninitialized person.
	 * 
	 * @param name
	 *            The name of the refered person
	 */
	public PersonWithUID(String name) {
		super(name);
		setAttribute(ATTR_UID);
	}

	@Override
	public String getLogin(Matrix matrix) {
		// With the passport UUID feature turned on, the login and the ID swap roles: the login is
		// the UID and the ID is the name.
		return FeatureRepositoryImpl.isPassportUuidActivated(matrix) ? getUID() : getName();
	}

	@Override
	public String getID(Matrix matrix) {
		return FeatureRepositoryImpl.isPassportUuidActivated(matrix) ? getName() : getUID();
	}
}
