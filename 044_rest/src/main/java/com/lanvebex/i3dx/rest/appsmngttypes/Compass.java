package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The empty type name makes this an anonymous type that is reachable only as the Compass root
 * element. Field access applies, and propOrder fixes the element order on output, so every field
 * listed there must stay in step with the declarations below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "code",
    "message",
    "id",
    "install",
    "build",
    "clusterId",
    "cloud",
    "contentInstallation",
    "lockInstallation",
    "lockInstallationUpdate",
    "lockUninstallation",
    "requestRole",
    "preferences",
    "config",
    "favorite",
    "roles",
    "north",
    "east",
    "south",
    "west",
    "play",
    "other",
    "suggestions",
    "services",
    "eservices",
    "wrapperRole",
    "wrapperMP",
    "bers"
})
@XmlRootElement(name = "Compass")
public class Compass {

    // A primitive int cannot tell an absent element from zero, so a missing code reads as 0. The
    // same holds for the booleans below, where a missing element reads as false.
    protected int code;
    @XmlElement(required = true)
    protected String message;
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String install;
    @XmlElement(required = true)
    protected String build;
    @XmlElement(required = true)
    protected String clusterId;
    protected boolean cloud;
    protected boolean contentInstallation;
    protected boolean lockInstallation;
    protected boolean lockInstallationUpdate;
    protected boolean lockUninstallation;
    // defaultValue applies only when the element is present but empty. An absent element still
    // leaves the Java default of false, which happens to match.
    @XmlElement(defaultValue = "false")
    protected boolean requestRole;
    @XmlElement(required = true)
    protected CompassPreferences preferences;
    @XmlElement(required = true)
    protected Config config;
    @XmlElement(required = true)
    protected CompassFavoriteApps favorite;
    @XmlElement(required = true)
    protected CompassRoleList roles;
    // The six section lists (north, east, south, west, play, other) have no setters. They are
    // changed only through their live getters, and each one stays null after unmarshalling if its
    // element is absent.
    @XmlElement(required = true)
    protected List<CompassSection> north;
    @XmlElement(required = true)
    protected List<CompassSection> east;
    @XmlElement(required = true)
    protected List<CompassSection> south;
    @XmlElement(required = true)
    protected List<CompassSection> west;
    @XmlElement(required = true)
    protected List<CompassSection> play;
    @XmlElement(required = true)
    protected List<CompassSection> other;
    @XmlElement(required = true)
    protected CompassSuggestions suggestions;
    @XmlElement(required = true)
    protected CompassServices services;
    // services and eservices share the CompassServices type, but they map to separate elements in
    // the order propOrder gives.
    @XmlElement(required = true)
    protected CompassServices eservices;
    @XmlElement(required = true)
    protected CompassWrapper wrapperRole;
    // wrapperRole and wrapperMP are both CompassWrapper but map to distinct elements. Swapping
    // them would change the output.
    @XmlElement(required = true)
    protected CompassWrapper wrapperMP;
    // required=true does not stop this from being null after unmarshalling. Callers must check it.
    @XmlElement(required = true)
    protected String bers;

