package com.lanvebex.i3dx.rest.service.pno;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Every field is optional; presumably just one of organization, collabSpace, person or
 * businessObject is set to name the owner kind, but nothing here enforces that.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "owner", propOrder = {
    "organization",
    "collabSpace",
    "person",
    "businessObject",
    "comment"
})
public class Owner {

    // Null fields are left out when marshalling, and propOrder fixes the order for those present.
    protected Organization organization;
    protected CollabSpace collabSpace;
    protected Person person;
    protected BusinessObject businessObject;
    // Free text carried alongside the owner; it may be null.
    protected String comment;

    /**
     * Gets the value of the organization property.
     * 
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * Sets the value of the organization property.
     * 
     */
    public void setOrganization(Organization value) {
        this.organization = value;
    }

    /**
     * Gets the value of the collabSpace property.
     * 
     */
    public CollabSpace getCollabSpace() {
        return collabSpace;
    }

    /**
     * Sets the value of the collabSpace property.
     * 
     */
    public void setCollabSpace(CollabSpace value) {
        this.collabSpace = value;
    }

    /**
     * Gets the value of the person property.
     * 
     */
    public Person getPerson() {
        return person;
    }

    /**
     * Sets the value of the person property.
     * 
     */
    public void setPerson(Person value) {
        this.person = value;
    }

    /**
     * Gets the value of the businessObject property.
     * 
     */
    public BusinessObject getBusinessObject() {
        return businessObject;
    }

    /**
     * Sets the value of the businessObject property.
     * 
     */
    public void setBusinessObject(BusinessObject value) {
        this.businessObject = value;
    }

    /**
     * Gets the value of the comment property.
     * 
     */
    public String getComment() {
        return comment;
    }

    /**
     * Sets the value of the comment property.
     * 
     */
    public void setComment(String value) {
        this.comment = value;
    }
}
