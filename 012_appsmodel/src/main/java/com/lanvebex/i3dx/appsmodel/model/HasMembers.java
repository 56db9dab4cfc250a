package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.LoggerFactory;

/**
 * {@link ComputingEnvironment} User {@link Relationship}. "{@code Has Members}"
 * relationship type. From = {@link ComputingEnvironment}, To =
 * {@link Person}.
 *
 */
public class HasMembers extends Relationship {
	public static final String REL_TYPE = "Has Members";
	public static final String ATTR_ROLE = "CEnv User Role";
	public static final String ATTR_VISIBILITY = "CEnv User Visibility";
	public static final String ATTR_TOS = "CEnv TOS Acceptance";
	public static final String ATTR_DP = "CEnv DP Acceptance";
	public static final String ATTR_STATE = "CEnv User State";
	public static final String ATTR_COOKIES_ACC = "CEnv Cookies Acceptance";
	public static final String ATTR_COOKIES_ACC_DATE = "CEnv Cookies Acceptance Date";
	public static final String ATTR_CASUAL = "User Casual";
	public static final String ATTR_LOCATION = "User Location";
	public static final String ATTR_CATENV = "User CatEnv";
	public static final String ATTR_CATENV_LINUX = "User CatEnv Linux";
	public static final String ATTR_CONTENT_INSTALLATION = "User Content Installation";

	public static enum Role {
		MEMBRE, ADMIN, DENIED
	};

	public static enum Visibility {
		EMPLOYEE, INTERN, CONTRACTOR, PARTNER
	};

	public static enum State {
		PENDING, ACTIVE
	};

	/**
	 * Defaults for a new relationship. The no-argument constructor writes them to their
	 * attributes, so the fields and the stored attributes agree from the start.
	 */
	private Role role = Role.MEMBRE;
	private Visibility visibility = Visibility.EMPLOYEE;
	private State state = State.PENDING;
	private Date cookiesAcceptanceDate;

	/**
	 * Default constructor: creates an "{@code Has Members}" Core.Relationship
	 * object with no From or To Core.BusinessObjects.
	 */
	public HasMembers() {
		super(REL_TYPE);
		// Initialise Role, Visibility and State
		setRole(role);
		// Role, visibility and state go through the typed setters, so each field and its attribute
		// are set together. The remaining attributes are registered here, so a new relationship
		// carries every CEnv user attribute.
		setVisibility(visibility);
		setUserState(state);
		setTOSAccepted(false);
		setDPAccepted(false);
		setCookiesAccepted(false);
		setAttribute(ATTR_COOKIES_ACC_DATE);
		setAttribute(ATTR_LOCATION);		
		setAttribute(ATTR_CATENV);
		setAttribute(ATTR_CATENV_LINUX);
		setAttribute(ATTR_CONTENT_INSTALLATION);		
		// Casual starts at 0, which is also what getCasual returns for an empty attribute.
		setCasual(0);
	}

	/**
	 * Create new {@code Has Members} relationship with the given CEnv and Person.
	 * 
	 * @param cenv   from Core.BusinessObject
	 * @param person to Core.BusinessObject
	 */
	public HasMembers(ComputingEnvironment cenv, Person person) {
		this();
		setComputingEnvironment(cenv);
		setPerson(person);
	}

	/**
	 * Create new {@code Has Members} relationship with the given Person and CEnv.
	 * 
	 * @param person to Core.BusinessObject
	 * @param cenv   from Core.BusinessObject
	 */
	public HasMembers(Person person, ComputingEnvironment cenv) {
		this(cenv, person);
	}

	/**
	 * Create a {@code Has Members} relationship from an Core.IRelationship object.
	 * 
	 * @param rel
	 */
	public HasMembers(IRelationship rel) {
		// The raw ends are wrapped into ComputingEnvironment and Person, so the typed getters
		// below find them already converted. The typed fields are then rebuilt from the loaded
		// attributes.
		super(rel);
		setFromBusinessobject(new ComputingEnvironment(getFromBusinessobject()));
		setToBusinessobject(BusinessObjectFactory.getInstance().getPerson(getToBusinessobject()));
		setRole(getAttribute(ATTR_ROLE));
		setVisibility(getAttribute(ATTR_VISIBILITY));
		setUserState(getAttribute(ATTR_STATE));
		setCookieAcceptedDate(getAttribute(ATTR_COOKIES_ACC_DATE));

		// This must stay last. The setters above write attributes, and without the reset the
		// loaded values would count as pending updates.
		resetUpdatedAttributes();
	}