    /**
     * Gets the value of the code property.
     * 
     */
    public int getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     * 
     */
    public void setCode(int value) {
        this.code = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the id property.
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
     * Sets the value of the id property.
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
     * Gets the value of the install property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInstall() {
        return install;
    }

    /**
     * Sets the value of the install property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInstall(String value) {
        this.install = value;
    }

    /**
     * Gets the value of the build property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuild() {
        return build;
    }

    /**
     * Sets the value of the build property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuild(String value) {
        this.build = value;
    }

    /**
     * Gets the value of the clusterId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClusterId() {
        return clusterId;
    }

    /**
     * Sets the value of the clusterId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClusterId(String value) {
        this.clusterId = value;
    }

    /**
     * Gets the value of the cloud property.
     * 
     */
    public boolean isCloud() {
        return cloud;
    }

    /**
     * Sets the value of the cloud property.
     * 
     */
    public void setCloud(boolean value) {
        this.cloud = value;
    }

    /**
     * Gets the value of the contentInstallation property.
     * 
     */
    public boolean isContentInstallation() {
        return contentInstallation;
    }

    /**
     * Sets the value of the contentInstallation property.
     * 
     */
    public void setContentInstallation(boolean value) {
        this.contentInstallation = value;
    }

    /**
     * Gets the value of the lockInstallation property.
     * 
     */
    public boolean isLockInstallation() {
        return lockInstallation;
    }

    /**
     * Sets the value of the lockInstallation property.
     * 
     */
    public void setLockInstallation(boolean value) {
        this.lockInstallation = value;
    }

    /**
     * Gets the value of the lockInstallationUpdate property.
     * 
     */
    public boolean isLockInstallationUpdate() {
        return lockInstallationUpdate;
    }

    /**
     * Sets the value of the lockInstallationUpdate property.
     * 
     */
    public void setLockInstallationUpdate(boolean value) {
        this.lockInstallationUpdate = value;
    }

    /**
     * Gets the value of the lockUninstallation property.
     * 
     */
    public boolean isLockUninstallation() {
        return lockUninstallation;
    }

    /**
     * Sets the value of the lockUninstallation property.
     * 
     */
    public void setLockUninstallation(boolean value) {
        this.lockUninstallation = value;
    }

    /**
     * Gets the value of the requestRole property.
     * 
     */
    public boolean isRequestRole() {
        return requestRole;
    }

    /**
     * Sets the value of the requestRole property.
     * 
     */
    public void setRequestRole(boolean value) {
        this.requestRole = value;
    }

    /**
     * Gets the value of the preferences property.
     * 
     * @return
     *     possible object is
     *     {@link CompassPreferences }
     *     
     */
    public CompassPreferences getPreferences() {
        return preferences;
    }

    /**
     * Sets the value of the preferences property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassPreferences }
     *     
     */
    public void setPreferences(CompassPreferences value) {
        this.preferences = value;
    }

    /**
     * Gets the value of the config property.
     * 
     * @return
     *     possible object is
     *     {@link Config }
     *     
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Sets the value of the config property.
     * 
     * @param value
     *     allowed object is
     *     {@link Config }
     *     
     */
    public void setConfig(Config value) {
        this.config = value;
    }

    /**
     * Gets the value of the favorite property.
     * 
     * @return
     *     possible object is
     *     {@link CompassFavoriteApps }
     *     
     */
    public CompassFavoriteApps getFavorite() {
        return favorite;
    }

    /**
     * Sets the value of the favorite property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassFavoriteApps }
     *     
     */
    public void setFavorite(CompassFavoriteApps value) {
        this.favorite = value;
    }

    /**
     * Gets the value of the roles property.
     * 
     * @return
     *     possible object is
     *     {@link CompassRoleList }
     *     
     */
    public CompassRoleList getRoles() {
        return roles;
    }

    /**
     * Sets the value of the roles property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassRoleList }
     *     
     */
    public void setRoles(CompassRoleList value) {
        this.roles = value;
    }

    /**
     * Gets the value of the north property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the north property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNorth().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassSection }
     * 
     * 
     */
    public List<CompassSection> getNorth() {
        // The getter creates the list lazily and returns the same instance afterwards, so edits by
        // callers persist in the object. Marshalling then writes an empty list as no elements.
        if (north == null) {
            north = new ArrayList<CompassSection>();
        }
        return this.north;
    }

    /**
     * Gets the value of the east property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the east property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEast().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassSection }
     * 
     * 
     */
    public List<CompassSection> getEast() {
        if (east == null) {
            east = new ArrayList<CompassSection>();
        }
        return this.east;
    }

    /**
     * Gets the value of the south property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the south property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSouth().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassSection }
     * 
     * 
     */
    public List<CompassSection> getSouth() {
        if (south == null) {
            south = new ArrayList<CompassSection>();
        }
        return this.south;
    }

    /**
     * Gets the value of the west property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the west property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWest().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassSection }
     * 
     * 
     */
    public List<CompassSection> getWest() {
        if (west == null) {
            west = new ArrayList<CompassSection>();
        }
        return this.west;
    }

    /**
     * Gets the value of the play property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the play property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPlay().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassSection }
     * 
     * 
     */
    public List<CompassSection> getPlay() {
        if (play == null) {
            play = new ArrayList<CompassSection>();
        }
        return this.play;
    }

    /**
     * Gets the value of the other property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the other property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOther().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassSection }
     * 
     * 
     */
    public List<CompassSection> getOther() {
        if (other == null) {
            other = new ArrayList<CompassSection>();
        }
        return this.other;
    }

    /**
     * Gets the value of the suggestions property.
     * 
     * @return
     *     possible object is
     *     {@link CompassSuggestions }
     *     
     */
    public CompassSuggestions getSuggestions() {
        return suggestions;
    }

    /**
     * Sets the value of the suggestions property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassSuggestions }
     *     
     */
    public void setSuggestions(CompassSuggestions value) {
        this.suggestions = value;
    }

    /**
     * Gets the value of the services property.
     * 
     * @return
     *     possible object is
     *     {@link CompassServices }
     *     
     */
    public CompassServices getServices() {
        return services;
    }

    /**
     * Sets the value of the services property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassServices }
     *     
     */
    public void setServices(CompassServices value) {
        this.services = value;
    }

    /**
     * Gets the value of the eservices property.
     * 
     * @return
     *     possible object is
     *     {@link CompassServices }
     *     
     */
    public CompassServices getEservices() {
        return eservices;
    }

    /**
     * Sets the value of the eservices property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassServices }
     *     
     */
    public void setEservices(CompassServices value) {
        this.eservices = value;
    }

    /**
     * Gets the value of the wrapperRole property.
     * 
     * @return
     *     possible object is
     *     {@link CompassWrapper }
     *     
     */
    public CompassWrapper getWrapperRole() {
        return wrapperRole;
    }

    /**
     * Sets the value of the wrapperRole property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassWrapper }
     *     
     */
    public void setWrapperRole(CompassWrapper value) {
        this.wrapperRole = value;
    }

    /**
     * Gets the value of the wrapperMP property.
     * 
     * @return
     *     possible object is
     *     {@link CompassWrapper }
     *     
     */
    public CompassWrapper getWrapperMP() {
        return wrapperMP;
    }

    /**
     * Sets the value of the wrapperMP property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassWrapper }
     *     
     */
    public void setWrapperMP(CompassWrapper value) {
        this.wrapperMP = value;
    }

    /**
     * Gets the value of the bers property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBers() {
        return bers;
    }

    /**
     * Sets the value of the bers property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBers(String value) {
        this.bers = value;
    }

}
