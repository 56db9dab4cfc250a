/*
 * Models a relationship whose from-end is a user role and whose to-end is a computing environment,
 * with an ownership flag kept as a "TRUE" or "FALSE" text attribute. Constructors set the
 * relationship type and attribute names on the base Relationship, then bind the two ends through
 * the setters.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relationship from a user role to a computing environment the role applies
 * on.
 */
public class ApplicableRoleOnImpl extends Relationship implements
		ApplicableRoleOn {
	private static final Logger logger = LoggerFactory
			.getLogger(ApplicableRoleOnImpl.class);

	public static final String REL_TYPE = "UserRole";

	public static final String MROWUUID = "mrowuuid";
	public static final String ATTR_OWNED = "RoleOwned";
	public static final String ATTR_COMPUTINGENVPID = "ComputingEnvPID";

	public ApplicableRoleOnImpl(UserRole userRole,
			ComputingEnvironment computingEnv) throws MQLException {
		super(REL_TYPE, userRole, computingEnv);
		logger.trace("init");
		setType(REL_TYPE);
		// Each attribute name is given without a value here; values are set later.
		setAttribute(ATTR_OWNED);
		setAttribute(MROWUUID);
		setAttribute(ATTR_COMPUTINGENVPID);

		setUserRole(userRole);
		setComputingEnvironment(computingEnv);
	}

	@Override
	public boolean isOwned() {
		// A null attribute value counts as not owned; any casing of "TRUE" counts as owned.
		return "TRUE".equalsIgnoreCase(this.getAttribute(ATTR_OWNED));
	}

	@Override
	public final void setOwned(boolean owned) {
		this.setAttribute(ATTR_OWNED, (owned ? "TRUE" : "FALSE"));
	}

	@Override
	public final void setOwned(String owned) {
		// The text is stored unchanged, so a value such as "yes" reads back as not owned from
		// isOwned.
		this.setAttribute(ATTR_OWNED, owned);
	}

	@Override
	public final ComputingEnvironment getComputingEnvironment() {
		// A plain to-end object is wrapped once and the wrapper stored back, so later calls return
		// that same instance without wrapping again.
		if (!(this.getToBusinessobject() instanceof ComputingEnvironment)) {
			this.setToBusinessobject(new ComputingEnvironment(this
					.getToBusinessobject()));
		}
		return (ComputingEnvironment) this.getToBusinessobject();
	}

	@Override
	public final void setComputingEnvironment(
			ComputingEnvironment computingEnvironment) {
		this.setToBusinessobject(computingEnvironment);
	}

	@Override
	public final UserRole getUserRole() {
		// Same lazy wrapping as the computing environment getter, using UserRoleImpl for the
		// from-end.
		if (!(this.getFromBusinessobject() instanceof UserRole)) {
			this.setFromBusinessobject(new UserRoleImpl(this
					.getFromBusinessobject()));
		}
		return (UserRole) this.getFromBusinessobject();
	}

	@Override
	public String getAttrOwned() {
		return ATTR_OWNED;
	}

	/**
	 * Leaves both ends unset and defaults the relationship to owned.
	 */
	public ApplicableRoleOnImpl() {
		super(REL_TYPE);
		this.setOwned(true);
	}

	/**
	 * Same as the main constructor, with the ends given in reverse order.
	 */
	public ApplicableRoleOnImpl(ComputingEnvironment computingEnv,
			UserRole userRole) throws MQLException {
		this(userRole, computingEnv);
	}

	public ApplicableRoleOnImpl(IRelationship relationship) {
		super(relationship);
		this.resetUpdatedAttributes();
	}

	@Override
	public void setUserRole(UserRole value) {
		this.setFromBusinessobject(value);
	}

}
