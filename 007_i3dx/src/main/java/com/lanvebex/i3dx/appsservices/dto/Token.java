package com.lanvebex.i3dx.appsservices.dto;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Java class for Token complex type.
 *
 * <complexType name="Token"> <complexContent>
 * <restriction base="{http://www.w3.org/2001/XMLSchema}anyType"> <sequence>
 * <element name="name" type="{http://www.w3.org/2001/XMLSchema}String"/> <element name="count"
 * type="{http://www.w3.org/2001/XMLSchema}int"/> <element name="inuse"
 * type="{http://www.w3.org/2001/XMLSchema}int"/> <element name="expire"
 * type="{http://www.w3.org/2001/XMLSchema}String"/> </sequence> </restriction> </complexContent>
 * </complexType>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Token", propOrder = {"name", "count", "inuse", "expire"})
public class Token {

    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected int count;
    @XmlElement(required = true)
    protected int inuse;
    @XmlElement(required = true)
    protected String expire;

    // The expire date is turned into text here with the given formatter's short form, so the DTO
    // holds text and not a date.
    public Token(DSLSLicense license, DateFormatter formatter) {
        this.name = license.getTrigram();
        this.expire = formatter.getShort(license.getExpire());
        this.count = license.getTotal();
        this.inuse = license.getInuse();
    }

    // No-argument constructor used for XML binding; it fills empty strings and zero counts instead
    // of nulls.
    public Token() {
        name = "";
        expire = "";
        count = 0;
        inuse = 0;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the count property.
     *
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the value of the count property.
     *
     */
    public void setCount(int value) {
        this.count = value;
    }

    /**
     * Gets the value of the inuse property.
     *
     */
    public int getInuse() {
        return inuse;
    }

    /**
     * Sets the value of the inuse property.
     *
     */
    public void setInuse(int value) {
        this.inuse = value;
    }

    /**
     * Gets the value of the expire property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getExpire() {
        return expire;
    }

    /**
     * Sets the value of the expire property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setExpire(String value) {
        this.expire = value;
    }

}
