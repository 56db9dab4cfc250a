package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

/**
 * Java class for Group complex type.
 *
 * <complexType name="Group">
 * <complexContent>
 * <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * <sequence>
 * <element name="uuid" type="{http://www.w3.org/2001/XMLSchema}String"/>
 * <element name="label" type="{http://www.w3.org/2001/XMLSchema}String"/>
 * <element name="countUsers" type="{http://www.w3.org/2001/XMLSchema}Integer"/>
 * <element name="grantedUsers" type="{http://www.w3.org/2001/XMLSchema}Integer"/>
 * <element name="granted" type="{http://www.w3.org/2001/XMLSchema}Boolean"/>
 * </sequence>
 * </restriction>
 * </complexContent>
 * </complexType>
 *
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Group", propOrder = {
        "uuid",
        "label",
        "countUsers",
        "grantedUsers",
        "granted"
})
public class Group {

    @XmlElement(required = true)
    protected String uuid;
    @XmlElement(required = true)
    protected String label;
    // Not required, but as a primitive int it always holds a value, 0 by default.
    @XmlElement(required = false)
    protected int countUsers;
    @XmlElement(required = false)
    protected int grantedUsers;
    // Required on output, and as a primitive boolean it defaults to false when not set.
    @XmlElement(required = true)
    protected boolean granted;

    /**
     * Gets the value of the label property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Gets the value of the countUsers property.
     *
     */
    public int getCountUsers() {
        return countUsers;
    }

    /**
     * Sets the value of the countUsers property.
     *
     */
    public void setCountUsers(int value) {
        countUsers = value;
    }

    /**
     * Gets the value of the grantedUsers property.
     *
     */
    public int getGrantedUsers() {
        return grantedUsers;
    }

    /**
     * Sets the value of the grantedUsers property.
     *
     */
    public void setGrantedUsers(int value) {
        grantedUsers = value;
    }

    /**
     * Gets the value of the uuid property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets the value of the uuid property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setUuid(String value) {
        this.uuid = value;
    }

    /**
     * Gets the value of the granted property.
     *
     */
    public boolean isGranted() {
        return granted;
    }

    /**
     * Sets the value of the granted property.
     *
     */
    public void setGranted(boolean value) {
        this.granted = value;
    }

    /**
     * Equals based on group uuid.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (getClass() != o.getClass()) {
            return false;
        } else {
            Group g = (Group) o;
            return Objects.equals(this.uuid, g.uuid);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }
}
