package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type CompassLicensesEntry of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassLicensesEntry")
public class CompassLicensesEntry {

	protected String id;
	protected String title;
	protected List<String> apps;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	/**
	 * Never null. The returned list is the stored one, so entries the caller adds become part of
	 * this object.
	 */
	public List<String> getApps() {
		if (apps == null) {
			apps = new ArrayList<>();
		}
		return apps;
	}
}
