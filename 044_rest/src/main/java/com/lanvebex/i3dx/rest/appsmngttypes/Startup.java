/*
 * Top-level element that JAXB reads or writes whole, gathering status flags, a default role string
 * and several lists of entries, all bound through the fields. Scalar accessors just copy values;
 * each list getter creates its list on first call and returns the live field, which is the only
 * way to add entries, since the lists have no setters.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type Startup of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Startup")
public class Startup {

	protected boolean success;
	protected int code;
	protected boolean admin;
	protected boolean ko;
	/**
	 * Unlike the other flags, pending is a Boolean: it stays null when the element is absent, so
	 * unboxing isPending() straight into a boolean throws NullPointerException.
	 */
	protected Boolean pending;
	protected boolean showCoachmark;
	protected String defaultRole;
	protected List<StartupRoles> roles;
	protected List<LegalData> legal;
	/**
	 * Five of these lists share the Service element type; only instantMessaging uses
	 * ServiceWithEnabled, whose entries also carry an enabled flag.
	 */
	protected List<Service> cstorage;
	protected List<Service> swym;
	protected List<Service> search;
	protected List<Service> tagger;
	protected List<Service> hpc;
	protected List<ServiceWithEnabled> instantMessaging;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean value) {
		this.success = value;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int value) {
		this.code = value;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean value) {
		this.admin = value;
	}

	public boolean isKo() {
		return ko;
	}

	public void setKo(boolean value) {
		this.ko = value;
	}

	public Boolean isPending() {
		return pending;
	}

	public void setPending(Boolean value) {
		this.pending = value;
	}

	public boolean isShowCoachmark() {
		return showCoachmark;
	}

	public void setShowCoachmark(boolean value) {
		this.showCoachmark = value;
	}

	public String getDefaultRole() {
		return defaultRole;
	}

	public void setDefaultRole(String value) {
		this.defaultRole = value;
	}

	/**
	 * An empty or missing roles element gives an empty list here, never null.
	 */
	public List<StartupRoles> getRoles() {
		if (roles == null) {
			roles = new ArrayList<>();
		}
		return roles;
	}

	public List<LegalData> getLegal() {
		if (legal == null) {
			legal = new ArrayList<>();
		}
		return legal;
	}

	public List<Service> getCstorage() {
		if (cstorage == null) {
			cstorage = new ArrayList<>();
		}
		return cstorage;
	}

	public List<Service> getSwym() {
		if (swym == null) {
			swym = new ArrayList<>();
		}
		return swym;
	}

	public List<Service> getSearch() {
		if (search == null) {
			search = new ArrayList<>();
		}
		return search;
	}

	public List<Service> getTagger() {
		if (tagger == null) {
			tagger = new ArrayList<>();
		}
		return tagger;
	}

	public List<Service> getHpc() {
		if (hpc == null) {
			hpc = new ArrayList<>();
		}
		return hpc;
	}

	public List<ServiceWithEnabled> getInstantMessaging() {
		if (instantMessaging == null) {
			instantMessaging = new ArrayList<>();
		}
		return instantMessaging;
	}
}
