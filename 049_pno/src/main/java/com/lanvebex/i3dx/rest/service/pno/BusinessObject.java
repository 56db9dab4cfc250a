package com.lanvebex.i3dx.rest.service.pno;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * objectID must be present in the XML; objectTNR is optional and stays null when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "businessObject", propOrder = {
    "objectID",
    "objectTNR"
})
public class BusinessObject {

    @XmlElement(required = true)
    protected String objectID;
    protected String objectTNR;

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
     * Gets the value of the objectTNR property.
     * 
     */
    public String getObjectTNR() {
        return objectTNR;
    }

    /**
     * Sets the value of the objectTNR property.
     * 
     */
    public void setObjectTNR(String value) {
        this.objectTNR = value;
    }
}
