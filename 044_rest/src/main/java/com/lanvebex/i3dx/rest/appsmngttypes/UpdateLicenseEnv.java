/*
 * Pairs an id with a list of per-user results, bound through the fields for JAXB. The users list
 * has no setter and is filled through the list that getUsers returns.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateLicenseEnv", propOrder = { "id", "users" })
public class UpdateLicenseEnv {

	@XmlElement(required = true)
	protected String id;
	
	@XmlElement(required = true)
	protected List<UpdateLicenseUser> users;

	public String getId() {
		return this.id;
	}
	public void setId(final String id) {
		this.id = id;
	}
	public List<UpdateLicenseUser> getUsers() {
		// Created on first access, so the getter never hands back null.
		if (this.users == null) {
			this.users = new ArrayList<UpdateLicenseUser>();
		}
		return this.users;
	}
	
}
