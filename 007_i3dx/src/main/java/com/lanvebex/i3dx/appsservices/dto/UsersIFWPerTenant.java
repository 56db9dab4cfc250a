package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * number of users by tenant
 *
 * <complexType name="UsersIFWPerTenant">
 * <complexContent>
 * <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * <sequence>
 * <element name="tenant" type="{http://www.w3.org/2001/XMLSchema}string"/>
 * <element name="count" type="{http://www.w3.org/2001/XMLSchema}string"/>
 * </sequence>
 * </restriction>
 * </complexContent>
 * </complexType>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsersIFWPerTenant", propOrder = {
        "tenant",
        "count"
})
public class UsersIFWPerTenant {

    @XmlElement(required = true)
    protected String tenant;
    // Held as text rather than a number, matching the string type in the schema, so no numeric
    // check is made.
    @XmlElement(required = true)
    protected String count;

    /**
     * Gets the value of the tenant property.
     *
     * @return possible object is
     *     {@link String }
     *
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * Sets the value of the tenant property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTenant(String value) {
        this.tenant = value;
    }

    /**
     * Gets the value of the count property.
     *
     * @return possible object is
     *     {@link String }
     *
     */
    public String getCount() {
        return count;
    }

    /**
     * Sets the value of the count property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCount(String value) {
        this.count = value;
    }
}
