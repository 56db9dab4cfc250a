package com.lanvebex.i3dx.rest.service.pno;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root reply shaped like accessLists: a success flag, a list of owners, and an optional error.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "success",
    "owner",
    "error"
})
@XmlRootElement(name = "owners")
public class Owners {

    // A primitive flag defaults to false when the element is missing.
    protected boolean success;
    protected List<Owner> owner;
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
     * Gets the value of the owner property.
     * 
     */
    public List<Owner> getOwner() {
        // Created lazily; this list has no setter, so callers change it through the returned
        // reference.
        if (owner == null){
            owner = new ArrayList<Owner>();
        }
        return this.owner;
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
