package com.lanvebex.i3dx.rest.appsmngttypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Every field is a primitive int, so absent elements unmarshal as 0 and a 0 is always written back
 * out; there is no way to omit a count.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MemberslistCount", propOrder = {
                                                              "total",
                                                              "active",
                                                              "pending",
                                                              "admin",
                                                              "member",
                                                              "denied",
                                                              "employee",
                                                              "contractor"
                })
public class MemberslistCount {

	// total is stored as sent and is never recomputed from the other counters, so it need not
	// equal their sum.
	protected int total;
	protected int active;
	protected int pending;
	protected int admin;
	protected int member;
	// The element order in the XML follows propOrder, from total through contractor; reordering
	// the fields alone does not change the output.
	protected int denied;
	protected int employee;
	protected int contractor;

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
	 * Gets the value of the active property.
	 * 
	 */
	public int getActive() {
		return active;
	}

	/**
	 * Sets the value of the active property.
	 * 
	 */
	public void setActive(int value) {
		this.active = value;
	}

	/**
	 * Gets the value of the pending property.
	 * 
	 */
	public int getPending() {
		return pending;
	}

	/**
	 * Sets the value of the pending property.
	 * 
	 */
	public void setPending(int value) {
		this.pending = value;
	}

	/**
	 * Gets the value of the admin property.
	 * 
	 */
	public int getAdmin() {
		return admin;
	}

	/**
	 * Sets the value of the admin property.
	 * 
	 */
	public void setAdmin(int value) {
		this.admin = value;
	}

	/**
	 * Gets the value of the member property.
	 * 
	 */
	public int getMember() {
		return member;
	}

	/**
	 * Sets the value of the member property.
	 * 
	 */
	public void setMember(int value) {
		this.member = value;
	}

	/**
	 * Gets the value of the denied property.
	 * 
	 */
	public int getDenied() {
		return denied;
	}

	/**
	 * Sets the value of the denied property.
	 * 
	 */
	public void setDenied(int value) {
		this.denied = value;
	}

	/**
	 * Gets the value of the employee property.
	 * 
	 */
	public int getEmployee() {
		return employee;
	}

	/**
	 * Sets the value of the employee property.
	 * 
	 */
	public void setEmployee(int value) {
		this.employee = value;
	}

	/**
	 * Gets the value of the contractor property.
	 * 
	 */
	public int getContractor() {
		return contractor;
	}

	/**
	 * Sets the value of the contractor property.
	 * 
	 */
	public void setContractor(int value) {
		this.contractor = value;
	}

}
