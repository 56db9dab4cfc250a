package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a wrapper for a list of Platform entries. The count is stored separately and is never
 * derived from data, so the two can disagree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlatformList", propOrder = {
    "count",
    "data"
})
public class PlatformList {

    // This field is not kept in sync with data.size(). Callers must set it themselves, for example
    // to 3 after adding three platforms.
    protected int count;
    @XmlElement(required = true)
    protected List<Platform> data;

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
     * {@link Platform }
     *
     *
     */
    public List<Platform> getData() {
        // The list is created lazily, so getData never returns null. An empty list and an absent
        // element look the same to callers.
        if (data == null) {
            data = new ArrayList<>();
        }
        return this.data;
    }
}
