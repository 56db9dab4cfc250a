package com.lanvebex.i3dx.rest.service.pno;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Records that an access was inherited from another business object; both elements are required in
 * the schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inheritedPath", propOrder = {
    "inheritedFrom",
    "inheritedAccess"
})
public class InheritedPath {

    // Neither field is validated on set, so null can still be marshalled and simply drops the
    // element.
    @XmlElement(required = true)
    protected BusinessObject inheritedFrom;
    @XmlElement(required = true)
    protected Access inheritedAccess;

    /**
     * Gets the value of the inheritedFrom property.
     * 
     */
    public BusinessObject getInheritedFrom() {
        return inheritedFrom;
    }

    /**
     * Sets the value of the inheritedFrom property.
     * 
     */
    public void setInheritedFrom(BusinessObject value) {
        this.inheritedFrom = value;
    }

    /**
     * Gets the value of the inheritedAccess property.
     * 
     */
    public Access getInheritedAccess() {
        return inheritedAccess;
    }

    /**
     * Sets the value of the inheritedAccess property.
     * 
     */
    public void setInheritedAccess(Access value) {
        this.inheritedAccess = value;
    }
}
