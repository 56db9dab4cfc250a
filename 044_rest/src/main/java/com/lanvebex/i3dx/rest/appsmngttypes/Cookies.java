/*
 * Carries three values bound by JAXB straight from its fields: an accepted flag, a file string and
 * a message string, each read and written through plain accessors with no checks.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type Cookies of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Cookies")
public class Cookies {

	/**
	 * A primitive, so an XML document without this element leaves it false rather than null.
	 */
	protected boolean accepted;
	protected String file;
	protected String message;

	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean value) {
		this.accepted = value;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String value) {
		this.file = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}
}
