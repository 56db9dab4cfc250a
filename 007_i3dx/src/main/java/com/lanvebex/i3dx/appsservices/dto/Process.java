/*
 * Describes one role of an environment as it is sent to clients: identity and display texts, the
 * owning platform, flags on how it may be licensed and granted, licence counts, start and expiry
 * texts, prerequisites, and the applications it contains. JAXB binds every field through FIELD
 * access, so the protected field names, including _private, become the bound names. Counts are
 * stored as given, and nothing here works out free or usedPercentage from total and used, so the
 * caller has to keep them consistent. Applications are added through getApplications, which has no
 * setter.
 */
package com.lanvebex.i3dx.appsservices.dto;

import java.util.ArrayList;
import java.util.List;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Role (process) of an environment with its licence counts, prerequisites and applications. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Process {
    protected String id;
    protected String uid;
    protected String trigram;
    protected String name;
    protected String label;
    protected String platform;
    protected String platformName;
    protected String type;
    protected String description;
    protected String icon;
    protected boolean option;
    protected int casual;
    protected boolean selfexp;
    protected boolean custom;
    protected boolean isPlatform;
    /**
     * The only flag held as a Boolean wrapper: it stays null until it is set, so callers that
     * unbox isCrossCompany must check for null first.
     */
    protected Boolean crossCompany;
    protected boolean a2x;
    protected boolean licensed;
    protected boolean restricted;
    protected boolean withLicenses;
    /**
     * total, free and used are independent ints that read 0 until set: setting total 10 and used 3
     * leaves free at 0, not 7, until setFree is called.
     */
    protected int total;
    protected int free;
    protected int used;
    /**
     * Integer rather than int, so it stays null until set, unlike the int counts around it.
     */
    protected Integer usedPercentage;
    /**
     * A count kept apart from the applications list, so it does not follow the list's size.
     */
    protected int apps;
    protected boolean dsls;
    /**
     * start and startLong, like expire and expireLong, are separate strings set separately, with
     * no conversion between them.
     */
    protected String start;
    protected String expire;
    protected String expireLong;
    protected boolean granted;
    protected boolean remove;
    /**
     * Named _private because private is a Java keyword; the accessors drop the underscore, but
     * FIELD binding uses the field name as written.
     */
    protected boolean _private;
    protected boolean locked;
    /**
     * Stays null until setPrereq is called, so getPrereq can return null.
     */
    protected ProcessPrereq prereq;
    protected boolean licensedDisabled;
    protected boolean available;
    /**
     * A single string, not a list of groups.
     */
    protected String groups;
    protected String startLong;
    protected String helpMessage;
    protected List<ApplicationDTO> applications = new ArrayList<>();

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

    public String getTrigram() {
        return trigram;
    }

    public void setTrigram(String value) {
        this.trigram = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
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

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String value) {
        this.icon = value;
    }

    public boolean isOption() {
        return option;
    }

    public void setOption(boolean value) {
        this.option = value;
    }

    public int getCasual() {
        return casual;
    }

    public void setCasual(int value) {
        this.casual = value;
    }

    public boolean isSelfexp() {
        return selfexp;
    }

    public void setSelfexp(boolean value) {
        this.selfexp = value;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean value) {
        this.custom = value;
    }

    /**
     * The doubled prefix comes from the field itself being named isPlatform, and the bound name
     * stays isPlatform.
     */
    public boolean isIsPlatform() {
        return isPlatform;
    }

    public void setIsPlatform(boolean value) {
        this.isPlatform = value;
    }

    /**
     * Returns the wrapper, so the result may be null.
     */
    public Boolean isCrossCompany() {
        return crossCompany;
    }

    public void setCrossCompany(Boolean value) {
        this.crossCompany = value;
    }

    public boolean isA2x() {
        return a2x;
    }

    public void setA2x(boolean value) {
        this.a2x = value;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean value) {
        this.licensed = value;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean value) {
        this.restricted = value;
    }

    public boolean isWithLicenses() {
        return withLicenses;
    }

    public void setWithLicenses(boolean value) {
        this.withLicenses = value;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int value) {
        this.total = value;
    }

    public int getFree() {
        return free;
    }

    public void setFree(int value) {
        this.free = value;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int value) {
        this.used = value;
    }

    public Integer getUsedPercentage() {
        return usedPercentage;
    }

    public void setUsedPercentage(Integer value) {
        this.usedPercentage = value;
    }

    public int getApps() {
        return apps;
    }

    public void setApps(int value) {
        this.apps = value;
    }

    public boolean isDsls() {
        return dsls;
    }

    public void setDsls(boolean value) {
        this.dsls = value;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String value) {
        this.start = value;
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

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean value) {
        this.granted = value;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean value) {
        this.remove = value;
    }

    public boolean isPrivate() {
        return _private;
    }

    public void setPrivate(boolean value) {
        this._private = value;
    }

    public ProcessPrereq getPrereq() {
        return prereq;
    }

    public void setPrereq(ProcessPrereq value) {
        this.prereq = value;
    }

    /**
     * Returns the list itself, so applications added by callers become part of this role.
     */
    public List<ApplicationDTO> getApplications() {
        return applications;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean value) {
        this.locked = value;
    }

    public boolean isLicensedDisabled() {
        return licensedDisabled;
    }

    public void setLicensedDisabled(boolean value) {
        this.licensedDisabled = value;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean value) {
        this.available = value;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String value) {
        this.groups = value;
    }

    public String getStartLong() {
        return startLong;
    }

    public void setStartLong(String value) {
        this.startLong = value;
    }

    public String getHelpMessage() {
        return helpMessage;
    }

    public void setHelpMessage(String value) {
        this.helpMessage = value;
    }
}
