package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * All three fields are required in the schema, but none is checked in code, so any of them may be
 * null after unmarshal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleRequestUpdate", propOrder = {
    "message",
    "manager",
    "modified"
})
public class RoleRequestUpdate {

    @XmlElement(required = true)
    protected String message;
    // This holds a nested User object that is marshalled inline, not a reference by id.
    @XmlElement(required = true)
    protected User manager;
    // This is kept as a raw string. No date format is parsed or enforced here.
    @XmlElement(required = true)
    protected String modified;

    /**
     * Obtient la valeur de la propriété message.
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
     * Définit la valeur de la propriété message.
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
     * Obtient la valeur de la propriété manager.
     *
     * @return

     *     possible object is
     *     {@link User }
     *
     */
    public User getManager() {
        return manager;
    }

    /**
     * Définit la valeur de la propriété manager.
     *
     * @param value
     *     allowed object is
     *     {@link User }
     *
     */
    public void setManager(User value) {
        this.manager = value;
    }

    /**
     * Obtient la valeur de la propriété modified.
     *
     * @return

     *     possible object is
     *     {@link String }
     *
     */
    public String getModified() {
        return modified;
    }

    /**
     * Définit la valeur de la propriété modified.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setModified(String value) {
        this.modified = value;
    }
}
