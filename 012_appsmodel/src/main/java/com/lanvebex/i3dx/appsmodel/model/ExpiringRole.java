package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Java binding of ExpiringRole.
 */
public class ExpiringRole extends BusinessObject {
	/**
	 * The same string is used as the object type here and as the policy name in the copying
	 * constructor.
	 */
	public static final String BO_TYPE = "ExpiringRole";
	public static final String ATTR_ROLE = "Role ID";
	public static final String ATTR_ENV = "Role CEnv";
	public static final String ATTR_EXPIRE = "Role Expiration";

	/**
	 * Shared by every instance. The getter and setter below use it, so stored expirations must
	 * follow the pattern day, short month name, four-digit year, then 24-hour time.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

	/**
	 * Compares the lifecycle state with "Active" exactly; case matters here.
	 */
	public boolean isActive() {return getCurrent().equals("Active");}

	/**
	 * Create an object with the given name.
	 */
	public ExpiringRole(String roleName) {
		super(BO_TYPE, roleName, "-");
		setAttribute(ATTR_ENV);
		setAttribute(ATTR_ROLE);
		setAttribute(ATTR_EXPIRE);
	}

	/**
	 * Create an ExpiringRole from another object.
	 * Need the additional policy information add-on.
	 */
	public ExpiringRole(IBusinessObject that) {
		super(that);
		// Copied objects get the policy set to the type name, which the constructor by name does
		// not do.
		this.setPolicy(BO_TYPE);
	}

	/**
	 * Get the expiration of the role.
	 *
	 * @return A String (ugly)
	 */
	public String getExpiration() {return getAttribute(ATTR_EXPIRE);}

	/**
	 * Returns the actual date.
	 *
	 * @return java.util.Date.
	 * @exception ParseException
	 */
	public synchronized Date getExpirationDate() throws ParseException {
		String expiration = getExpiration();
		synchronized (format) { return format.parse(expiration); }
	}

	/**
	 * Save the date as the new expiration date.
	 */
	public synchronized void setExpiration(Date date) {
		String expiration;
		synchronized (format) { expiration = format.format(date); }
		setAttribute(ATTR_EXPIRE, expiration);
	}

	/**
	 * Get the TRIGRAM of the role.
	 *
	 * @return Something like "CRD"
	 */
	public String getRoleTrigram() {return getAttribute(ATTR_ROLE);}

	/**
	 * Set the Role Trigram.
	 *
	 * @param roleTrigram TDR.
	 */
	public void setRoleTrigram(String roleTrigram) {setAttribute(ATTR_ROLE, roleTrigram);}

	/**
	 * Return the tenant which owns the DataBase user.
	 * @return A Tenant Id.
	 */
	public String getTenant() {return getAttribute(ATTR_ENV);}

	/**
	 * Set the tenant.
	 * @param tenant The tenant name
	 */
	public void setTenant(String tenant) {setAttribute(ATTR_ENV, tenant);}
}
