/*
 * Holds one storage entry's id, display name and URL, bound to XML through its fields and listed
 * by CStorageList.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CStorage of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CStorage")
public class CStorage {

	protected String id;
	protected String displayName;
	protected String url;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	/**
	 * JAXB binds the field here, so the element is named url whatever the getURL and setURL names
	 * say.
	 */
	public String getURL() {
		return url;
	}

	public void setURL(String value) {
		this.url = value;
	}
}
