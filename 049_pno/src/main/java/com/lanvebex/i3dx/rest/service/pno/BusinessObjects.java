package com.lanvebex.i3dx.rest.service.pno;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The list is marked required, yet the getter still yields an empty list when nothing was
 * unmarshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "businessObjects", propOrder = {
    "businessObject"
})
public class BusinessObjects {

    @XmlElement(required = true)
    protected List<BusinessObject> businessObject;

    /**
     * Gets the value of the businessObject property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     */
    
    
    
    public List<BusinessObject> getBusinessObject() {
        // There is no setter; callers fill the list through this live reference, so it is created
        // here if still null.
        if (businessObject == null) {
            businessObject = new ArrayList<BusinessObject>();
        }
        return this.businessObject;
    }
}
