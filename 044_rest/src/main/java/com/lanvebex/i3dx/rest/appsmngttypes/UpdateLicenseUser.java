/*
 * Holds an id and two string lists named ok and ko, bound through the fields in that order. Both
 * lists are created lazily by their getters and filled by adding to them, as there are no setters.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateLicenseUser", propOrder = { "id", "ok", "ko" })
public class UpdateLicenseUser {

	@XmlElement(required = true)
	protected String id;

	@XmlElement(required = true)
	protected List<String> ok;

	@XmlElement(required = true)
	protected List<String> ko;

	public String getId() {
		return this.id;
	}
	public void setId(final String id) {
		this.id = id;
	}
	public List<String> getOk() {
		// Lazy creation means an absent list reads as empty, not null.
		if (this.ok == null) {
			this.ok = new ArrayList<String>();
		}
		return this.ok;
	}
	public List<String> getKo() {
		if (this.ko == null) {
			this.ko = new ArrayList<String>();
		}
		return this.ko;
	}

}