	@Override
	public void hydrate(IRelationship rel) {
		// Hydration reloads the ends and attributes, then rebuilds role, visibility, state and
		// cookie date from them. This is the same sequence as the IRelationship constructor.
		super.hydrate(rel);
		// Give a Person end the Person policy
		if (getToBusinessobject().getType().equals("Person")) {
			getToBusinessobject().setPolicy("Person");
		}
		setRole(getAttribute(ATTR_ROLE));
		setVisibility(getAttribute(ATTR_VISIBILITY));
		setUserState(getAttribute(ATTR_STATE));
		setCookieAcceptedDate(getAttribute(ATTR_COOKIES_ACC_DATE));

		resetUpdatedAttributes();
	}

	// Utility methods for role
	/**
	 * Return the role of the User in this Computing Environment.
	 * 
	 * @return the role
	 */
	public Role getRole() {
		return role;
	}

	/**
	 * Return true if this user is a {@link #ADMIN} of the Computing Environment.
	 * 
	 * @return
	 */
	public boolean isAdmin() {
		return role == Role.ADMIN;
	}

	/**
	 * Return true if this user is just a user ({@link #MEMBRE} of the Computing
	 * Environment.
	 * 
	 * @return
	 */
	public boolean isMember() {
		return role == Role.MEMBRE;
	}

	/**
	 * Return true if this user is a {@link #CONTRACTOR} of the Computing
	 * Environment.
	 * 
	 * @return
	 */
	public boolean isContractor() {
		return visibility == Visibility.CONTRACTOR;
	}

	/**
	 * Return true if this user is granted into the Computing Environment (its role
	 * is {@link #MEMBRE} or {@link #ADMIN}.
	 * 
	 * @return
	 */
	public boolean isGranted() {
		return role == Role.MEMBRE || role == Role.ADMIN;
	}

	/**
	 * Return true if this user is denied into the Computing Environment (its role
	 * is {@link #DENIED}.
	 * 
	 * @return
	 */
	public boolean isDenied() {
		return role == Role.DENIED;
	}

	/**
	 * Set the roles of the User in this Computing Environment.
	 * 
	 * @param role the role to set
	 */
	public final void setRole(Role role) {
		// A null role is ignored and the previous role is kept.
		if (role != null) {
			this.role = role;
			// This calls super.setAttribute to skip this class's override. The override calls
			// setRole(String), which calls back here, so going through it would recurse without
			// end.
			super.setAttribute(ATTR_ROLE, this.role.toString());
		}
	}

	/**
	 * Set the role of this user via its role name.<br/>
	 * If the role name is '{@code Admin}', the role is set to {@link #ADMIN}.<br/>
	 * If the role name is '{@code Membre}', the role is set to {@link #MEMBRE}.<br/>
	 * If the role name is '{@code Denied}', the role is set to {@link #DENIED}.
	 * 
	 * @param roleName Role of the user in the Computing Environment
	 */
	public final void setRole(String roleName) {
		// Matching ignores case, so "admin" and "ADMIN" both give ADMIN. An unknown name leaves
		// the role unchanged and only logs a warning. roleName must not be null.
		if (roleName.equalsIgnoreCase(Role.ADMIN.toString())) {
			setRole(Role.ADMIN);
		} else if (roleName.equalsIgnoreCase(Role.MEMBRE.toString())) {
			setRole(Role.MEMBRE);
		} else if (roleName.equalsIgnoreCase(Role.DENIED.toString())) {
			setRole(Role.DENIED);
		} else {
			LoggerFactory.getLogger(HasMembers.class).warn(
					"Tried to set user role of " + this + " to '" + roleName + "' which is not a valid value");
		}
	}

