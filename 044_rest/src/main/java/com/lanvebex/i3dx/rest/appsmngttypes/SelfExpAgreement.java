/*
 * Holds four text values and an approval flag that JAXB binds through the fields, so a marshalled
 * object carries exactly what the setters or the unmarshaller stored.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type SelfExpAgreement of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelfExpAgreement")
public class SelfExpAgreement {

	protected String id;
	protected String type;
	protected String description;
	protected String clause;
	/**
	 * As a primitive, approved cannot be null: a document with no approved element unmarshals to
	 * false, the same as an explicit false, so a missing approval reads as not approved.
	 */
	protected boolean approved;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getClause() {
		return clause;
	}

	public void setClause(String value) {
		this.clause = value;
	}

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean value) {
		this.approved = value;
	}
}
