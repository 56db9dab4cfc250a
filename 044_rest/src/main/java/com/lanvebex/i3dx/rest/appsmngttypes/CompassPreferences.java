package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Neither field is required, so either one may be null after unmarshalling, and a null field is
 * simply left out when marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassPreferences", propOrder = {
    "viewStyle",
    "forceSelectTenant"
})
public class CompassPreferences {

    protected String viewStyle;
    // Kept as text even though the name suggests a flag, so the meaning of its values is up to the
    // caller.
    protected String forceSelectTenant;

    /**
     * Gets the value of the viewStyle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getViewStyle() {
        return viewStyle;
    }

    /**
     * Sets the value of the viewStyle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setViewStyle(String value) {
        this.viewStyle = value;
    }

    /**
     * Gets the value of the forceSelectTenant property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getForceSelectTenant() {
        return forceSelectTenant;
    }

    /**
     * Sets the value of the forceSelectTenant property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setForceSelectTenant(String value) {
        this.forceSelectTenant = value;
    }

}
