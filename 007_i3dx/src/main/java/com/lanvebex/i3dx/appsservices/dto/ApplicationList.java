package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashSet;
import java.util.Set;

/**
 * Java class for
 * ApplicationList complex type.
 * 
 * &lt;complexType name="ApplicationList"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="count" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 * &lt;element name="data" type="{}Application"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationList", propOrder = {
        "count",
        "data"
})
public class ApplicationList {

    // Not marked required, unlike data, and set separately from data, so it may differ from
    // getData().size().
    protected int count;
    @XmlElement(required = true)
    protected Set<Application> data;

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
        count = value;
    }

    /**
     * App list property
     * 
     * @return the live set of applications
     */
    public Set<Application> getData() {
        // Creates an empty set on first access, so callers never see null and can add straight
        // into the returned live set.
        if (data == null)
            data = new HashSet<>();
        return data;
    }
}
