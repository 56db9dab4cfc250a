package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a large record bound by field. The XML element order is fixed by propOrder, so any new
 * field must also be listed there or JAXB fails when building the context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Process", propOrder = {
    "id",
    "uid",
    "trigram",
    "name",
    "platform",
    "platformName",
    "label",
    "option",
    "casual",
    "selfexp",
    "custom",
    "isPlatform",
    "total",
    "free",
    "used",
    "usedPercentage",
    "dsls",
    "expire",
    "expireLong",
    "start",
    "startLong",
    "available",
    "granted",
    "remove",
    "groups",
    "prereq",
    "icon",
    "type",
    "typeId",
    "description",
    "_private",
    "active",
    "quadrant",
    "launchinfos",
    "compatibility",
    "config",
    "tooltip",
    "exe",
    "error",
    "editable",
    "apps",
    "applications",
    "helpMessage",
    "crossCompany",
    "licensedDisabled",
    "licensed",
    "restricted",
    "locked",
    "withLicenses",
    "a2X"
})
public class Process {

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String uid;
    @XmlElement(required = true)
    protected String trigram;
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String platform;
    @XmlElement(required = true)
    protected String platformName;
    @XmlElement(required = true)
    protected String label;
    // The primitive fields (option, casual, selfexp, custom, isPlatform, total, free, used, dsls,
    // available) default to false or 0 when absent, and they are always marshalled.
    protected boolean option;
    protected int casual;
    protected boolean selfexp;
    protected boolean custom;
    protected boolean isPlatform;
    // total, free and used are independent ints. Nothing here enforces total = free + used.
    protected int total;
    protected int free;
    protected int used;
    // This is an Integer rather than an int, so null means not provided and the element is omitted
    // on output. It is not computed from used and total.
    protected Integer usedPercentage;
    protected boolean dsls;
    // The date-like values expire, expireLong, start and startLong are kept as raw strings. No
    // parsing or ordering between start and expire is checked here.
    @XmlElement(required = true)
    protected String expire;
    @XmlElement(required = true)
    protected String expireLong;
    @XmlElement(required = true)
    protected String start;
    @XmlElement(required = true)
    protected String startLong;
    protected boolean available;
    // The Boolean wrapper fields are tri-state, where null means absent. Callers unboxing
    // isGranted() and similar getters must check for null first.
    protected Boolean granted;
    protected Boolean remove;
    protected String groups;
    // This field is required in the schema but can still be null after unmarshal.
    @XmlElement(required = true)
    protected ProcessPrereq prereq;
    protected String icon;
    protected String type;
    protected String typeId;
    protected String description;
    // The Java field is named _private because private is a keyword. The XML element is still
    // "private".
    @XmlElement(name = "private")
    protected Boolean _private;
    protected Boolean active;
    // This is serialized as the enum's XmlEnumValue string. An unknown string in the input yields
    // null, not an exception.
    @XmlSchemaType(name = "string")
    protected Quadrant quadrant;
    protected String launchinfos;
    // There is no setter. Callers modify the list through getCompatibility(), which creates it on
    // first access.
    @XmlElement(required = true)
    protected List<String> compatibility;
    protected String config;
    protected String tooltip;
    protected String exe;
    protected String error;
    protected Boolean editable;
    protected Integer apps;
    // Like compatibility, this is reachable only through the lazily created live list returned by
    // getApplications().
    protected List<Application> applications;
    protected String helpMessage;
    protected Boolean crossCompany;
    protected Boolean licensedDisabled;
    protected Boolean licensed;
    protected Boolean restricted;
    protected Boolean locked;
    protected Boolean withLicenses;
    // The field is a2X but the element is spelled "a2x". Keep the explicit name if the field is
    // renamed.
    @XmlElement(name = "a2x")
    protected Boolean a2X;

    /**
     * Obtient la valeur de la propriété id.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Définit la valeur de la propriété id.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Obtient la valeur de la propriété uid.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getUid() {
        return uid;
    }

    /**
     * Définit la valeur de la propriété uid.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setUid(String value) {
        this.uid = value;
    }

    /**
     * Obtient la valeur de la propriété trigram.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getTrigram() {
        return trigram;
    }

    /**
     * Définit la valeur de la propriété trigram.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTrigram(String value) {
        this.trigram = value;
    }

    /**
     * Obtient la valeur de la propriété name.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Définit la valeur de la propriété name.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Obtient la valeur de la propriété platform.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * Définit la valeur de la propriété platform.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPlatform(String value) {
        this.platform = value;
    }

    /**
     * Obtient la valeur de la propriété platformName.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getPlatformName() {
        return platformName;
    }

    /**
     * Définit la valeur de la propriété platformName.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPlatformName(String value) {
        this.platformName = value;
    }

    /**
     * Obtient la valeur de la propriété label.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getLabel() {
        return label;
    }

    /**
     * Définit la valeur de la propriété label.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Obtient la valeur de la propriété option.
     *
     */
    public boolean isOption() {
        return option;
    }

    /**
     * Définit la valeur de la propriété option.
     *
     */
    public void setOption(boolean value) {
        this.option = value;
    }

