/*
 * Carries one Platform record as JAXB-bound fields: string identifiers and paths, settings that
 * each have a Linux twin, a long run of boolean switches, an unread counter, nested single objects
 * and five lists. Every accessor only reads or writes its field, so nothing here enforces
 * relations between flags, and each list getter hands out a live list that it creates empty on
 * first call. ManagedPlatform repeats a subset of these members as a separate class.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type Platform of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Platform")
public class Platform {

	/**
	 * id, name and type are plain strings; type is not restricted to any set of values here.
	 */
	protected String id;
	protected String name;
	protected String type;
	/**
	 * Each of folder, catEnv and the three nativeAppsScript settings has a Linux twin; the twins
	 * are separate fields, so setting one never fills the other, and a caller has to pick the
	 * field it wants.
	 */
	protected String folder;
	protected String folderLinux;
	protected String catEnv;
	protected String catEnvLinux;
	/**
	 * Both URLs are kept as text, with no parsing or validation.
	 */
	protected String launcherUrl;
	protected String documentationUrl;
	/**
	 * Script settings are stored verbatim as strings; this class never runs or inspects them.
	 */
	protected String nativeAppsScriptBeforeInstallation;
	protected String nativeAppsScriptAfterInstallation;
	protected String nativeAppsScriptBeforeLaunch;
	protected String nativeAppsScriptBeforeInstallationLinux;
	protected String nativeAppsScriptAfterInstallationLinux;
	protected String nativeAppsScriptBeforeLaunchLinux;
	/**
	 * From here the booleans are primitives, so an XML document missing any of them unmarshals to
	 * false and every one is written on marshal. For example, a document that only sets staging to
	 * true yields staging true and all eighteen other flags false.
	 */
	protected boolean admin;
	protected boolean platform;
	protected boolean administrateLocationListEnabled;
	protected boolean autoRemoveExpiredRole;
	protected boolean contentInstallation;
	/**
	 * Here crossCompany is a primitive boolean, whereas ManagedPlatform uses Boolean; passing a
	 * null value from ManagedPlatform.isCrossCompany into setCrossCompany throws on unboxing.
	 */
	protected boolean crossCompany;
	/**
	 * crossCompanyDisabled and crossCompany are independent; nothing here stops both being true at
	 * once.
	 */
	protected boolean crossCompanyDisabled;
	protected boolean crossCompanyExtended;
	protected boolean hasBusinessExperience;
	/**
	 * The three lock flags are independent, so locking installation does not imply locking updates
	 * or uninstallation.
	 */
	protected boolean lockInstallation;
	protected boolean lockInstallationUpdate;
	protected boolean lockUninstallation;
	/**
	 * roleRequest, roleRequestWU and roleRequestWUActivation are set one by one; no setter derives
	 * one from another.
	 */
	protected boolean roleRequest;
	protected boolean roleRequestWU;
	protected boolean roleRequestWUActivation;
	/**
	 * selfexpApproval is stored even when selfexp is false; the class does not tie them together.
	 */
	protected boolean selfexp;
	protected boolean selfexpApproval;
	protected boolean staging;
	protected boolean vpc;
	/**
	 * Int counter that defaults to 0 when absent; nothing here computes it from other data.
	 */
	protected int unread;
	/**
	 * exportInfos and exportRolesInfos share the ExportInfos type but are distinct references;
	 * each is null until set, and JAXB writes each under its own element name.
	 */
	protected ExportInfos exportInfos;
	protected ExportInfos exportRolesInfos;
	/**
	 * features, legal, messaging and share are single nested objects, null when absent, so a call
	 * like getMessaging().isEnabled() needs a null test first.
	 */
	protected PlatformFeatures features;
	protected PlatformLegal legal;
	protected Messaging messaging;
	protected Share share;
	/**
	 * Lists have no setters; the matching getters create them empty on first call.
	 * crossCompanyRoles holds raw strings, one XML element per entry.
	 */
	protected List<Service> services;
	protected List<CoupleIDNameAvailableString> locations;
	/**
	 * companies uses CoupleIDNameString, whose id is a string, not CoupleIDName with its int id.
	 */
	protected List<CoupleIDNameString> companies;
	protected List<String> crossCompanyRoles;
	protected List<PlatformAvailability> availability;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String value) {
		this.folder = value;
	}

	public String getFolderLinux() {
		return folderLinux;
	}

	public void setFolderLinux(String value) {
		this.folderLinux = value;
	}

	public String getCatEnv() {
		return catEnv;
	}

	public void setCatEnv(String value) {
		this.catEnv = value;
	}

	public String getCatEnvLinux() {
		return catEnvLinux;
	}

	public void setCatEnvLinux(String value) {
		this.catEnvLinux = value;
	}

	public String getLauncherUrl() {
		return launcherUrl;
	}

	public void setLauncherUrl(String value) {
		this.launcherUrl = value;
	}

	public String getDocumentationUrl() {
		return documentationUrl;
	}

	public void setDocumentationUrl(String value) {
		this.documentationUrl = value;
	}

	public String getNativeAppsScriptBeforeInstallation() {
		return nativeAppsScriptBeforeInstallation;
	}

	public void setNativeAppsScriptBeforeInstallation(String value) {
		this.nativeAppsScriptBeforeInstallation = value;
	}

	public String getNativeAppsScriptAfterInstallation() {
		return nativeAppsScriptAfterInstallation;
	}

	public void setNativeAppsScriptAfterInstallation(String value) {
		this.nativeAppsScriptAfterInstallation = value;
	}

	public String getNativeAppsScriptBeforeLaunch() {
		return nativeAppsScriptBeforeLaunch;
	}

	public void setNativeAppsScriptBeforeLaunch(String value) {
		this.nativeAppsScriptBeforeLaunch = value;
	}

	public String getNativeAppsScriptBeforeInstallationLinux() {
		return nativeAppsScriptBeforeInstallationLinux;
	}

	public void setNativeAppsScriptBeforeInstallationLinux(String value) {
		this.nativeAppsScriptBeforeInstallationLinux = value;
	}

	public String getNativeAppsScriptAfterInstallationLinux() {
		return nativeAppsScriptAfterInstallationLinux;
	}

	public void setNativeAppsScriptAfterInstallationLinux(String value) {
		this.nativeAppsScriptAfterInstallationLinux = value;
	}

	public String getNativeAppsScriptBeforeLaunchLinux() {
		return nativeAppsScriptBeforeLaunchLinux;
	}

	public void setNativeAppsScriptBeforeLaunchLinux(String value) {
		this.nativeAppsScriptBeforeLaunchLinux = value;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean value) {
		this.admin = value;
	}

	public boolean isPlatform() {
		return platform;
	}

	public void setPlatform(boolean value) {
		this.platform = value;
	}

	public boolean isAdministrateLocationListEnabled() {
		return administrateLocationListEnabled;
	}

	public void setAdministrateLocationListEnabled(boolean value) {
		this.administrateLocationListEnabled = value;
	}

	public boolean isAutoRemoveExpiredRole() {
		return autoRemoveExpiredRole;
	}

	public void setAutoRemoveExpiredRole(boolean value) {
		this.autoRemoveExpiredRole = value;
	}

	public boolean isContentInstallation() {
		return contentInstallation;
	}

	public void setContentInstallation(boolean value) {
		this.contentInstallation = value;
	}

	public boolean isCrossCompany() {
		return crossCompany;
	}

	public void setCrossCompany(boolean value) {
		this.crossCompany = value;
	}

	public boolean isCrossCompanyDisabled() {
		return crossCompanyDisabled;
	}

	public void setCrossCompanyDisabled(boolean value) {
		this.crossCompanyDisabled = value;
	}

	public boolean isCrossCompanyExtended() {
		return crossCompanyExtended;
	}

	public void setCrossCompanyExtended(boolean value) {
		this.crossCompanyExtended = value;
	}

	public boolean isHasBusinessExperience() {
		return hasBusinessExperience;
	}

	public void setHasBusinessExperience(boolean value) {
		this.hasBusinessExperience = value;
	}

	public boolean isLockInstallation() {
		return lockInstallation;
	}

	public void setLockInstallation(boolean value) {
		this.lockInstallation = value;
	}

	public boolean isLockInstallationUpdate() {
		return lockInstallationUpdate;
	}

	public void setLockInstallationUpdate(boolean value) {
		this.lockInstallationUpdate = value;
	}

	public boolean isLockUninstallation() {
		return lockUninstallation;
	}

	public void setLockUninstallation(boolean value) {
		this.lockUninstallation = value;
	}

	public boolean isRoleRequest() {
		return roleRequest;
	}

	public void setRoleRequest(boolean value) {
		this.roleRequest = value;
	}

	public boolean isRoleRequestWU() {
		return roleRequestWU;
	}

	public void setRoleRequestWU(boolean value) {
		this.roleRequestWU = value;
	}

	public boolean isRoleRequestWUActivation() {
		return roleRequestWUActivation;
	}

	public void setRoleRequestWUActivation(boolean value) {
		this.roleRequestWUActivation = value;
	}

	public boolean isSelfexp() {
		return selfexp;
	}

	public void setSelfexp(boolean value) {
		this.selfexp = value;
	}

	public boolean isSelfexpApproval() {
		return selfexpApproval;
	}

	public void setSelfexpApproval(boolean value) {
		this.selfexpApproval = value;
	}

	public boolean isStaging() {
		return staging;
	}

	public void setStaging(boolean value) {
		this.staging = value;
	}

	public boolean isVpc() {
		return vpc;
	}

	public void setVpc(boolean value) {
		this.vpc = value;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int value) {
		this.unread = value;
	}

	public ExportInfos getExportInfos() {
		return exportInfos;
	}

	public void setExportInfos(ExportInfos value) {
		this.exportInfos = value;
	}

	public ExportInfos getExportRolesInfos() {
		return exportRolesInfos;
	}

	public void setExportRolesInfos(ExportInfos value) {
		this.exportRolesInfos = value;
	}

	public PlatformFeatures getFeatures() {
		return features;
	}

	public void setFeatures(PlatformFeatures value) {
		this.features = value;
	}

	public PlatformLegal getLegal() {
		return legal;
	}

	public void setLegal(PlatformLegal value) {
		this.legal = value;
	}

	public Messaging getMessaging() {
		return messaging;
	}

	public void setMessaging(Messaging value) {
		this.messaging = value;
	}

	public Share getShare() {
		return share;
	}

	public void setShare(Share value) {
		this.share = value;
	}

	/**
	 * Each list getter below follows the same rule: a null field is replaced by a new ArrayList,
	 * which is stored and returned, so repeated calls give the same list and additions carry into
	 * marshalled output.
	 */
	public List<Service> getServices() {
		if (services == null) {
			services = new ArrayList<>();
		}
		return services;
	}

	public List<CoupleIDNameAvailableString> getLocations() {
		if (locations == null) {
			locations = new ArrayList<>();
		}
		return locations;
	}

	public List<CoupleIDNameString> getCompanies() {
		if (companies == null) {
			companies = new ArrayList<>();
		}
		return companies;
	}

	/**
	 * Entries are bare strings; duplicates are kept, since the list does no checking.
	 */
	public List<String> getCrossCompanyRoles() {
		if (crossCompanyRoles == null) {
			crossCompanyRoles = new ArrayList<>();
		}
		return crossCompanyRoles;
	}

	public List<PlatformAvailability> getAvailability() {
		if (availability == null) {
			availability = new ArrayList<>();
		}
		return availability;
	}
}
