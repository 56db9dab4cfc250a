package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type URLperTenant of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "URLperTenant")
public class URLperTenant {

	/**
	 * url is kept as plain text paired with id; nothing here parses it as a URL.
	 */
	protected String id;
	protected String url;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}
}
