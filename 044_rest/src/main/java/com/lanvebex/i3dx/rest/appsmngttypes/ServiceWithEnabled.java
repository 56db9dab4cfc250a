/*
 * Carries the same three strings as Service plus an enabled flag, but as a separate class rather
 * than a subclass, so code written for Service does not accept it.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type ServiceWithEnabled of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceWithEnabled")
public class ServiceWithEnabled {

	protected String id;
	protected String displayName;
	protected String url;
	/**
	 * Defaults to false when the element is absent, so isEnabled returns true only when the
	 * document says so.
	 */
	protected boolean enabled;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}
}
