/*
 * Carries one platform search result as a JAXB-bound value. It is written as two required
 * elements, id then displayName, in that fixed order, and is read only through its getters.
 */
package com.lanvebex.i3dx.supportservices.support.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One platform found by the support search: its online instance id and display name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Platform", propOrder = { "id", "displayName" })
public class Platform {

	@XmlElement(required = true)
	protected String id;

	@XmlElement(required = true)
	protected String displayName;

	// JAXB needs this no-argument constructor to create the object before it fills the fields
	// directly on unmarshalling.
	public Platform() {
	}

	public Platform(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