	/**
	 * Get the visibility of the User in this Computing Environment.
	 * 
	 * @return
	 */
	public Visibility getVisibility() {
		return visibility;
	}

	/**
	 * Set the visibility of the User in this Computing Environment. Visibility
	 * defines the reach of this User into the Computing Environment.
	 * 
	 * @param visibility the visibility to set
	 */
	public final void setVisibility(Visibility visibility) {
		if (visibility != null) {
			this.visibility = visibility;
			super.setAttribute(ATTR_VISIBILITY, this.visibility.toString());
		}
	}

	/**
	 * Set the visibility of the User in this Computing Environment.
	 * 
	 * @param visibilityName The visibility to set, as a String
	 * @see #setVisibility(Visibility)
	 */
	public final void setVisibility(String visibilityName) {
		// A null or empty name is ignored silently. A non-empty name that matches no Visibility
		// logs a warning and keeps the current value.
		if (visibilityName != null && !visibilityName.isEmpty()) {
			for (Visibility vis : Visibility.values()) {
				if (visibilityName.equalsIgnoreCase(vis.toString())) {
					setVisibility(vis);
					return;
				}
			}
			LoggerFactory.getLogger(HasMembers.class).warn(
					"Tried to set visibility of " + this + " to '" + visibilityName + "' which is not a valid value");
		}
	}

	/**
	 * @return the status of the user in the computing environment, as a
	 *         {@link State} value.
	 */
	public State getUserState() {
		return state;
	}

	/**
	 * @return true if this user is active in this computing environment.
	 */
	public boolean isActive() {
		return state == State.ACTIVE;
	}

	/**
	 * @return true if this user is pending in this computing environment.
	 */
	public boolean isPending() {
		return state == State.PENDING;
	}

	/**
	 * Change the status of the user within the computing environment to a new value
	 * given as a {@link State} value.
	 * 
	 * @param state
	 */
	public final void setUserState(State state) {
		if (state != null) {
			this.state = state;
			super.setAttribute(ATTR_STATE, this.state.toString());
		}
	}

	/**
	 * Change the status of the user within the computing environment to a new value
	 * given by a String.
	 * 
	 * @param stateName
	 */
	public final void setUserState(String stateName) {
		// Matching ignores case. stateName must not be null. An unknown name keeps the current
		// state.
		for (State tmpS : State.values()) {
			if (stateName.equalsIgnoreCase(tmpS.toString())) {
				setUserState(tmpS);
				return;
			}
		}
		LoggerFactory.getLogger(HasMembers.class).warn(
				"Tried to set user state of " + this + " to '" + stateName + "' which is not a valid value");
	}

