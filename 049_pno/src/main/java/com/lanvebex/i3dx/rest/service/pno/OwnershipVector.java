package com.lanvebex.i3dx.rest.service.pno;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Groups the ownerships of one object, keyed by the required objectID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ownershipVector", propOrder = {
    "objectID",
    "ownership"
})
public class OwnershipVector {

    @XmlElement(required = true)
    protected String objectID;
    protected List<Ownership> ownership;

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
     * Gets the value of the ownership property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     */
    public List<Ownership> getOwnership() {
        // Live list created on demand; changes made through it are marshalled.
        if (ownership == null) {
            ownership = new ArrayList<Ownership>();
        }
        return this.ownership;
    }
}
