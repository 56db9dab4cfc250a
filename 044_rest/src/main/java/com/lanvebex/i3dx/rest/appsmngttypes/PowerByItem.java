package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Both id and exe are required in the schema. extraInstall is optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PowerByItem", propOrder = {
    "id",
    "exe",
    "extraInstall"
})
public class PowerByItem {

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String exe;
    // This is optional and stays null when the element is missing.
    protected String extraInstall;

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
     * Obtient la valeur de la propriété extraInstall.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getExtraInstall() {
        return extraInstall;
    }

    /**
     * Définit la valeur de la propriété extraInstall.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setExtraInstall(String value) {
        this.extraInstall = value;
    }
}
