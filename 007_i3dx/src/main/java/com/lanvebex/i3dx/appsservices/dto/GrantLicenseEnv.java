package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Output: List of environment with errors between users and links list.
 *
 * <pre>
 * &lt;complexType name="GrantLicenseEnv"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;element name="users" type="{}GrantLicenseUser"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GrantLicenseEnv", propOrder = {
        "id",
        "users"
})
public class GrantLicenseEnv {

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected List<GrantLicenseUser> users;

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the users property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the users property.
     * </p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getUsers().add(newItem);
     * </pre>
     * </p>
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Object }
     * {@link GrantLicenseUser }
     *
     *
     * @return list that contains GrantLicenseUser objects
     */
    public List<GrantLicenseUser> getUsers() {
        // Creates the list on first access, so callers never get null and can add to the returned
        // live list.
        if (users == null)
            users = new ArrayList<>();
        return users;
    }
}
