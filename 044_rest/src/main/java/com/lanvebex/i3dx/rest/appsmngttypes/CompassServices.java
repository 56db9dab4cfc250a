/*
 * Groups CompassService entries under a title and a closed flag as the CompassServices XML type,
 * bound through its fields.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type CompassServices of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassServices")
public class CompassServices {

	protected String title;
	protected boolean closed;
	protected List<CompassService> data;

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

	/**
	 * Created on first call and returned live with no setter, so services are added through it;
	 * later calls return the same list.
	 */
	public List<CompassService> getData() {
		if (data == null) {
			data = new ArrayList<>();
		}
		return data;
	}
}
