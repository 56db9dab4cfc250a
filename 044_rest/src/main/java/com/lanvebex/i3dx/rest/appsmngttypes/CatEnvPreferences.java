/*
 * Holds an app id, a platform id and a CatEnv name together as the CatEnvPreferences XML type. The
 * fields are bound directly and the setters store values as given, so none of them is checked or
 * required.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CatEnvPreferences of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CatEnvPreferences")
public class CatEnvPreferences {

	protected String appId;
	protected String platformId;
	protected String catEnvName;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String value) {
		this.appId = value;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String value) {
		this.platformId = value;
	}

	public String getCatEnvName() {
		return catEnvName;
	}

	public void setCatEnvName(String value) {
		this.catEnvName = value;
	}
}
