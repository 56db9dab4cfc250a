package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;

import java.util.Locale;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a person business object.
 */
public class Person extends BusinessObject {

	public static final String	BO_TYPE				= "Person";

	public static final String	ATTR_FIRST_NAME		= "First Name";
	public static final String	ATTR_LAST_NAME		= "Last Name";
	public static final String	ATTR_EMAIL			= "Email Address";
	public static final String	ATTR_UID			= "PersonUniqueID";
	public static final String	ATTR_CITY			= "City";
	public static final String	ATTR_COUNTRY		= "Country";

	/**
	 * Retrieves the {@link Person} first name
	 * 
	 * @return The {@link Person} first name.
	 */
	public String getFirstName() {
		return getAttribute(ATTR_FIRST_NAME);
	}

	/**
	 * Defines the {@link Person} first name.
	 * 
	 * @param firstName
	 *            The {@link Person} first name to set.
	 */
	public void setFirstName(String firstName) {
		setAttribute(ATTR_FIRST_NAME, firstName);
	}

	/**
	 * Retrieves the {@link Person} last name.
	 * 
	 * @return The {@link Person} last name.
	 */
	public String getLastName() {
		return getAttribute(ATTR_LAST_NAME);
	}

	/**
	 * Defines the {@link Person} last name.
	 * 
	 * @param lastName
	 *            The {@link Person} last name to set.
	 */
	public void setLastName(String lastName) {
		setAttribute(ATTR_LAST_NAME, lastName);
	}

	/**
	 * Retrieves the {@link Person} email address.
	 * 
	 * @return Returns The {@link Person} email address.
	 */
	public String getEmailAddress() {
		return getAttribute(ATTR_EMAIL);
	}

	/**
	 * Defines the {@link Person} email address.
	 * 
	 * @param emailAddress
	 *            The {@link Person} email address to set.
	 */
	public void setEmailAddress(String emailAddress) {
		setAttribute(ATTR_EMAIL, emailAddress);
	}

	/**
	 * Retrieves the {@link Person} UniqueID.
	 * 
	 * @return Returns The {@link Person} UniqueID.
	 */
	public String getUID() {
		// A plain Person has no unique ID; this returns an empty string and setUID does nothing,
		// while PersonWithUID overrides both.
		return "";
	}

	/**
	 * Defines the {@link Person} UniqueID.
	 * 
	 * @param uid
	 *            The {@link Person} UniqueID to set.
	 */
	public void setUID(String uid) {
		// No operation for a plain Person
	}

	/**
	 * Retrieves the {@link Person} city.
	 * 
	 * @return The {@link Person} city.
	 */
	public String getCity() {
		return getAttribute(ATTR_CITY);
	}

	/**
	 * Defines the {@link Person} city.
	 * 
	 * @param city
	 *            The {@link Person} city to set.
	 */
	public void setCity(String city) {
		setAttribute(ATTR_CITY, city);
	}

	/**
	 * Retrieves the {@link Person} country.
	 * 
	 * @return The {@link Person} country.
	 */
	public String getCountry() {
		String country = getAttribute(ATTR_COUNTRY);
		// The stored value "Unassigned" is reported as no country.
		if ("Unassigned".equals(country)) {
			country = "";
		}
		return country;
	}

	/**
	 * Retrieves the full {@link Person} country name.
	 * 
	 * @return The {@link Person} country.
	 */
	public String getCountryFullName(String locale) {
		// The country name is given in the JVM default locale; the locale argument only becomes
		// the language part of the Locale.
		return new Locale(locale, getCountry()).getDisplayCountry();
	}

	/**
	 * Retrieves the translated full {@link Person} country name.
	 * 
	 * @return The {@link Person} translated country.
	 */
	public String getTranslatedCountryFullName(String locale) {
		Locale loc = new Locale(locale, getCountry());
		// Gives the country name in the Locale's own language, and falls back to the
		// default-locale name when that is empty.
		String s = loc.getDisplayCountry(loc);
		if (null == s || s.isEmpty())
			return getCountryFullName(locale);
		else
			return s;
	}

	/**
	 * Defines the {@link Person} country.
	 * 
	 * @param country
	 *            The {@link Person} country to set.
	 */
	public void setCountry(String country) {
		setAttribute(ATTR_COUNTRY, country);
	}

	/**
	 * Retrieves the {@link Person} active state.
	 * 
	 * @return Returns TRUE if the the {@link Person} is active, FALSE otherwise.
	 */
	public boolean isActive() {
		String current = getCurrent();
		// Throws if the current state is null.
		return current.equals("Active");
	}

	/**
	 * Creates a new uninitialized {@link Person}.
	 * 
	 * @param name
	 *            The name of the refered person.
	 */
	public Person(String name) {
		super(BO_TYPE, name, "-");
		// Initialize Attributes
		setAttribute(ATTR_FIRST_NAME);
		setAttribute(ATTR_LAST_NAME);
		setAttribute(ATTR_EMAIL);
		setAttribute(ATTR_CITY);
		setAttribute(ATTR_COUNTRY);
		// Every Person is given the "Person" policy, whether it is created or loaded.
		setPolicy("Person");
	}

	/**
	 * Initializes this Person from an {@link IBusinessObject}.</br>
	 * All the {@link Person} attributes will be set with the given value.
	 * 
	 * @param object
	 *            The {@link IBusinessObject} to gather the information from.
	 */
	public Person(final IBusinessObject object) {
		super(object);
		setPolicy("Person");
	}

	@Override
	public void hydrate(IBusinessObject object) {
		super.hydrate(object);
		setPolicy("Person");
	}

	public void promote(Matrix matrix) throws MQLException {
		// Refreshes the state from the database first, so the check uses stored data instead of
		// this copy.
		matrix.fetch(this);
		if (!isActive()) {
			MQLFactory factory = new MQLFactory();
			MQLStatement statement = factory.promote(factory.businessobject(this)).build();
			try {
				MQLCommand.executeBool(matrix.getContext(), statement);
				// The local state is updated only after the promote command succeeds; on failure
				// it keeps the fetched value.
				setCurrent("Active");
			} catch (MatrixException e) {
				final Logger LOGGER = LoggerFactory.getLogger(Person.class);
				LOGGER.error(e.getMessage(), e);
				throw new MQLException("Impossible to promote Person", e);
			}
		}
	}

	public void demote(Matrix matrix) throws MQLException {
		matrix.fetch(this);
		if (isActive()) {
			final MQLFactory factory = new MQLFactory();
			final MQLStatement statement = factory.demote(factory.businessobject(this)).build();
			try {
				MQLCommand.executeBool(matrix.getContext(), statement);
				// Set to "Inactive" only after the demote command succeeds.
				setCurrent("Inactive");
			} catch (MatrixException e) {
				final Logger LOGGER = LoggerFactory.getLogger(Person.class);
				LOGGER.error(e.getMessage(), e);
				throw new MQLException("Impossible to demote Person", e);
			}
		}
	}

	/**
	 * Overwrites only the names and the email address in memory; the change is stored only if the
	 * object is later saved.
	 */
	public Person anonymise() {
		setFirstName("Anonymous");
		setLastName("User");
		setEmailAddress("anonymous@users.example");
		return this;
	}

	public String getLogin(Matrix matrix) {
		return getName();
	}

	/**
	 * A plain Person always returns an empty ID here.
	 */
	public String getID(Matrix matrix) {
		return getUID();
	}
}