    /**
     * Obtient la valeur de la propriété casual.
     *
     */
    public int getCasual() {
        return casual;
    }

    /**
     * Définit la valeur de la propriété casual.
     *
     */
    public void setCasual(int value) {
        this.casual = value;
    }

    /**
     * Obtient la valeur de la propriété selfexp.
     *
     */
    public boolean isSelfexp() {
        return selfexp;
    }

    /**
     * Définit la valeur de la propriété selfexp.
     *
     */
    public void setSelfexp(boolean value) {
        this.selfexp = value;
    }

    /**
     * Obtient la valeur de la propriété custom.
     *
     */
    public boolean isCustom() {
        return custom;
    }

    /**
     * Définit la valeur de la propriété custom.
     *
     */
    public void setCustom(boolean value) {
        this.custom = value;
    }

    /**
     * Obtient la valeur de la propriété isPlatform.
     *
     */
    public boolean isIsPlatform() {
        return isPlatform;
    }

    /**
     * Définit la valeur de la propriété isPlatform.
     *
     */
    public void setIsPlatform(boolean value) {
        this.isPlatform = value;
    }

    /**
     * Obtient la valeur de la propriété total.
     *
     */
    public int getTotal() {
        return total;
    }

    /**
     * Définit la valeur de la propriété total.
     *
     */
    public void setTotal(int value) {
        this.total = value;
    }

    /**
     * Obtient la valeur de la propriété free.
     *
     */
    public int getFree() {
        return free;
    }

    /**
     * Définit la valeur de la propriété free.
     *
     */
    public void setFree(int value) {
        this.free = value;
    }

    /**
     * Obtient la valeur de la propriété used.
     *
     */
    public int getUsed() {
        return used;
    }

    /**
     * Définit la valeur de la propriété used.
     *
     */
    public void setUsed(int value) {
        this.used = value;
    }

    /**
     * Obtient la valeur de la propriété usedPercentage.
     *
     * @return

     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getUsedPercentage() {
        return usedPercentage;
    }

    /**
     * Définit la valeur de la propriété usedPercentage.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setUsedPercentage(Integer value) {
        this.usedPercentage = value;
    }

    /**
     * Obtient la valeur de la propriété dsls.
     *
     */
    public boolean isDsls() {
        return dsls;
    }

    /**
     * Définit la valeur de la propriété dsls.
     *
     */
    public void setDsls(boolean value) {
        this.dsls = value;
    }

    /**
     * Obtient la valeur de la propriété expire.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getExpire() {
        return expire;
    }

    /**
     * Définit la valeur de la propriété expire.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setExpire(String value) {
        this.expire = value;
    }

    /**
     * Obtient la valeur de la propriété expireLong.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getExpireLong() {
        return expireLong;
    }

    /**
     * Définit la valeur de la propriété expireLong.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setExpireLong(String value) {
        this.expireLong = value;
    }

    /**
     * Obtient la valeur de la propriété start.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getStart() {
        return start;
    }

    /**
     * Définit la valeur de la propriété start.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setStart(String value) {
        this.start = value;
    }

    /**
     * Obtient la valeur de la propriété startLong.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getStartLong() {
        return startLong;
    }

    /**
     * Définit la valeur de la propriété startLong.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setStartLong(String value) {
        this.startLong = value;
    }

    /**
     * Obtient la valeur de la propriété available.
     *
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Définit la valeur de la propriété available.
     *
     */
    public void setAvailable(boolean value) {
        this.available = value;
    }

    /**
     * Obtient la valeur de la propriété granted.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isGranted() {
        return granted;
    }

    /**
     * Définit la valeur de la propriété granted.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setGranted(Boolean value) {
        this.granted = value;
    }

    /**
     * Obtient la valeur de la propriété remove.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isRemove() {
        return remove;
    }

    /**
     * Définit la valeur de la propriété remove.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setRemove(Boolean value) {
        this.remove = value;
    }

    /**
     * Obtient la valeur de la propriété groups.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getGroups() {
        return groups;
    }

    /**
     * Définit la valeur de la propriété groups.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setGroups(String value) {
        this.groups = value;
    }

    /**
     * Obtient la valeur de la propriété prereq.
     *
     * @return

     *     possible object is
     *     {@link ProcessPrereq }
     *
     */
    public ProcessPrereq getPrereq() {
        return prereq;
    }

    /**
     * Définit la valeur de la propriété prereq.
     *
     * @param value
     *     allowed object is
     *     {@link ProcessPrereq }
     *
     */
    public void setPrereq(ProcessPrereq value) {
        this.prereq = value;
    }

