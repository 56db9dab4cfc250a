package com.lanvebex.i3dx.rest.service.pno;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so JAXB reads and writes them without calling these accessors, and
 * propOrder fixes the element order in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "accessList", propOrder = {
    "objectID",
    "access"
})
public class AccessList {

    @XmlElement(required = true)
    protected String objectID;
    // Left null until first read; getAccess creates it on demand, so callers never receive null.
    protected List<Access> access;

    /**
     * Gets the value of the objectID property.
     * 
     */
    public String getObjectID() {
        return objectID;
    }

    /**
     * Sets the value of the objectID property.
     * 
     */
    public void setObjectID(String value) {
        this.objectID = value;
    }

    /**
     * Gets the value of the access property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     */
    public List<Access> getAccess() {
        // Lazy creation means an object with no access entries reads as an empty list rather than
        // null.
        if (access == null) {
            access = new ArrayList<Access>();
        }
        return this.access;
    }
}
