package com.lanvebex.i3dx.rest.service.pno;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One access of an ownership or access list: the logical access (as the ownership JSON's "logical")
 * and the physical access (as checkaccess's "physical"); both optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "access", propOrder = {
    "logical",
    "physical"
})
public class Access {

    // Written in propOrder, logical before physical; a null field is left out of the XML, as JAXB
    // does for non-nillable elements.
    protected String logical;
    protected String physical;

    public String getLogical() {
        return logical;
    }

    public void setLogical(String value) {
        this.logical = value;
    }

    public String getPhysical() {
        return physical;
    }

    public void setPhysical(String value) {
        this.physical = value;
    }
}
