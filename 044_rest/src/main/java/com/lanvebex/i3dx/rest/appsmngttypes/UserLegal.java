/*
 * Carries eight boolean flags in two groups of four, prefixed status and accepted. Each group has
 * a plain flag plus TOS, DP and Cookies variants. JAXB binds the fields directly in propOrder
 * sequence. As primitives, any flag never set reads as false, and all eight are written out.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserLegal", propOrder = { "status", "statusTOS", "statusDP", "statusCookies", "accepted", "acceptedTOS", "acceptedDP", "acceptedCookies" })
public class UserLegal {

	// Primitive boolean: after unmarshalling, a missing element and an explicit false cannot be
	// told apart.
	protected boolean status;
	protected boolean statusTOS;
	protected boolean statusDP;
	protected boolean statusCookies;
	// The accepted group is stored separately from the status group, and nothing in this class
	// keeps the two consistent.
	protected boolean accepted;
	protected boolean acceptedTOS;
	protected boolean acceptedDP;
	protected boolean acceptedCookies;
	
	public boolean isStatus() {
		return status;
	}
	public void setStatus(boolean status) {
		this.status = status;
	}
	public boolean isStatusTOS() {
		return statusTOS;
	}
	public void setStatusTOS(boolean statusTOS) {
		this.statusTOS = statusTOS;
	}
	public boolean isStatusDP() {
		return statusDP;
	}
	public void setStatusDP(boolean statusDP) {
		this.statusDP = statusDP;
	}
	public boolean isStatusCookies() {
		return statusCookies;
	}
	public void setStatusCookies(boolean statusCookies) {
		this.statusCookies = statusCookies;
	}
	public boolean isAccepted() {
		return accepted;
	}
	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}
	public boolean isAcceptedTOS() {
		return acceptedTOS;
	}
	public void setAcceptedTOS(boolean acceptedTOS) {
		this.acceptedTOS = acceptedTOS;
	}
	public boolean isAcceptedDP() {
		return acceptedDP;
	}
	public void setAcceptedDP(boolean acceptedDP) {
		this.acceptedDP = acceptedDP;
	}
	public boolean isAcceptedCookies() {
		return acceptedCookies;
	}
	public void setAcceptedCookies(boolean acceptedCookies) {
		this.acceptedCookies = acceptedCookies;
	}
	
}
