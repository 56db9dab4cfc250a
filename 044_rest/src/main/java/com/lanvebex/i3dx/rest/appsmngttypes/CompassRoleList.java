package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Named type with field binding. Elements are written in the order title, closed, noroles, role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassRoleList", propOrder = {
    "title",
    "closed",
    "noroles",
    "role"
})
public class CompassRoleList {

    @XmlElement(required = true)
    protected String title;
    // An absent closed element reads as false.
    protected boolean closed;
    @XmlElement(required = true)
    protected String noroles;
    // Each CompassRole becomes a repeated role element. There is no setter, so changes go through
    // getRole.
    @XmlElement(required = true)
    protected List<CompassRole> role;

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the closed property.
     * 
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Sets the value of the closed property.
     * 
     */
    public void setClosed(boolean value) {
        this.closed = value;
    }

    /**
     * Gets the value of the noroles property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNoroles() {
        return noroles;
    }

    /**
     * Sets the value of the noroles property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNoroles(String value) {
        this.noroles = value;
    }

    /**
     * Gets the value of the role property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the role property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRole().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassRole }
     * 
     * 
     */
    public List<CompassRole> getRole() {
        // The getter returns the live list and never returns null.
        if (role == null) {
            role = new ArrayList<CompassRole>();
        }
        return this.role;
    }

}
