/*
 * Models the "AuthorizedBusinessExperienceOn" relationship from a business experience on the from
 * side to a computing environment on the to side. Instances come either from the two objects or
 * from a backing relationship. Both routes wrap the experience in a BusinessExperienceImpl, and
 * the backing route also wraps the environment. The getters re-wrap an end that is not yet of the
 * typed class, so the casts cannot fail.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.repository.AuthorizedBusinessExperienceOn;
import com.lanvebex.i3dx.appsmodel.repository.BusinessExperience;

public class AuthorizedBusinessExperienceOnImpl extends Relationship implements AuthorizedBusinessExperienceOn {

	public static final String REL_TYPE = "AuthorizedBusinessExperienceOn";

	/**
	 * Sets only the relationship type; the two-object constructor calls it first.
	 */
	private AuthorizedBusinessExperienceOnImpl() {
		super(REL_TYPE);
	}

	protected AuthorizedBusinessExperienceOnImpl(ComputingEnvironment computingEnvironment,
			BusinessExperience businessExperience) {
		this();
		this.setComputingEnvironment(computingEnvironment);
		// The experience is wrapped in a new BusinessExperienceImpl because the setter takes the
		// implementation type.
		this.setBusinessExperience(new BusinessExperienceImpl(businessExperience));
	}

	protected AuthorizedBusinessExperienceOnImpl(IRelationship backing) {
		super(backing);
		setFromBusinessobject(new BusinessExperienceImpl(getFromBusinessobject()));
		setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
		// The update record is reset after both ends are rewrapped.
		this.resetUpdatedAttributes();
	}

	@Override
	public final BusinessExperienceImpl getBusinessExperience() {
		// Wraps a plain from object on first access, so the cast below holds.
		if (!(getFromBusinessobject() instanceof BusinessExperienceImpl)) {
			this.setFromBusinessobject(new BusinessExperienceImpl(getFromBusinessobject()));
		}
		return (BusinessExperienceImpl) getFromBusinessobject();
	}

	@Override
	public final void setBusinessExperience(BusinessExperienceImpl businessExperience) {
		this.setFromBusinessobject(businessExperience);
	}

	@Override
	public final ComputingEnvironment getComputingEnvironment() {
		// Same lazy wrapping for the to side.
		if (!(getToBusinessobject() instanceof ComputingEnvironment)) {
			this.setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
		}
		return (ComputingEnvironment) getToBusinessobject();
	}

	@Override
	public final void setComputingEnvironment(ComputingEnvironment computingEnvironment) {
		this.setToBusinessobject(computingEnvironment);
	}
}