	/**
	 * @return this relationship's Computing Environment side
	 */
	public final ComputingEnvironment getComputingEnvironment() {
		// The From end is converted to a ComputingEnvironment the first time it is read. The
		// converted object then replaces the raw one, so later calls return the same instance.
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
	 * Person side of the relationship. User.
	 * 
	 * @return {@link com.lanvebex.i3dx.appsmodel.model.Person Person}
	 */
	public final Person getPerson() {
		// The To end is converted through the factory once and stored back in place of the raw
		// end.
		if (!(getToBusinessobject() instanceof com.lanvebex.i3dx.appsmodel.model.Person))
			setToBusinessobject(BusinessObjectFactory.getInstance().getPerson(getToBusinessobject()));
		return (com.lanvebex.i3dx.appsmodel.model.Person) getToBusinessobject();
	}

	/**
	 * Set the Person side of the relationship.
	 * 
	 * @param person
	 */
	public final void setPerson(com.lanvebex.i3dx.appsmodel.model.Person person) {
		setToBusinessobject(person);
	}

	public final boolean isTOSAccepted() {
		return getAttribute(ATTR_TOS).equalsIgnoreCase("true");
	}

	public final void setTOSAccepted(boolean isTOSAccepted) {
		setAttribute(ATTR_TOS, isTOSAccepted ? "TRUE" : "FALSE");
	}

	public final boolean isDPAccepted() {
		return getAttribute(ATTR_DP).equalsIgnoreCase("true");
	}

	public final void setDPAccepted(boolean isDPAccepted) {
		setAttribute(ATTR_DP, isDPAccepted ? "TRUE" : "FALSE");
	}

	public final boolean isCookiesAccepted() {
		return getAttribute(ATTR_COOKIES_ACC).equalsIgnoreCase("true");
	}

	public final void setCookiesAccepted(boolean isCookiesAccepted) {
		setAttribute(ATTR_COOKIES_ACC, isCookiesAccepted ? "TRUE" : "FALSE");
	}

	public Date getCookieAcceptedDate() {
		return cookiesAcceptanceDate;
	}

	public final void setCookieAcceptedDate(Date cookiesAcceptanceDate) {
		// This drops the milliseconds, so the value matches the second-precision text written
		// below. For example, 1700000000123 becomes 1700000000000. The Date object passed in is
		// itself truncated.
		cookiesAcceptanceDate.setTime(cookiesAcceptanceDate.getTime()
				- Long.valueOf(cookiesAcceptanceDate.getTime() % 1000).intValue());
		this.cookiesAcceptanceDate = cookiesAcceptanceDate;
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// The pattern is formatted in UTC, where X writes the offset as "Z", for example
		// 2024-01-02T03:04:05Z.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		df.setTimeZone(tz);

		setAttribute(ATTR_COOKIES_ACC_DATE, df.format(this.cookiesAcceptanceDate));
	}

	public final void setCookieAcceptedDate(String cooies_acc_date) {
		if (cooies_acc_date != null && !cooies_acc_date.isEmpty()) {
			// X reads the offset from the text itself, so the string must carry one, such as "Z"
			// or "+01". A parse failure is logged and leaves the date unchanged.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
			try {
				setCookieAcceptedDate(df.parse(cooies_acc_date));
			} catch (ParseException e) {
				LoggerFactory.getLogger(HasMembers.class).error("Cannot parse date", e);
			}
		}

	}
	
	public final int getCasual() {
		String casual = getAttribute(ATTR_CASUAL);
		// A null or empty attribute reads as 0. Any other text must be a decimal integer.
		if (casual != null && !casual.isEmpty()){
			return Integer.parseInt(getAttribute(ATTR_CASUAL));			
		} else {
			return 0;
		}
	}

	public final void setCasual(int casual) {
		setAttribute(ATTR_CASUAL, Integer.toString((casual)));
	}	
	
	public final String getLocation() {
		return getAttribute(ATTR_LOCATION);
	}

	public final void setLocation(String location) {
		setAttribute(ATTR_LOCATION, location);
	}	
	
	public final String getCatEnv() {
		return getAttribute(ATTR_CATENV);
	}

	public final void setCatEnv(String catEnv) {
		setAttribute(ATTR_CATENV, catEnv);
	}	

	public final String getCatEnvLinux() {
		return getAttribute(ATTR_CATENV_LINUX);
	}

	public final void setCatEnvLinux(String catEnvLinux) {
		setAttribute(ATTR_CATENV_LINUX, catEnvLinux);
	}	
	
	public final boolean isContentInstallation() {
		return getAttribute(ATTR_CONTENT_INSTALLATION).equalsIgnoreCase("true");
	}

	public final void setAdditionalResource(boolean isContentInstalled) {
		setAttribute(ATTR_CONTENT_INSTALLATION, isContentInstalled ? "TRUE" : "FALSE");
	}	
	

	/**
	 * The value is stored first. Then, for role, visibility and state, the typed field is synced,
	 * so a raw attribute write keeps the enums in step. Unknown values are logged, and the field
	 * is left as it was.
	 */
	@Override
	public final void setAttribute(String attName, String attVal) {
		super.setAttribute(attName, attVal);
		switch (attName) {
			case HasMembers.ATTR_ROLE:
				setRole(attVal);
				break;
			case HasMembers.ATTR_VISIBILITY:
				setVisibility(attVal);
				break;
			case HasMembers.ATTR_STATE:
				setUserState(attVal);
				break;
		}
	}
}
