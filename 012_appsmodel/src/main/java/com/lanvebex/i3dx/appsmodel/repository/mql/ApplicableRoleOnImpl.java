/*
 * Models the "ApplicableRoleOn" relationship from a user role on the from side to a computing
 * environment on the to side, with the "Role Owned" attribute kept as text. New relationships
 * start owned. Relationships built from a backing object wrap both ends in typed objects and take
 * the owned text as read. The getters re-wrap an end when it is not already of the expected type,
 * so the casts below cannot fail.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;

public class ApplicableRoleOnImpl extends Relationship implements ApplicableRoleOn {

	public static final String REL_TYPE = "ApplicableRoleOn";
	public static final String ATTR_OWNED = "Role Owned";

	public ApplicableRoleOnImpl() {
		super(REL_TYPE);
		// Every relationship created through the plain constructors starts with "TRUE".
		this.setOwned(true);
	}

	public ApplicableRoleOnImpl(UserRole role, ComputingEnvironment cenv) {
		this();
		setUserRole(role);
		setComputingEnvironment(cenv);
	}

	public ApplicableRoleOnImpl(ComputingEnvironment cenv, UserRole role) {
		// Argument order is swapped only for convenience; the result is the same relationship.
		this(role, cenv);
	}

	public ApplicableRoleOnImpl(IRelationship backing) {
		super(backing);
		setFromBusinessobject(new UserRoleImpl(getFromBusinessobject()));
		setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
		// The stored text is kept as is, and the update record is reset afterwards.
		setOwned(this.getAttribute(ATTR_OWNED));
		this.resetUpdatedAttributes();
	}

	@Override
	public String getAttrOwned() {
		return ATTR_OWNED;
	}

	@Override
	public boolean isOwned() {
		// Compared without regard to case, so "true" and "True" count as owned and any other text
		// does not.
		return this.getAttribute(ATTR_OWNED).equalsIgnoreCase("TRUE");
	}

	@Override
	public final void setOwned(String owned) {
		this.setAttribute(ATTR_OWNED, owned);
	}

	@Override
	public final void setOwned(boolean owned) {
		this.setAttribute(ATTR_OWNED, owned ? "TRUE" : "FALSE");
	}

	@Override
	public final ComputingEnvironment getComputingEnvironment() {
		// Wraps a plain end object on first access, so the cast below holds.
		if (!(getToBusinessobject() instanceof ComputingEnvironment)) {
			this.setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
		}
		return (ComputingEnvironment) getToBusinessobject();
	}

	@Override
	public final void setComputingEnvironment(ComputingEnvironment computingEnvironment) {
		this.setToBusinessobject(computingEnvironment);
	}

	@Override
	public final UserRole getUserRole() {
		// Same lazy wrapping for the from side.
		if (!(getFromBusinessobject() instanceof UserRole)) {
			this.setFromBusinessobject(new UserRoleImpl(getFromBusinessobject()));
		}
		return (UserRole) getFromBusinessobject();
	}

	@Override
	public final void setUserRole(UserRole userRole) {
		this.setFromBusinessobject(userRole);
	}
}
