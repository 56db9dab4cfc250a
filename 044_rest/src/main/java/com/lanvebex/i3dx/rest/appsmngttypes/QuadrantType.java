/*
 * Pairs a Quadrant id with a display name for XML binding, using the jakarta.xml.bind annotations.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QuadrantType", propOrder = { "id", "displayName" })
public class QuadrantType {

	// The id is typed as Quadrant rather than String, so its XML form follows however the Quadrant
	// type is bound.
	@XmlElement(required = true)
	protected Quadrant id;
	@XmlElement(required = true)
	protected String displayName;

	public Quadrant getId() {
		return id;
	}
	
	public void setId(Quadrant value) {
		this.id = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

}
