/*
 * Describes one role as the CompassRole XML type. It holds text fields, six boolean flags, a list
 * of CompassRolePlatform objects, a list of granted platform strings and a list of app strings.
 * JAXB binds the fields directly. The flags default to false, and the three lists are built lazily
 * by their getters and filled in place by callers.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type CompassRole of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassRole")
public class CompassRole {

	protected String id;
	protected String title;
	protected String tooltip;
	protected String description;
	protected String type;
	protected String icon;
	protected String process;
	/**
	 * The flags are independent; nothing here stops, for example, granted and requested from both
	 * being true.
	 */
	protected boolean active;
	protected boolean granted;
	protected boolean requested;
	protected boolean selectable;
	protected boolean visible;
	protected boolean additionalContent;
	/**
	 * platforms holds full CompassRolePlatform objects while grantedPlatforms holds plain strings;
	 * nothing keeps the two lists consistent.
	 */
	protected List<CompassRolePlatform> platforms;
	protected List<String> grantedPlatforms;
	protected List<String> appList;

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

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String value) {
		this.tooltip = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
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

	public String getProcess() {
		return process;
	}

	public void setProcess(String value) {
		this.process = value;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean value) {
		this.active = value;
	}

	public boolean isGranted() {
		return granted;
	}

	public void setGranted(boolean value) {
		this.granted = value;
	}

	public boolean isRequested() {
		return requested;
	}

	public void setRequested(boolean value) {
		this.requested = value;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean value) {
		this.selectable = value;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean value) {
		this.visible = value;
	}

	public boolean isAdditionalContent() {
		return additionalContent;
	}

	public void setAdditionalContent(boolean value) {
		this.additionalContent = value;
	}

	/**
	 * The first call stores a new list and later calls return it, so changes made through it are
	 * what gets marshalled.
	 */
	public List<CompassRolePlatform> getPlatforms() {
		if (platforms == null) {
			platforms = new ArrayList<>();
		}
		return platforms;
	}

	/**
	 * Same lazy pattern; duplicates are not filtered.
	 */
	public List<String> getGrantedPlatforms() {
		if (grantedPlatforms == null) {
			grantedPlatforms = new ArrayList<>();
		}
		return grantedPlatforms;
	}

	/**
	 * Same lazy pattern; an empty list and a never-read list both produce no app elements in the
	 * XML.
	 */
	public List<String> getAppList() {
		if (appList == null) {
			appList = new ArrayList<>();
		}
		return appList;
	}
}
