package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * There are four required strings, and the XML order follows propOrder. Each stays null if its
 * element is missing, since nothing here validates presence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Scripts", propOrder = {
    "id",
    "beforeLaunch",
    "beforeInstallation",
    "afterInstallation"
})
public class Scripts {

    // Required only in the schema, so it can be null in practice.
    @XmlElement(required = true)
    protected String id;
    // The script contents are stored as opaque strings. Nothing here checks or runs them.
    @XmlElement(required = true)
    protected String beforeLaunch;
    @XmlElement(required = true)
    protected String beforeInstallation;
    @XmlElement(required = true)
    protected String afterInstallation;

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
     * Obtient la valeur de la propriété beforeLaunch.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getBeforeLaunch() {
        return beforeLaunch;
    }

    /**
     * Définit la valeur de la propriété beforeLaunch.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBeforeLaunch(String value) {
        this.beforeLaunch = value;
    }

    /**
     * Obtient la valeur de la propriété beforeInstallation.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getBeforeInstallation() {
        return beforeInstallation;
    }

    /**
     * Définit la valeur de la propriété beforeInstallation.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBeforeInstallation(String value) {
        this.beforeInstallation = value;
    }

    /**
     * Obtient la valeur de la propriété afterInstallation.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getAfterInstallation() {
        return afterInstallation;
    }

    /**
     * Définit la valeur de la propriété afterInstallation.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAfterInstallation(String value) {
        this.afterInstallation = value;
    }
}
