/*
 * Holds one widget entry's id and private flag for XML binding, and JAXB works on the fields
 * directly.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AppPlatformProcessesWidget", propOrder = { "id", "_private" })
public class AppPlatformProcessesWidget {

	@XmlElement(required = true)
	protected String id;
	// The element is named private, which is a Java keyword, so the field has an underscore; a
	// missing element leaves it false.
	@XmlElement(name = "private")
	protected boolean _private;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public boolean isPrivate() {
		return _private;
	}

	public void setPrivate(boolean value) {
		this._private = value;
	}

}
