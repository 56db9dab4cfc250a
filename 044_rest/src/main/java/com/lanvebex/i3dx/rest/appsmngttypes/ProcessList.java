package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This wrapper for Process entries has a count that is independent of data.size().
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessList", propOrder = {
    "count",
    "data"
})
public class ProcessList {

    // This must be set by the caller and is not updated when data changes.
    protected int count;
    @XmlElement(required = true)
    protected List<Process> data;

    /**
     * Obtient la valeur de la propriété count.
     *
     */
    public int getCount() {
        return count;
    }

    /**
     * Définit la valeur de la propriété count.
     *
     */
    public void setCount(int value) {
        this.count = value;
    }

    /**
     * Gets the value of the data property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the data property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getData().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Process }
     *
     *
     */
    public List<Process> getData() {
        // The list is created lazily so callers can add items without a setter. It is never null
        // on return.
        if (data == null) {
            data = new ArrayList<>();
        }
        return this.data;
    }
}
