package com.lanvebex.i3dx.rest.service.pno;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element with an anonymous type, so it can be marshalled on its own; elements are written as
 * success, then accessList, then error.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "success",
    "accessList",
    "error"
})
@XmlRootElement(name = "accessLists")
public class AccessLists {

    // Primitive boolean, so an absent success element reads as false rather than null.
    protected boolean success;
    protected List<AccessList> accessList;
    // Error here is the Error type of this package, not java.lang.Error, since a same-package
    // class shadows the implicit java.lang import.
    protected Error error;

    /**
     * Gets the value of the success property.
     * 
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Sets the value of the success property.
     * 
     */
    public void setSuccess(boolean value) {
        this.success = value;
    }

    /**
     * Gets the value of the accessList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     */
    
    public List<AccessList> getAccessList() {
        // Created on first read, so an empty reply gives an empty list that callers can add to.
        if (accessList == null) {
            accessList = new ArrayList<AccessList>();
        }
        return this.accessList;
    }

    /**
     * Gets the value of the error property.
     * 
     */
    public Error getError() {
        return error;
    }

    /**
     * Sets the value of the error property.
     * 
     */
    public void setError(Error value) {
        this.error = value;
    }
}
