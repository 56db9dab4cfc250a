package com.lanvebex.i3dx.supportservices.support.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB binds fields directly (FIELD access), so getters and setters play no part in marshalling;
 * the propOrder list must name every bound field exactly, or the JAXB context fails to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Stats", propOrder = { "usersTotal", "hasMembers", "rolesTotal", "rolesIFW", "rolesIFWCC", "beTotal",
		"platformsTotal", "platformsCC", "applicationsTotal", })
public class Stats {

	// Being primitive, each count is always written, even when never set; an unset count appears
	// as 0 and cannot be told apart from a real zero.
	@XmlElement(required = true)
	protected int usersTotal = 0;

	// Despite the name, this holds a count, not a flag; it is marshalled as an integer in second
	// position per propOrder.
	@XmlElement(required = true)
	protected int hasMembers = 0;

	@XmlElement(required = true)
	protected int rolesTotal = 0;

	@XmlElement(required = true)
	protected int rolesIFW = 0;

	@XmlElement(required = true)
	protected int rolesIFWCC = 0;

	@XmlElement(required = true)
	protected int beTotal = 0;

	@XmlElement(required = true)
	protected int platformsTotal = 0;

	@XmlElement(required = true)
	protected int platformsCC = 0;

	// A new field needs a matching propOrder entry, placed where it should appear in the XML,
	// because element order is fixed by that list.
	@XmlElement(required = true)
	protected int applicationsTotal = 0;

	/**
	 * @return the usersTotal
	 */
	public int getUsersTotal() {
		return usersTotal;
	}

	/**
	 * @return the hasMembers
	 */
	public int getHasMembers() {
		return hasMembers;
	}

	/**
	 * @return the rolesTotal
	 */
	public int getRolesTotal() {
		return rolesTotal;
	}

	/**
	 * @return the rolesIFW
	 */
	public int getRolesIFW() {
		return rolesIFW;
	}

	/**
	 * @return the rolesIFWCC
	 */
	public int getRolesIFWCC() {
		return rolesIFWCC;
	}

	/**
	 * @return the beTotal
	 */
	public int getBeTotal() {
		return beTotal;
	}

	/**
	 * @return the platformsTotal
	 */
	public int getPlatformsTotal() {
		return platformsTotal;
	}

	/**
	 * @return the platformsCC
	 */
	public int getPlatformsCC() {
		return platformsCC;
	}

	/**
	 * @return the applicationsTotal
	 */
	public int getApplicationsTotal() {
		return applicationsTotal;
	}

	/**
	 * @param usersTotal the usersTotal to set
	 */
	public void setUsersTotal(int usersTotal) {
		// The setters accept any int, negatives included; nothing here checks the totals against
		// each other.
		this.usersTotal = usersTotal;
	}

	/**
	 * @param hasMembers the hasMembers to set
	 */
	public void setHasMembers(int hasMembers) {
		this.hasMembers = hasMembers;
	}

	/**
	 * @param rolesTotal the rolesTotal to set
	 */
	public void setRolesTotal(int rolesTotal) {
		this.rolesTotal = rolesTotal;
	}

	/**
	 * @param rolesIFW the rolesIFW to set
	 */
	public void setRolesIFW(int rolesIFW) {
		this.rolesIFW = rolesIFW;
	}

	/**
	 * @param rolesIFWCC the rolesIFWCC to set
	 */
	public void setRolesIFWCC(int rolesIFWCC) {
		this.rolesIFWCC = rolesIFWCC;
	}

	/**
	 * @param beTotal the beTotal to set
	 */
	public void setBeTotal(int beTotal) {
		this.beTotal = beTotal;
	}

	/**
	 * @param platformsTotal the platformsTotal to set
	 */
	public void setPlatformsTotal(int platformsTotal) {
		this.platformsTotal = platformsTotal;
	}

	/**
	 * @param platformsCC the platformsCC to set
	 */
	public void setPlatformsCC(int platformsCC) {
		this.platformsCC = platformsCC;
	}

	/**
	 * @param applicationsTotal the applicationsTotal to set
	 */
	public void setApplicationsTotal(int applicationsTotal) {
		this.applicationsTotal = applicationsTotal;
	}

}
