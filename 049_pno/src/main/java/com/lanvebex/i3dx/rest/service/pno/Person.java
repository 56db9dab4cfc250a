package com.lanvebex.i3dx.rest.service.pno;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * personID is required; the three name fields are optional and may be null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "person", propOrder = {
    "personID",
    "personFullName",
    "personFirstName",
    "personLastName"
})
public class Person {

    // Acts as the identifier; nothing here checks it for null or blank values.
    @XmlElement(required = true)
    protected String personID;
    // The full, first and last names are kept separately; nothing derives or checks one against
    // the others.
    protected String personFullName;
    protected String personFirstName;
    protected String personLastName;

    /**
     * Gets the value of the personID property.
     * 
     */
    public String getPersonID() {
        return personID;
    }

    /**
     * Sets the value of the personID property.
     * 
     */
    public void setPersonID(String value) {
        this.personID = value;
    }

    /**
     * Gets the value of the personFullName property.
     * 
     */
    public String getPersonFullName() {
        return personFullName;
    }

    /**
     * Sets the value of the personFullName property.
     * 
     */
    public void setPersonFullName(String value) {
        this.personFullName = value;
    }

    /**
     * Gets the value of the personFirstName property.
     * 
     */
    public String getPersonFirstName() {
        return personFirstName;
    }

    /**
     * Sets the value of the personFirstName property.
     * 
     */
    public void setPersonFirstName(String value) {
        this.personFirstName = value;
    }

    /**
     * Gets the value of the personLastName property.
     * 
     */
    public String getPersonLastName() {
        return personLastName;
    }

    /**
     * Sets the value of the personLastName property.
     * 
     */
    public void setPersonLastName(String value) {
        this.personLastName = value;
    }
}
