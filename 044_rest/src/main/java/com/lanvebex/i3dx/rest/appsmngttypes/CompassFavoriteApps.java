package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * apps here is a single String, not a list, so any grouping of several apps has to live inside
 * that text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassFavoriteApps", propOrder = {
    "title",
    "closed",
    "noapps",
    "apps"
})
public class CompassFavoriteApps {

    @XmlElement(required = true)
    protected String title;
    // Primitive boolean: an absent closed element reads as false.
    protected boolean closed;
    @XmlElement(required = true)
    protected String noapps;
    @XmlElement(required = true)
    protected String apps;

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the closed property.
     * 
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Sets the value of the closed property.
     * 
     */
    public void setClosed(boolean value) {
        this.closed = value;
    }

    /**
     * Gets the value of the noapps property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNoapps() {
        return noapps;
    }

    /**
     * Sets the value of the noapps property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNoapps(String value) {
        this.noapps = value;
    }

    /**
     * Gets the value of the apps property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getApps() {
        return apps;
    }

    /**
     * Sets the value of the apps property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setApps(String value) {
        this.apps = value;
    }

}
