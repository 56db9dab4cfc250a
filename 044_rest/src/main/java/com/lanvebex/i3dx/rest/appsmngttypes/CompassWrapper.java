package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CompassWrapper of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassWrapper")
public class CompassWrapper {

	protected String title;
	/**
	 * title stays null when absent, while closed falls back to false.
	 */
	protected boolean closed;

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean value) {
		this.closed = value;
	}
}
