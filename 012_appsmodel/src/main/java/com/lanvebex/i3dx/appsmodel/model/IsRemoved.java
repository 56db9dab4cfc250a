package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.util.Util;

/**
 * Class to store the information of when and who removed a member.
 *
 */
public class IsRemoved extends Relationship {
	/**
	 * The direction is From = Person, To = ComputingEnvironment. This is the reverse of HasMembers
	 * and IsGuest.
	 */
	public final static String REL_TYPE = "IsRemoved";
	public final static String ATTR_ANONYMIZED = "Anonymised";
	public final static String ATTR_DELETED_BY = "DeletedBy";
	public final static String ATTR_DELETED_ON = "DeletedOn";

	public boolean isAnonymized() {
		return getAttribute(ATTR_ANONYMIZED).equalsIgnoreCase("TRUE");
	}

	public void setAnonymized(boolean anonymized) {
		this.setAttribute(ATTR_ANONYMIZED, anonymized ? "TRUE" : "FALSE");
	}

	public void setAnonymized(String anonymizedStr) {
		// Only "TRUE" in any case gives TRUE. Null, empty or any other text stores FALSE.
		if (anonymizedStr != null && !anonymizedStr.isEmpty() && anonymizedStr.equalsIgnoreCase("TRUE"))
			this.setAttribute(ATTR_ANONYMIZED, "TRUE");
		else
			this.setAttribute(ATTR_ANONYMIZED, "FALSE");
	}
	
	public void setDeletedBy(String deleter) {
		// Util.nvl supplies "Admin" when no deleter is given.
		this.setAttribute(ATTR_DELETED_BY, Util.nvl(deleter,"Admin"));
	}
	
	public void setDeletedOn(String onDate) {
		this.setAttribute(ATTR_DELETED_ON, onDate);
	}



	/**
	 * @return this relationship's Computing Environment side
	 */
	public final ComputingEnvironment getComputingEnvironment() {
		// The To end here is the ComputingEnvironment. It is converted on first read and stored
		// back.
		if (!(getToBusinessobject() instanceof ComputingEnvironment))
			setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
		return (ComputingEnvironment) getToBusinessobject();
	}

	/**
	 * Set this relationship's Computing Environment side.
	 * 
	 * @param cenv
	 */
	public final void setComputingEnvironment(ComputingEnvironment cenv) {
		setToBusinessobject(cenv);
	}

	/**
	 * Person side of the relationship. User.
	 * 
	 * @return {@link com.lanvebex.i3dx.appsmodel.model.Person Person}
	 */
	public final Person getPerson() {
		// The From end here is the Person. It is converted through the factory on first read.
		if (!(getFromBusinessobject() instanceof com.lanvebex.i3dx.appsmodel.model.Person))
			setFromBusinessobject(BusinessObjectFactory.getInstance().getPerson(getFromBusinessobject()));
		return (com.lanvebex.i3dx.appsmodel.model.Person) getFromBusinessobject();
	}

	/**
	 * Set the Person side of the relationship.
	 * 
	 * @param person
	 */
	public final void setPerson(com.lanvebex.i3dx.appsmodel.model.Person person) {
		setFromBusinessobject(person);
	}

	/**
	 * Default constructor: creates an "{@code IsRemoved}" Relationship object with
	 * no From or To BusinessObjects.
	 */
	public IsRemoved() {
		super(REL_TYPE);
		// Anonymised is written as FALSE, so isAnonymized has a stored value to compare.
		setAnonymized(false);
	}

	/**
	 * Create a {@code IsRemoved} relationship with the given Person and CEnv.
	 * 
	 * @param from Person object (From)
	 * @param to   CEnv object (To)
	 */
	public IsRemoved(Person from, ComputingEnvironment to) {
		this();
		setPerson(from);
		setComputingEnvironment(to);
	}
	
	public IsRemoved(Person from, ComputingEnvironment to, String by, String on) {
		this(from,to);
		setDeletedBy(by);
		setDeletedOn(on);
	}


	/**
	 * Create an {@code IsRemoved} relationship from a Relationship retrieved from
	 * Matrix. The expected From is a Person, and the To a Computing environment.
	 * 
	 * @param originalRelationship The originally considered relationship
	 */
	public IsRemoved(IRelationship originalRelationship) {
		// Both ends are converted up front, with the Person as From and the ComputingEnvironment
		// as To. The attributes are then normalised through the setters, which writes "Admin" for
		// a missing deleter.
		super(originalRelationship);
		setFromBusinessobject(BusinessObjectFactory.getInstance().getPerson(getFromBusinessobject()));
		setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
		setAnonymized(getAttribute(ATTR_ANONYMIZED));
		setDeletedBy(getAttribute(ATTR_DELETED_BY));
		setDeletedOn(getAttribute(ATTR_DELETED_ON));
		// This stays last, so the normalising writes above are not counted as updates.
		resetUpdatedAttributes();
	}
}
