package com.lanvebex.i3dx.rest.service.pno;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One ownership entry: an optional operation, an optional result, a required owner and access, and
 * any number of inherited paths.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ownership", propOrder = {
    "operation",
    "result",
    "owner",
    "access",
    "inheritedPath"
})
public class Ownership {

    // Null operation is allowed; the element is then left out of the XML.
    protected Operation operation;
    // The result is typed as Error, the package's error type, so each entry can report its own
    // outcome.
    protected Error result;
    // Required only in the schema; setOwner and setAccess accept null without complaint.
    @XmlElement(required = true)
    protected Owner owner;
    @XmlElement(required = true)
    protected Access access;
    
    
    
    protected List<InheritedPath> inheritedPath;

    /**
     * Gets the value of the operation property.
     * 
     */
    public Operation getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     * 
     */
    public void setOperation(Operation value) {
        this.operation = value;
    }

    /**
     * Gets the value of the result property.
     * 
     */
    public Error getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     * 
     */
    public void setResult(Error value) {
        this.result = value;
    }

    /**
     * Gets the value of the owner property.
     * 
     */
    public Owner getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     * 
     */
    public void setOwner(Owner value) {
        this.owner = value;
    }

    /**
     * Gets the value of the access property.
     * 
     */
    public Access getAccess() {
        return access;
    }

    /**
     * Sets the value of the access property.
     * 
     */
    public void setAccess(Access value) {
        this.access = value;
    }

    /**
     * Gets the value of the inheritedPath property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     */
    
    
    
    public List<InheritedPath> getInheritedPath() {
        // Created on first access, so ownerships without inheritance read as an empty list.
        if (inheritedPath == null) {
            inheritedPath = new ArrayList<InheritedPath>();
        }
        return this.inheritedPath;
    }
}
