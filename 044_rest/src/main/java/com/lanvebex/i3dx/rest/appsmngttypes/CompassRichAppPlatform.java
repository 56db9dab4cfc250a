package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A smaller platform record that covers only the first six fields of CompassAppPlatform, in the
 * same order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassRichAppPlatform", propOrder = {
    "id",
    "name",
    "launchInfos",
    "shortcutLaunchInfos",
    "envInfos",
    "preferred"
})
public class CompassRichAppPlatform {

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
    // Primitive boolean: defaults to false when the element is absent.
    protected boolean preferred;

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

}
