/*
 * Describes one service entry as the CompassService XML type: id, title, type, icon, URL and
 * launch strings, an open command, a checksum, an integer isolation level and two flags.
 * CompassServices groups these entries in its data list. All fields are set through plain setters
 * and bound by JAXB as fields, with no checks.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CompassService of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassService")
public class CompassService {

	protected String id;
	protected String title;
	protected String type;
	protected String icon;
	/**
	 * Unlike in CStorage, the accessors here are getUrl and setUrl; in both classes the element
	 * name comes from the field url.
	 */
	protected String url;
	protected String launchUrl;
	protected String launchInfos;
	protected String openCommand;
	protected String checksum;
	/**
	 * A primitive int, so an unset value reads as 0 and is still written out; CompassApp uses a
	 * nullable Integer for the same name.
	 */
	protected int isolationLevel;
	protected boolean tenantAware;
	protected boolean trusted;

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

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String value) {
		this.icon = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}

	public String getLaunchUrl() {
		return launchUrl;
	}

	public void setLaunchUrl(String value) {
		this.launchUrl = value;
	}

	public String getLaunchInfos() {
		return launchInfos;
	}

	public void setLaunchInfos(String value) {
		this.launchInfos = value;
	}

	public String getOpenCommand() {
		return openCommand;
	}

	public void setOpenCommand(String value) {
		this.openCommand = value;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String value) {
		this.checksum = value;
	}

	public int getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(int value) {
		this.isolationLevel = value;
	}

	public boolean isTenantAware() {
		return tenantAware;
	}

	public void setTenantAware(boolean value) {
		this.tenantAware = value;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean value) {
		this.trusted = value;
	}
}
