/*
 * Six strings, id, firstname, lastname, email, role and agreement, that NotificationRoleElement
 * uses for both its user and its manager; each is bound to XML straight from the field.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type NotificationRolePerson of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationRolePerson")
public class NotificationRolePerson {

	protected String id;
	protected String firstname;
	protected String lastname;
	/**
	 * The setters store values unchanged, so email format and a missing role are not checked; a
	 * null field is simply left out when marshalled.
	 */
	protected String email;
	protected String role;
	protected String agreement;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String value) {
		this.firstname = value;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String value) {
		this.lastname = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String value) {
		this.role = value;
	}

	public String getAgreement() {
		return agreement;
	}

	public void setAgreement(String value) {
		this.agreement = value;
	}
}
