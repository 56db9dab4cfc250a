package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Java class for GroupList complex type.
 *
 * <complexType name="GroupList">
 * <complexContent>
 * <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * <sequence>
 * <element name="count" type="{http://www.w3.org/2001/XMLSchema}Integer"/>
 * <element name="data" type="{}Group"/>
 * </sequence>
 * </restriction>
 * </complexContent>
 * </complexType>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupList", propOrder = {
        "count",
        "data"
})
public class GroupList {

    // Marked required, and as a primitive int it is 0 unless set; it is not derived from data.
    @XmlElement(required = true)
    protected int count;
    @XmlElement(required = true)
    protected List<Group> data;

    /**
     * Gets the value of the count property.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the value of the count property.
     *
     * @param value int value to set
     */
    public void setCount(int value) {
        count = value;
    }

    /**
     * group list property
     * 
     * @return the live list of groups
     */
    public List<Group> getData() {
        // Creates the list on first access, so callers never see null and can add straight into
        // the returned live list.
        if (data == null)
            data = new ArrayList<>();
        return data;
    }
}
