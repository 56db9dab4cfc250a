package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A named complex type used inside other documents, not a root element. The element order follows
 * propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassAppPlatform", propOrder = {
    "id",
    "name",
    "launchInfos",
    "shortcutLaunchInfos",
    "envInfos",
    "preferred",
    "checksum",
    "version",
    "remoteLaunchInfos",
    "launchUrl",
    "config"
})
public class CompassAppPlatform {

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String launchInfos;
    @XmlElement(required = true)
    protected String shortcutLaunchInfos;
    @XmlElement(required = true)
    protected String envInfos;
    // A primitive boolean, so a missing preferred element reads as false, not null.
    protected boolean preferred;
    @XmlElement(required = true)
    protected String checksum;
    @XmlElement(required = true)
    protected String version;
    @XmlElement(required = true)
    protected String remoteLaunchInfos;
    @XmlElement(required = true)
    protected String launchUrl;
    // Unlike Compass.config, which is a Config object, this config is a plain String.
    @XmlElement(required = true)
    protected String config;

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
     * Gets the value of the name property.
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
     * Sets the value of the name property.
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
     * Gets the value of the launchInfos property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLaunchInfos() {
        return launchInfos;
    }

    /**
     * Sets the value of the launchInfos property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLaunchInfos(String value) {
        this.launchInfos = value;
    }

    /**
     * Gets the value of the shortcutLaunchInfos property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShortcutLaunchInfos() {
        return shortcutLaunchInfos;
    }

    /**
     * Sets the value of the shortcutLaunchInfos property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShortcutLaunchInfos(String value) {
        this.shortcutLaunchInfos = value;
    }

    /**
     * Gets the value of the envInfos property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnvInfos() {
        return envInfos;
    }

    /**
     * Sets the value of the envInfos property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnvInfos(String value) {
        this.envInfos = value;
    }

    /**
     * Gets the value of the preferred property.
     * 
     */
    public boolean isPreferred() {
        return preferred;
    }

    /**
     * Sets the value of the preferred property.
     * 
     */
    public void setPreferred(boolean value) {
        this.preferred = value;
    }

    /**
     * Gets the value of the checksum property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Sets the value of the checksum property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setChecksum(String value) {
        this.checksum = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the remoteLaunchInfos property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRemoteLaunchInfos() {
        return remoteLaunchInfos;
    }

    /**
     * Sets the value of the remoteLaunchInfos property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRemoteLaunchInfos(String value) {
        this.remoteLaunchInfos = value;
    }

    /**
     * Gets the value of the launchUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLaunchUrl() {
        return launchUrl;
    }

    /**
     * Sets the value of the launchUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLaunchUrl(String value) {
        this.launchUrl = value;
    }

    /**
     * Gets the value of the config property.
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
     * Sets the value of the config property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfig(String value) {
        this.config = value;
    }

}
