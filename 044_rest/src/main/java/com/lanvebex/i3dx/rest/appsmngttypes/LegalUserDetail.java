package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly by JAXB, so the accessors below are never consulted during
 * marshalling; renaming a field changes the XML element name and must be matched in propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalUserDetail", propOrder = {
                                                                   "status",
                                                                   "statusTOS",
                                                                   "statusDP",
                                                                   "accepted",
                                                                   "acceptedTOS",
                                                                   "acceptedDP"
                })
public class LegalUserDetail {

	// Primitive booleans default to false, so an element missing from the input reads back as
	// false rather than null.
	protected boolean status;
	protected boolean statusTOS;
	protected boolean statusDP;
	protected boolean accepted;
	// Each accepted flag sits beside a status flag of the same suffix; propOrder lists all status
	// flags before all accepted flags, and the XML element order follows that list.
	protected boolean acceptedTOS;
	protected boolean acceptedDP;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * Gets the value of the statusTOS property.
	 * 
	 */
	public boolean isStatusTOS() {
		return statusTOS;
	}

	/**
	 * Sets the value of the statusTOS property.
	 * 
	 */
	public void setStatusTOS(boolean value) {
		this.statusTOS = value;
	}

	/**
	 * Gets the value of the statusDP property.
	 * 
	 */
	public boolean isStatusDP() {
		return statusDP;
	}

	/**
	 * Sets the value of the statusDP property.
	 * 
	 */
	public void setStatusDP(boolean value) {
		this.statusDP = value;
	}

	/**
	 * Gets the value of the accepted property.
	 * 
	 */
	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * Sets the value of the accepted property.
	 * 
	 */
	public void setAccepted(boolean value) {
		this.accepted = value;
	}

	/**
	 * Gets the value of the acceptedTOS property.
	 * 
	 */
	public boolean isAcceptedTOS() {
		return acceptedTOS;
	}

	/**
	 * Sets the value of the acceptedTOS property.
	 * 
	 */
	public void setAcceptedTOS(boolean value) {
		this.acceptedTOS = value;
	}

	/**
	 * Gets the value of the acceptedDP property.
	 * 
	 */
	public boolean isAcceptedDP() {
		return acceptedDP;
	}

	/**
	 * Sets the value of the acceptedDP property.
	 * 
	 */
	public void setAcceptedDP(boolean value) {
		this.acceptedDP = value;
	}

}
