/*
 * JAXB-bound description of a widget application. It holds text fields that identify and configure
 * it, an optional isolation level, a trusted flag, and two lists: addin names and
 * CompassAppPlatform entries. FIELD access binds the fields directly. The scalar members have
 * getter and setter pairs, while the two lists have only getters.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type WidgetApp of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WidgetApp")
public class WidgetApp {

	protected String id;
	protected String title;
	protected String icon;
	protected String config;
	protected String launchInfos;
	protected String checksum;
	/**
	 * Boxed, so an unset level stays null and can be told apart from zero, whereas the primitive
	 * flag below defaults to false.
	 */
	protected Integer isolationLevel;
	protected boolean trusted;
	protected List<String> addin;
	protected List<CompassAppPlatform> platforms;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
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

	public String getLaunchInfos() {
		return launchInfos;
	}

	public void setLaunchInfos(String value) {
		this.launchInfos = value;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String value) {
		this.checksum = value;
	}

	public Integer getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(Integer value) {
		this.isolationLevel = value;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean value) {
		this.trusted = value;
	}

	/**
	 * Lazily creates the list on the first access and returns the live instance, so it never
	 * returns null. Callers fill it in place.
	 */
	public List<String> getAddin() {
		if (addin == null) {
			addin = new ArrayList<>();
		}
		return addin;
	}

	/**
	 * Uses the same lazy creation as getAddin, so changes made to the returned list are changes to
	 * this widget.
	 */
	public List<CompassAppPlatform> getPlatforms() {
		if (platforms == null) {
			platforms = new ArrayList<>();
		}
		return platforms;
	}
}
