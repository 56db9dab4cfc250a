package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * List of processes with their count.
 * 
 * <p>
 * 
 * <pre>
 * &lt;complexType name="ProcessList">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="count" type="{http://www.w3.org/2001/XMLSchema}int"/>
 * &lt;element name="data" type="{}Process"/>
 * &lt;/sequence>
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessList", propOrder = {
        "count",
        "data"
})
public class ProcessList {

    // Set separately from data, so it may differ from getData().size().
    protected int count;
    @XmlElement(required = true)
    protected List<Process> data;

    /**
     * Gets the value of the count property.
     * 
     */
    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        count = value;
    }

    /**
     * process list property
     * 
     * @return list process
     */
    public List<Process> getData() {
        // Creates the list on first access, so callers never get null and can add to the returned
        // live list.
        if (data == null)
            data = new ArrayList<>();
        return data;
    }
}
