/*
 * Holds three strings, type, status and url, bound to XML through its fields; the setters store
 * values unchanged, so the url is not parsed or validated, and a null stays null and is left out
 * when marshalled.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type FirstAccess of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FirstAccess")
public class FirstAccess {

	protected String type;
	protected String status;
	protected String url;

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		this.status = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}
}
