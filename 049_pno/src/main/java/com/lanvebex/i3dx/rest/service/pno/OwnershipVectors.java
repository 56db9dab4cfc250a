package com.lanvebex.i3dx.rest.service.pno;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the other reply roots, success is a Boolean object, so it can be null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "success",
    "ownershipVector",
    "error"
})
@XmlRootElement(name = "ownershipVectors")
public class OwnershipVectors {

    // A null success means the element was absent; unboxing it into a primitive boolean throws
    // NullPointerException.
    protected Boolean success;
    protected List<OwnershipVector> ownershipVector;
    protected Error error;

    /**
     * Gets the value of the success property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSuccess() {
        // Returns Boolean, so callers must handle null before testing it.
        return success;
    }

    /**
     * Sets the value of the success property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSuccess(Boolean value) {
        this.success = value;
    }

    /**
     * Gets the value of the ownershipVector property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     */
    public List<OwnershipVector> getOwnershipVector() {
        // Created lazily so that callers never receive null.
        if (ownershipVector == null) {
            ownershipVector = new ArrayList<OwnershipVector>();
        }
        return this.ownershipVector;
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
