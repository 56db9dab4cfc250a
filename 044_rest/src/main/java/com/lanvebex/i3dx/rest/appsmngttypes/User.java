/*
 * Holds one record of many plain values: strings, two integers, primitive and wrapper flags, and
 * two nested objects, all bound by JAXB through the fields since access is FIELD. Every accessor
 * only reads or writes its field, with no parsing, checks or defaults, so values leave the object
 * exactly as they came in.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type User of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User")
public class User {

	/**
	 * Both id and uid are carried separately; nothing here keeps them equal or derives one from
	 * the other.
	 */
	protected String id;
	protected String uid;
	protected String login;
	protected String firstname;
	protected String lastname;
	protected String email;
	protected String city;
	protected String country;
	protected String location;
	/**
	 * platform and platformName are stored separately with no link kept between them.
	 */
	protected String platform;
	protected String platformName;
	protected String role;
	protected String agreement;
	/**
	 * groups is one string rather than a list, so any splitting of it into parts is left to
	 * callers.
	 */
	protected String groups;
	protected String catEnv;
	protected String catEnvLinux;
	/**
	 * The start and expire values and their Long counterparts are all Strings; none is parsed or
	 * compared here, so the class does not keep start before expire or the two forms in step.
	 */
	protected String start;
	protected String startLong;
	protected String expire;
	protected String expireLong;
	protected String lastConnexion;
	protected String helpMessage;
	/**
	 * The two integers default to 0 when absent and accept negative values unchanged.
	 */
	protected int casual;
	protected int consumption;
	/**
	 * These primitive flags read false whenever their element is missing, so a missing flag and an
	 * explicit false look the same to callers.
	 */
	protected boolean active;
	protected boolean contentInstallation;
	protected boolean deny;
	protected boolean granted;
	protected boolean passport2Factor;
	protected boolean restricted;
	protected boolean selfexp;
	protected boolean supportMode;
	protected boolean switchCasual;
	/**
	 * licensed and remove are Booleans, so they can be null when the element is absent; check for
	 * null before unboxing isLicensed() or isRemove(), which would otherwise throw
	 * NullPointerException.
	 */
	protected Boolean licensed;
	protected Boolean remove;
	/**
	 * The nested legal and replace objects are null when absent and have no lazy creation like the
	 * list getters in the other types; callers must check before reading their fields.
	 */
	protected UserLegal legal;
	protected Replace replace;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String value) {
		this.login = value;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String value) {
		this.firstname = value;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String value) {
		this.lastname = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String value) {
		this.city = value;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String value) {
		this.country = value;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String value) {
		this.location = value;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String value) {
		this.platform = value;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String value) {
		this.platformName = value;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String value) {
		this.role = value;
	}

	public String getAgreement() {
		return agreement;
	}

	public void setAgreement(String value) {
		this.agreement = value;
	}

	public String getGroups() {
		return groups;
	}

	public void setGroups(String value) {
		this.groups = value;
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

	public String getStart() {
		return start;
	}

	public void setStart(String value) {
		this.start = value;
	}

	public String getStartLong() {
		return startLong;
	}

	public void setStartLong(String value) {
		this.startLong = value;
	}

	public String getExpire() {
		return expire;
	}

	public void setExpire(String value) {
		this.expire = value;
	}

	public String getExpireLong() {
		return expireLong;
	}

	public void setExpireLong(String value) {
		this.expireLong = value;
	}

	public String getLastConnexion() {
		return lastConnexion;
	}

	public void setLastConnexion(String value) {
		this.lastConnexion = value;
	}

	public String getHelpMessage() {
		return helpMessage;
	}

	public void setHelpMessage(String value) {
		this.helpMessage = value;
	}

	public int getCasual() {
		return casual;
	}

	public void setCasual(int value) {
		this.casual = value;
	}

	public int getConsumption() {
		return consumption;
	}

	public void setConsumption(int value) {
		this.consumption = value;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean value) {
		this.active = value;
	}

	public boolean isContentInstallation() {
		return contentInstallation;
	}

	public void setContentInstallation(boolean value) {
		this.contentInstallation = value;
	}

	public boolean isDeny() {
		return deny;
	}

	public void setDeny(boolean value) {
		this.deny = value;
	}

	public boolean isGranted() {
		return granted;
	}

	public void setGranted(boolean value) {
		this.granted = value;
	}

	public boolean isPassport2Factor() {
		return passport2Factor;
	}

	public void setPassport2Factor(boolean value) {
		this.passport2Factor = value;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void setRestricted(boolean value) {
		this.restricted = value;
	}

	public boolean isSelfexp() {
		return selfexp;
	}

	public void setSelfexp(boolean value) {
		this.selfexp = value;
	}

	public boolean isSupportMode() {
		return supportMode;
	}

	public void setSupportMode(boolean value) {
		this.supportMode = value;
	}

	public boolean isSwitchCasual() {
		return switchCasual;
	}

	public void setSwitchCasual(boolean value) {
		this.switchCasual = value;
	}

	/**
	 * Returns the wrapper itself, so a caller gets null, not false, for an unset value.
	 */
	public Boolean isLicensed() {
		return licensed;
	}

	public void setLicensed(Boolean value) {
		this.licensed = value;
	}

	public Boolean isRemove() {
		return remove;
	}

	public void setRemove(Boolean value) {
		this.remove = value;
	}

	public UserLegal getLegal() {
		return legal;
	}

	public void setLegal(UserLegal value) {
		this.legal = value;
	}

	/**
	 * Returns the stored Replace object itself, not a copy, so changes made through it show up on
	 * this User.
	 */
	public Replace getReplace() {
		return replace;
	}

	public void setReplace(Replace value) {
		this.replace = value;
	}
}
