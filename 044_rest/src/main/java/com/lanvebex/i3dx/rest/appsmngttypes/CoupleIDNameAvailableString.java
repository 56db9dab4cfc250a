/*
 * Binds one id and name pair, both strings, plus two independent flags to XML through its fields;
 * the accessors only copy values in and out, so nothing ties selected to available.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CoupleIDNameAvailableString of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoupleIDNameAvailableString")
public class CoupleIDNameAvailableString {

	protected String id;
	protected String name;
	/**
	 * Primitive flags: when the element is missing on unmarshal both stay false, and both are
	 * always written on marshal.
	 */
	protected boolean available;
	protected boolean selected;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean value) {
		this.available = value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean value) {
		this.selected = value;
	}
}
