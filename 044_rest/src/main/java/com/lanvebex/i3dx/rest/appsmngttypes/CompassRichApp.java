/*
 * Describes a rich application entry as the CompassRichApp XML type. It holds display text, launch
 * and environment strings, an open command, install, section and workbench strings, a Quadrant,
 * and lists of add-ins and CompassRichAppPlatform entries. Many field names match CompassApp, but
 * this is a separate class with no shared code, so a change to one does not reach the other. JAXB
 * binds the fields directly.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type CompassRichApp of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassRichApp")
public class CompassRichApp {

	protected String id;
	protected String title;
	/**
	 * Free text; no values are checked here.
	 */
	protected String type;
	protected String tooltip;
	protected String icon;
	protected String brand;
	protected String config;
	protected String launchInfos;
	protected String envInfos;
	protected String shortcutLaunchInfos;
	protected String exeName;
	/**
	 * openCommand, section, workbench and quadrant have no counterpart field in CompassApp.
	 */
	protected String openCommand;
	protected String install;
	protected String section;
	protected String swymIntegration;
	protected String workbench;
	/**
	 * Null until set; a null quadrant is omitted from the XML.
	 */
	protected Quadrant quadrant;
	/**
	 * Both lists stay null until their getters run, so an untouched object marshals without add-in
	 * or platform elements.
	 */
	protected List<String> addin;
	protected List<CompassRichAppPlatform> platforms;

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

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String value) {
		this.tooltip = value;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String value) {
		this.icon = value;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String value) {
		this.brand = value;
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

	public String getEnvInfos() {
		return envInfos;
	}

	public void setEnvInfos(String value) {
		this.envInfos = value;
	}

	public String getShortcutLaunchInfos() {
		return shortcutLaunchInfos;
	}

	public void setShortcutLaunchInfos(String value) {
		this.shortcutLaunchInfos = value;
	}

	public String getExeName() {
		return exeName;
	}

	public void setExeName(String value) {
		this.exeName = value;
	}

	public String getOpenCommand() {
		return openCommand;
	}

	public void setOpenCommand(String value) {
		this.openCommand = value;
	}

	public String getInstall() {
		return install;
	}

	public void setInstall(String value) {
		this.install = value;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String value) {
		this.section = value;
	}

	public String getSwymIntegration() {
		return swymIntegration;
	}

	public void setSwymIntegration(String value) {
		this.swymIntegration = value;
	}

	public String getWorkbench() {
		return workbench;
	}

	public void setWorkbench(String value) {
		this.workbench = value;
	}

	public Quadrant getQuadrant() {
		return quadrant;
	}

	public void setQuadrant(Quadrant value) {
		this.quadrant = value;
	}

	/**
	 * Creates the list once and returns the same list on each later call; add-ins are added to it
	 * in place.
	 */
	public List<String> getAddin() {
		if (addin == null) {
			addin = new ArrayList<>();
		}
		return addin;
	}

	/**
	 * Uses the same lazy creation as getAddin. Its entries are CompassRichAppPlatform objects, not
	 * the CompassAppPlatform type used by CompassApp.
	 */
	public List<CompassRichAppPlatform> getPlatforms() {
		if (platforms == null) {
			platforms = new ArrayList<>();
		}
		return platforms;
	}
}
