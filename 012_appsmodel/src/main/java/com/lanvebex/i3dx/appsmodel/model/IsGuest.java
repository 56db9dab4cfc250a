package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;

/**
 * {@link ComputingEnvironment} Guest {@link Relationship}. From = {@link ComputingEnvironment}, To =
 * {@link Person}.
 *
 */
public class IsGuest extends Relationship {

	/**
	 * An "Is Guest" relationship has no attributes of its own. Only its two ends matter.
	 */
	public static final String REL_TYPE = "Is Guest";
	public static final int GUEST_SYNC_VALUE = 2;

	/**
	 * Default constructor: creates an "{@code Is Guest}" Core.Relationship object
	 * with no From or To Core.BusinessObjects.
	 */
	public IsGuest() {
		super(REL_TYPE);
	}

	/**
	 * Create new {@code Is Guest} relationship with the given CEnv and Person.
	 * 
	 * @param cenv   from Core.BusinessObject
	 * @param person to Core.BusinessObject
	 */
	public IsGuest(ComputingEnvironment cenv, Person person) {
		this();
		setComputingEnvironment(cenv);
		setPerson(person);
	}

	/**
	 * @return this relationship's Computing Environment side
	 */
	public final ComputingEnvironment getComputingEnvironment() {
		// The From end is converted to a ComputingEnvironment on first read and stored back.
		// Repeated calls return the same object.
		if (!(getFromBusinessobject() instanceof ComputingEnvironment))
			setFromBusinessobject(new ComputingEnvironment(getFromBusinessobject()));
		return (ComputingEnvironment) getFromBusinessobject();
	}

	/**
	 * Set this relationship's Computing Environment side.
	 * 
	 * @param cenv
	 */
	public final void setComputingEnvironment(ComputingEnvironment cenv) {
		setFromBusinessobject(cenv);
	}

	/**
	 * Person side of the relationship. User. GUEST.
	 * 
	 * @return {@link com.lanvebex.i3dx.appsmodel.model.Person Person}
	 */
	public final Person getPerson() {
		// The To end is converted through the factory on first read, then kept.
		if (!(getToBusinessobject() instanceof com.lanvebex.i3dx.appsmodel.model.Person))
			setToBusinessobject(BusinessObjectFactory.getInstance().getPerson(getToBusinessobject()));
		return (Person) getToBusinessobject();
	}

	/**
	 * Set the Person side of the relationship.
	 * 
	 * @param person
	 */
	public final void setPerson(com.lanvebex.i3dx.appsmodel.model.Person person) {
		setToBusinessobject(person);
	}
}
