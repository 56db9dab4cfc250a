package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * number of users by tenant
 *
 * <complexType name="UsersIFW">
 * <complexContent>
 * <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * <sequence>
 * <element name="users" type="{}List"/>
 * </sequence>
 * </restriction>
 * </complexContent>
 * </complexType>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsersIFW", propOrder = {
        "users"
})
public class UsersIFW {

    // Required, so an empty list is still written; it is created on the first call to getUsers.
    @XmlElement(required = true)
    protected List<UsersIFWPerTenant> users;

    /**
     * Gets the value of the users property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getUsers().add(newItem);
     * </pre>
     * </p>
     * <p>
     * Objects of the following type(s) are allowed in the list {@link UsersIFWPerTenant }
     */
    public List<UsersIFWPerTenant> getUsers() {
        // Creates the list on first access, so callers can add to it directly.
        if (users == null)
            users = new ArrayList<>();
        return users;
    }
}
