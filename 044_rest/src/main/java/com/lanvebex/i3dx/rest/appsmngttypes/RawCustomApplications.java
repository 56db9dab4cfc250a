/*
 * Top-level element that JAXB can read or write as a whole document: an integer code, a message
 * and the list of RawCustomApplication entries, all bound through the fields.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type RawCustomApplications of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RawCustomApplications")
public class RawCustomApplications {

	protected int code;
	protected String message;
	protected List<RawCustomApplication> apps;

	public int getCode() {
		return code;
	}

	public void setCode(int value) {
		this.code = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}

	/**
	 * Returns the live list, created empty on first use, so a response with no apps yields an
	 * empty list rather than null.
	 */
	public List<RawCustomApplication> getApps() {
		if (apps == null) {
			apps = new ArrayList<>();
		}
		return apps;
	}
}
