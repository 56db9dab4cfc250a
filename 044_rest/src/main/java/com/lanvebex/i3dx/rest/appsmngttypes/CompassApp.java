/*
 * Describes one application entry as the CompassApp XML type. It holds text attributes for display
 * and launching, boolean flags, nested PowerBy and CompassAppRemoteit objects, a nested CompassApp
 * in nativeInformation, and lists of add-ins, compatibility strings, licenses, platforms and
 * WidgetApp entries. JAXB binds the fields directly. Scalar fields have setters, while each list
 * is created lazily by its getter and filled in place. Having no @XmlRootElement, it appears
 * nested inside another element.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type CompassApp of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassApp")
public class CompassApp {

	protected String id;
	protected String title;
	protected String tooltip;
	protected String error;
	protected String type;
	protected String icon;
	protected String brand;
	protected String config;
	protected String launchInfos;
	protected String launchUrl;
	protected String launcher;
	protected String envInfos;
	protected String shortcutLaunchInfos;
	protected String exeName;
	protected String supportModeExeName;
	protected String install;
	protected String checksum;
	protected String defaultPage;
	protected String businessMethod;
	protected String previewMethod;
	protected String swymIntegration;
	protected String platformId;
	protected String serviceId;
	/**
	 * A plain int that defaults to 0, kept apart from the String serviceId; nothing here ties the
	 * two together.
	 */
	protected int service;
	/**
	 * Integer rather than int, so an unset value stays null and is left out of the XML. This
	 * differs from CompassService, where isolationLevel is an int that defaults to 0.
	 */
	protected Integer isolationLevel;
	/**
	 * Each boolean defaults to false when never set or absent from the input XML.
	 */
	protected boolean isFamily;
	protected boolean persistent;
	protected boolean tenantAware;
	protected boolean thirdParty;
	protected boolean transition;
	protected boolean trusted;
	protected PowerBy powerBy;
	protected CompassAppRemoteit remoteInfos;
	/**
	 * Same type as the enclosing class, so entries can nest, and nothing here bounds the depth. A
	 * CompassApp set as its own nativeInformation would make a cycle that JAXB refuses to marshal.
	 */
	protected CompassApp nativeInformation;
	/**
	 * The lists stay null until first read through their getters, so a freshly built object
	 * marshals with no add-in, compatibility, license, platform or app elements.
	 */
	protected List<String> addin;
	protected List<String> compatibility;
	protected List<CompassAppLicenses> licenses;
	protected List<CompassAppPlatform> platforms;
	protected List<WidgetApp> apps;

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

	public String getError() {
		return error;
	}

	public void setError(String value) {
		this.error = value;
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

	public String getLaunchUrl() {
		return launchUrl;
	}

	public void setLaunchUrl(String value) {
		this.launchUrl = value;
	}

	public String getLauncher() {
		return launcher;
	}

	public void setLauncher(String value) {
		this.launcher = value;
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

	public String getSupportModeExeName() {
		return supportModeExeName;
	}

	public void setSupportModeExeName(String value) {
		this.supportModeExeName = value;
	}

	public String getInstall() {
		return install;
	}

	public void setInstall(String value) {
		this.install = value;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String value) {
		this.checksum = value;
	}

	public String getDefaultPage() {
		return defaultPage;
	}

	public void setDefaultPage(String value) {
		this.defaultPage = value;
	}

	public String getBusinessMethod() {
		return businessMethod;
	}

	public void setBusinessMethod(String value) {
		this.businessMethod = value;
	}

	public String getPreviewMethod() {
		return previewMethod;
	}

	public void setPreviewMethod(String value) {
		this.previewMethod = value;
	}

	public String getSwymIntegration() {
		return swymIntegration;
	}

	public void setSwymIntegration(String value) {
		this.swymIntegration = value;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String value) {
		this.platformId = value;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String value) {
		this.serviceId = value;
	}

	/**
	 * Returns 0 when service was never set or was absent from the input.
	 */
	public int getService() {
		return service;
	}

	public void setService(int value) {
		this.service = value;
	}

	public Integer getIsolationLevel() {
		return isolationLevel;
	}

	/**
	 * Accepts null to clear the level, which then drops the element from the output.
	 */
	public void setIsolationLevel(Integer value) {
		this.isolationLevel = value;
	}

	/**
	 * Named isIsFamily because the field itself is isFamily; JAXB still takes the element name
	 * from the field.
	 */
	public boolean isIsFamily() {
		return isFamily;
	}

	public void setIsFamily(boolean value) {
		this.isFamily = value;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean value) {
		this.persistent = value;
	}

	public boolean isTenantAware() {
		return tenantAware;
	}

	public void setTenantAware(boolean value) {
		this.tenantAware = value;
	}

	public boolean isThirdParty() {
		return thirdParty;
	}

	public void setThirdParty(boolean value) {
		this.thirdParty = value;
	}

	public boolean isTransition() {
		return transition;
	}

	public void setTransition(boolean value) {
		this.transition = value;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean value) {
		this.trusted = value;
	}

	public PowerBy getPowerBy() {
		return powerBy;
	}

	public void setPowerBy(PowerBy value) {
		this.powerBy = value;
	}

	public CompassAppRemoteit getRemoteInfos() {
		return remoteInfos;
	}

	public void setRemoteInfos(CompassAppRemoteit value) {
		this.remoteInfos = value;
	}

	/**
	 * Returns null unless a nested entry was set or unmarshalled, so code that walks the chain
	 * must stop on null.
	 */
	public CompassApp getNativeInformation() {
		return nativeInformation;
	}

	public void setNativeInformation(CompassApp value) {
		this.nativeInformation = value;
	}

	/**
	 * Every list getter below follows the same lazy pattern: the first call stores a new
	 * ArrayList, and each later call returns that same list. Additions a caller makes to it are
	 * therefore what gets marshalled.
	 */
	public List<String> getAddin() {
		if (addin == null) {
			addin = new ArrayList<>();
		}
		return addin;
	}

	public List<String> getCompatibility() {
		if (compatibility == null) {
			compatibility = new ArrayList<>();
		}
		return compatibility;
	}

	public List<CompassAppLicenses> getLicenses() {
		if (licenses == null) {
			licenses = new ArrayList<>();
		}
		return licenses;
	}

	public List<CompassAppPlatform> getPlatforms() {
		if (platforms == null) {
			platforms = new ArrayList<>();
		}
		return platforms;
	}

	public List<WidgetApp> getApps() {
		if (apps == null) {
			apps = new ArrayList<>();
		}
		return apps;
	}
}