    /**
     * Obtient la valeur de la propriété icon.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Définit la valeur de la propriété icon.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIcon(String value) {
        this.icon = value;
    }

    /**
     * Obtient la valeur de la propriété type.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Définit la valeur de la propriété type.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Obtient la valeur de la propriété typeId.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getTypeId() {
        return typeId;
    }

    /**
     * Définit la valeur de la propriété typeId.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTypeId(String value) {
        this.typeId = value;
    }

    /**
     * Obtient la valeur de la propriété description.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Définit la valeur de la propriété description.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Obtient la valeur de la propriété private.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isPrivate() {
        return _private;
    }

    /**
     * Définit la valeur de la propriété private.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setPrivate(Boolean value) {
        this._private = value;
    }

    /**
     * Obtient la valeur de la propriété active.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isActive() {
        return active;
    }

    /**
     * Définit la valeur de la propriété active.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setActive(Boolean value) {
        this.active = value;
    }

    /**
     * Obtient la valeur de la propriété quadrant.
     *
     * @return

     *     possible object is
     *     {@link Quadrant }
     *
     */
    public Quadrant getQuadrant() {
        return quadrant;
    }

    /**
     * Définit la valeur de la propriété quadrant.
     *
     * @param value
     *     allowed object is
     *     {@link Quadrant }
     *
     */
    public void setQuadrant(Quadrant value) {
        this.quadrant = value;
    }

    /**
     * Obtient la valeur de la propriété launchinfos.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getLaunchinfos() {
        return launchinfos;
    }

    /**
     * Définit la valeur de la propriété launchinfos.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLaunchinfos(String value) {
        this.launchinfos = value;
    }

    /**
     * Gets the value of the compatibility property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the compatibility property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCompatibility().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getCompatibility() {
        // This lazy creation means the getter never returns null, and it also makes an absent
        // element indistinguishable from an empty one.
        if (compatibility == null) {
            compatibility = new ArrayList<>();
        }
        return this.compatibility;
    }

    /**
     * Obtient la valeur de la propriété config.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getConfig() {
        return config;
    }

    /**
     * Définit la valeur de la propriété config.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setConfig(String value) {
        this.config = value;
    }

    /**
     * Obtient la valeur de la propriété tooltip.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Définit la valeur de la propriété tooltip.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTooltip(String value) {
        this.tooltip = value;
    }

    /**
     * Obtient la valeur de la propriété exe.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getExe() {
        return exe;
    }

    /**
     * Définit la valeur de la propriété exe.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setExe(String value) {
        this.exe = value;
    }

    /**
     * Obtient la valeur de la propriété error.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getError() {
        return error;
    }

    /**
     * Définit la valeur de la propriété error.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setError(String value) {
        this.error = value;
    }

    /**
     * Obtient la valeur de la propriété editable.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isEditable() {
        return editable;
    }

    /**
     * Définit la valeur de la propriété editable.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setEditable(Boolean value) {
        this.editable = value;
    }

    /**
     * Obtient la valeur de la propriété apps.
     *
     * @return

     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getApps() {
        return apps;
    }

    /**
     * Définit la valeur de la propriété apps.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setApps(Integer value) {
        this.apps = value;
    }

    /**
     * Gets the value of the applications property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the applications property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getApplications().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Application }
     *
     *
     */
    public List<Application> getApplications() {
        // The list is created on first access. Adding to the returned list changes this object
        // directly.
        if (applications == null) {
            applications = new ArrayList<>();
        }
        return this.applications;
    }

    /**
     * Obtient la valeur de la propriété helpMessage.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getHelpMessage() {
        return helpMessage;
    }

    /**
     * Définit la valeur de la propriété helpMessage.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setHelpMessage(String value) {
        this.helpMessage = value;
    }

    /**
     * Obtient la valeur de la propriété crossCompany.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isCrossCompany() {
        return crossCompany;
    }

    /**
     * Définit la valeur de la propriété crossCompany.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setCrossCompany(Boolean value) {
        this.crossCompany = value;
    }

    /**
     * Obtient la valeur de la propriété licensedDisabled.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isLicensedDisabled() {
        return licensedDisabled;
    }

    /**
     * Définit la valeur de la propriété licensedDisabled.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setLicensedDisabled(Boolean value) {
        this.licensedDisabled = value;
    }

    /**
     * Obtient la valeur de la propriété licensed.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isLicensed() {
        return licensed;
    }

    /**
     * Définit la valeur de la propriété licensed.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setLicensed(Boolean value) {
        this.licensed = value;
    }

    /**
     * Obtient la valeur de la propriété restricted.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isRestricted() {
        return restricted;
    }

    /**
     * Définit la valeur de la propriété restricted.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setRestricted(Boolean value) {
        this.restricted = value;
    }

    /**
     * Obtient la valeur de la propriété locked.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isLocked() {
        return locked;
    }

    /**
     * Définit la valeur de la propriété locked.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setLocked(Boolean value) {
        this.locked = value;
    }

    /**
     * Obtient la valeur de la propriété withLicenses.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isWithLicenses() {
        return withLicenses;
    }

    /**
     * Définit la valeur de la propriété withLicenses.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setWithLicenses(Boolean value) {
        this.withLicenses = value;
    }

    /**
     * Obtient la valeur de la propriété a2X.
     *
     * @return

     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isA2X() {
        return a2X;
    }

    /**
     * Définit la valeur de la propriété a2X.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setA2X(Boolean value) {
        this.a2X = value;
    }
}
