/*
 * One platform inside a CompassRole, with an id, a name and a requested flag, as the
 * CompassRolePlatform XML type.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CompassRolePlatform of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassRolePlatform")
public class CompassRolePlatform {

	protected String id;
	protected String name;
	/**
	 * False unless set. This flag is separate from the role-level requested flag in CompassRole
	 * and is not derived from it.
	 */
	protected boolean requested;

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

	public boolean isRequested() {
		return requested;
	}

	public void setRequested(boolean value) {
		this.requested = value;
	}
}
