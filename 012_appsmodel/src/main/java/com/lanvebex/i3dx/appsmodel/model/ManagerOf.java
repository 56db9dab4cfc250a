package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;

/**
 * {@link Person} ManagerOF {@link Relationship}. From = PersonManager, To =
 * Managed {@link Person}.
 *
 */
public class ManagerOf extends Relationship {
	/**
	 * Both ends are Person objects. The From end is the manager and the To end is the managed
	 * user.
	 */
	public static final String REL_TYPE = "ManagerOf";
	
	/**
	 * PersonManager side of this
	 * relationship. Manager.
	 * 
	 * @return {@link com.lanvebex.i3dx.appsmodel.model.Person Person}
	 */
	public final Person getManager() {
		// The manager end is converted through the factory on first read and stored back.
		if (!(getFromBusinessobject() instanceof com.lanvebex.i3dx.appsmodel.model.Person))
			setFromBusinessobject(BusinessObjectFactory.getInstance().getPerson(getFromBusinessobject()));
		return (com.lanvebex.i3dx.appsmodel.model.Person) getFromBusinessobject();
	}

	/**
	 * Set the PersonManager side of this relationship.
	 * 
	 * @param person
	 */
	public final void setManager(com.lanvebex.i3dx.appsmodel.model.Person person) {
		setFromBusinessobject(person);
	}

	/**
	 * Person side of the relationship. Managed user.
	 * 
	 * @return {@link com.lanvebex.i3dx.appsmodel.model.Person Person}
	 */
	public final Person getManaged() {
		if (!(getToBusinessobject() instanceof com.lanvebex.i3dx.appsmodel.model.Person))
			setToBusinessobject(BusinessObjectFactory.getInstance().getPerson(getToBusinessobject()));
		return (com.lanvebex.i3dx.appsmodel.model.Person) getToBusinessobject();
	}

	/**
	 * Set the User Person side of the relationship.
	 * 
	 * @param person
	 */
	public final void setManaged(com.lanvebex.i3dx.appsmodel.model.Person person) {
		setToBusinessobject(person);
	}
	
	/**
	 * Default constructor: creates an "{@code ManagerOf}" Core.Relationship
	 * object with no From or To Core.BusinessObjects.
	 */
	public ManagerOf() {
		super(REL_TYPE);
	}
	
	public ManagerOf(Person mgt, Person usr) {
		this();
		setManager(mgt);
		setManaged(usr);
	}
	
	public ManagerOf(Relationship rel) {
		super(rel);
		// Both ends are converted to Person at once, and the reset keeps this load from counting
		// as an update.
		setFromBusinessobject(BusinessObjectFactory.getInstance().getPerson(getFromBusinessobject()));
		setToBusinessobject(BusinessObjectFactory.getInstance().getPerson(getToBusinessobject()));
		resetUpdatedAttributes();
	}
	
	@Override
	public void hydrate(IRelationship rel) {
		super.hydrate(rel);
		// Give Person ends the Person policy
		if (getFromBusinessobject().getType().equals("Person")) {
			getFromBusinessobject().setPolicy("Person");
		}
		if (getToBusinessobject().getType().equals("Person")) {
			getToBusinessobject().setPolicy("Person");
		}
	}
}
