package com.lanvebex.i3dx.rest.service.pno;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only a collabSpaceID is carried; the element is required in the schema but nothing checks it at
 * runtime.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "collabSpace", propOrder = {
    "collabSpaceID"
})
public class CollabSpace {

    @XmlElement(required = true)
    protected String collabSpaceID;

    /**
     * Gets the value of the collabSpaceID property.
     * 
     */
    public String getCollabSpaceID() {
        return collabSpaceID;
    }

    /**
     * Sets the value of the collabSpaceID property.
     * 
     */
    public void setCollabSpaceID(String value) {
        this.collabSpaceID = value;
    }
}
