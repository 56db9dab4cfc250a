/*
 * Holds an id, a name and a default flag bound by JAXB through the fields.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type StartupRolesEntry of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartupRolesEntry")
public class StartupRolesEntry {

	protected String id;
	protected String name;
	/**
	 * The field cannot be called default, a reserved Java word, so it is named _default and this
	 * annotation maps it back to an element named default; the accessors are isDefault and
	 * setDefault.
	 */
	@XmlElement(name = "default")
	protected boolean _default;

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

	public boolean isDefault() {
		return _default;
	}

	public void setDefault(boolean value) {
		this._default = value;
	}
}
