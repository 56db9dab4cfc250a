package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access every listed field is bound, and propOrder must name each one exactly; adding
 * a field without listing it here makes JAXB reject the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
                                                    "success",
                                                    "usersresults",
                                                    "platform",
                                                    "platformName",
                                                    "total",
                                                    "free",
                                                    "help",
                                                    "count",
                                                    "users"
                })
@XmlRootElement(name = "Memberslist")
public class Memberslist {

	// Primitive int and boolean fields default to 0 and false, so a missing element cannot be told
	// apart from an explicit zero or false.
	protected boolean success;
	protected int usersresults;
	// required only affects schema generation; unmarshalling does not fail when platform is
	// absent, it just leaves the field null.
	@XmlElement(required = true)
	protected String platform;
	@XmlElement(required = true)
	protected String platformName;
	protected int total;
	protected int free;
	protected boolean help;
	// count may still be null after unmarshalling if the element is absent, so callers must check
	// before reading the nested totals.
	@XmlElement(required = true)
	protected MemberslistCount count;
	// No setter exists; the list is filled through getUsers() or directly by JAXB on unmarshal.
	@XmlElement(required = true)
	protected List<MemberslistUser> users;

	/**
	 * Gets the value of the success property.
	 * 
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Sets the value of the success property.
	 * 
	 */
	public void setSuccess(boolean value) {
		this.success = value;
	}

	/**
	 * Gets the value of the usersresults property.
	 * 
	 */
	public int getUsersresults() {
		return usersresults;
	}

	/**
	 * Sets the value of the usersresults property.
	 * 
	 */
	public void setUsersresults(int value) {
		this.usersresults = value;
	}

	/**
	 * Gets the value of the platform property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPlatform() {
		return platform;
	}

	/**
	 * Sets the value of the platform property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPlatform(String value) {
		this.platform = value;
	}

	/**
	 * Gets the value of the platformName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPlatformName() {
		return platformName;
	}

	/**
	 * Sets the value of the platformName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPlatformName(String value) {
		this.platformName = value;
	}

	/**
	 * Gets the value of the total property.
	 * 
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * Sets the value of the total property.
	 * 
	 */
	public void setTotal(int value) {
		this.total = value;
	}

	/**
	 * Gets the value of the free property.
	 * 
	 */
	public int getFree() {
		return free;
	}

	/**
	 * Sets the value of the free property.
	 * 
	 */
	public void setFree(int value) {
		this.free = value;
	}

	/**
	 * Gets the value of the help property.
	 * 
	 */
	public boolean isHelp() {
		return help;
	}

	/**
	 * Sets the value of the help property.
	 * 
	 */
	public void setHelp(boolean value) {
		this.help = value;
	}

	/**
	 * Gets the value of the count property.
	 * 
	 * @return possible object is {@link MemberslistCount }
	 * 
	 */
	public MemberslistCount getCount() {
		return count;
	}

	/**
	 * Sets the value of the count property.
	 * 
	 * @param value
	 *            allowed object is {@link MemberslistCount }
	 * 
	 */
	public void setCount(MemberslistCount value) {
		this.count = value;
	}

	/**
	 * Gets the value of the users property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the users property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getUsers().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link MemberslistUser }
	 * 
	 * 
	 */
	public List<MemberslistUser> getUsers() {
		// Lazily creating the list means getUsers() never returns null, even on a freshly
		// constructed object or when no users element was present.
		if (users == null) {
			users = new ArrayList<MemberslistUser>();
		}
		return this.users;
	}

}
