/*
 * Holds three text values and a flag that JAXB fills and writes through the fields themselves; the
 * accessors add no validation, so null strings pass straight through.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type ProfileRole of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileRole")
public class ProfileRole {

	protected String id;
	protected String title;
	protected String tooltip;
	/**
	 * Being a primitive, active reads false both when the element is missing and when it is sent
	 * as false.
	 */
	protected boolean active;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String value) {
		this.tooltip = value;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean value) {
		this.active = value;
	}
}
