/*
 * Holds an id, a name and a list of FirstAccess entries, bound by JAXB through the fields.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type Tenant of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Tenant")
public class Tenant {

	protected String id;
	protected String name;
	protected List<FirstAccess> firstAccess;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Creates the list on first call so callers get an empty list instead of null, and returns the
	 * live field so added entries are kept.
	 */
	public List<FirstAccess> getFirstAccess() {
		if (firstAccess == null) {
			firstAccess = new ArrayList<>();
		}
		return firstAccess;
	}
}
