package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CompassLicensesAbout of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassLicensesAbout")
public class CompassLicensesAbout {

	protected String key;
	/**
	 * This field is bound as an element called "value", like any other field under field access.
	 */
	protected String value;

	public String getKey() {
		return key;
	}

	/**
	 * The parameter is named value but is assigned to key, not to the field named value.
	 */
	public void setKey(String value) {
		this.key = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
