/*
 * Holds one entry's text values plus a list of user strings, bound by JAXB through its fields.
 * Every String accessor is a plain read or write that accepts null, and the values are carried as
 * raw text with no parsing or checks here.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type RawCustomApplication of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RawCustomApplication")
public class RawCustomApplication {

	protected String id;
	protected String shortname;
	protected String longname;
	protected String type;
	protected String quadrant;
	protected String icon;
	protected String config;
	protected String launchinfos;
	protected String platform;
	protected String visibility;
	/**
	 * There is no setter for users; JAXB fills the field directly, and code adds entries through
	 * the list that getUsers returns.
	 */
	protected List<String> users;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String value) {
		this.shortname = value;
	}

	public String getLongname() {
		return longname;
	}

	public void setLongname(String value) {
		this.longname = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getQuadrant() {
		return quadrant;
	}

	public void setQuadrant(String value) {
		this.quadrant = value;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String value) {
		this.icon = value;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String value) {
		this.config = value;
	}

	public String getLaunchinfos() {
		return launchinfos;
	}

	public void setLaunchinfos(String value) {
		this.launchinfos = value;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String value) {
		this.platform = value;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String value) {
		this.visibility = value;
	}

	/**
	 * Creates an empty list on first call when none was unmarshalled, so callers never see null;
	 * the returned list is the live field, so changes made to it are kept and marshalled.
	 */
	public List<String> getUsers() {
		if (users == null) {
			users = new ArrayList<>();
		}
		return users;
	}
}
