/*
 * Root element AppsInfosUI, holding a status code and message, lists of app types, platforms and
 * quadrants, one app definition and a list of custom application platforms. JAXB binds the fields
 * directly in propOrder sequence. Each list field stays null until its getter is first called, and
 * after that the getter returns the same live list for callers to fill.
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
@XmlType(name = "", propOrder = { "code", "message", "appType", "appPlatform", "appQuadrant", "app", "platforms" })
@XmlRootElement(name = "AppsInfosUI")
public class AppsInfosUI {

	// This is a primitive int, so an absent element reads back as 0.
	protected int code;
	@XmlElement(required = true)
	protected String message;
	@XmlElement(required = true)
	protected List<AppType> appType;
	@XmlElement(required = true)
	protected List<Platform> appPlatform;
	@XmlElement(required = true)
	protected List<QuadrantType> appQuadrant;
	@XmlElement(required = true)
	protected AppDefinition app;
	@XmlElement(required = true)
	protected List<CustomApplicationPlatform> platforms;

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

	// Each list getter here follows the same pattern: an empty ArrayList is made on first use and
	// there is no setter, so replacing a list means clearing and refilling it.
	public List<AppType> getAppType() {
		if (appType == null) {
			appType = new ArrayList<AppType>();
		}
		return this.appType;
	}

	public List<Platform> getAppPlatform() {
		if (appPlatform == null) {
			appPlatform = new ArrayList<Platform>();
		}
		return this.appPlatform;
	}

	public List<QuadrantType> getAppQuadrant() {
		if (appQuadrant == null) {
			appQuadrant = new ArrayList<QuadrantType>();
		}
		return this.appQuadrant;
	}

	public AppDefinition getApp() {
		return app;
	}

	public void setApp(AppDefinition value) {
		this.app = value;
	}

	public List<CustomApplicationPlatform> getPlatforms() {
		if (platforms == null) {
			platforms = new ArrayList<CustomApplicationPlatform>();
		}
		return this.platforms;
	}

}
