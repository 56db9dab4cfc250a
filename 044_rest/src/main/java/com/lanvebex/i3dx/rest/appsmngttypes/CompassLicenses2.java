/*
 * Root element CompassLicenses2, carrying a status code, a message, a cloud flag and lists of
 * about and env entries. Fields are bound directly and written in propOrder sequence, so code and
 * cloud fall back to 0 and false when their elements are absent.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "code", "message", "cloud", "about", "env" })
@XmlRootElement(name = "CompassLicenses2")
public class CompassLicenses2 {

	protected int code;
	@XmlElement(required = true)
	protected String message;
	protected boolean cloud;
	@XmlElement(required = true)
	protected List<CompassLicensesAbout> about;
	@XmlElement(required = true)
	protected List<CompassLicensesEnv> env;

	public int getCode() {
		return code;
	}
	
	public void setCode(int value) {
		this.code = value;
	}

	public String getMessage() {
		return message;
	}
	
	public void setMessage(String value) {
		this.message = value;
	}

	public boolean isCloud() {
		return cloud;
	}
	
	public void setCloud(boolean value) {
		this.cloud = value;
	}

	// Both list getters build an empty list on first call and return the live list; callers add to
	// it because there are no setters.
	public List<CompassLicensesAbout> getAbout() {
		if (about == null) {
			about = new ArrayList<CompassLicensesAbout>();
		}
		return this.about;
	}

	public List<CompassLicensesEnv> getEnv() {
		if (env == null) {
			env = new ArrayList<CompassLicensesEnv>();
		}
		return this.env;
	}

}
