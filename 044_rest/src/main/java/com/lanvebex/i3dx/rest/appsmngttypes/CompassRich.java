package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Anonymous root type CompassRich. Its field order here differs from Compass, and propOrder alone
 * sets the output order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "roles",
    "id",
    "favorite",
    "services",
    "eservices",
    "wrapperRole",
    "wrapperMP",
    "app"
})
@XmlRootElement(name = "CompassRich")
public class CompassRich {

    @XmlElement(required = true)
    protected CompassRoleList roles;
    @XmlElement(required = true)
    protected String id;
    // This favorite is a String, whereas Compass.favorite is a CompassFavoriteApps object.
    @XmlElement(required = true)
    protected String favorite;
    @XmlElement(required = true)
    protected CompassServices services;
    @XmlElement(required = true)
    protected CompassServices eservices;
    @XmlElement(required = true)
    protected CompassWrapper wrapperRole;
    @XmlElement(required = true)
    protected CompassWrapper wrapperMP;
    // Each CompassRichApp becomes a repeated app element.
    @XmlElement(required = true)
    protected List<CompassRichApp> app;

    /**
     * Gets the value of the roles property.
     * 
     * @return
     *     possible object is
     *     {@link CompassRoleList }
     *     
     */
    public CompassRoleList getRoles() {
        return roles;
    }

    /**
     * Sets the value of the roles property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassRoleList }
     *     
     */
    public void setRoles(CompassRoleList value) {
        this.roles = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the favorite property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFavorite() {
        return favorite;
    }

    /**
     * Sets the value of the favorite property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFavorite(String value) {
        this.favorite = value;
    }

    /**
     * Gets the value of the services property.
     * 
     * @return
     *     possible object is
     *     {@link CompassServices }
     *     
     */
    public CompassServices getServices() {
        return services;
    }

    /**
     * Sets the value of the services property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassServices }
     *     
     */
    public void setServices(CompassServices value) {
        this.services = value;
    }

    /**
     * Gets the value of the eservices property.
     * 
     * @return
     *     possible object is
     *     {@link CompassServices }
     *     
     */
    public CompassServices getEservices() {
        return eservices;
    }

    /**
     * Sets the value of the eservices property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassServices }
     *     
     */
    public void setEservices(CompassServices value) {
        this.eservices = value;
    }

    /**
     * Gets the value of the wrapperRole property.
     * 
     * @return
     *     possible object is
     *     {@link CompassWrapper }
     *     
     */
    public CompassWrapper getWrapperRole() {
        return wrapperRole;
    }

    /**
     * Sets the value of the wrapperRole property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassWrapper }
     *     
     */
    public void setWrapperRole(CompassWrapper value) {
        this.wrapperRole = value;
    }

    /**
     * Gets the value of the wrapperMP property.
     * 
     * @return
     *     possible object is
     *     {@link CompassWrapper }
     *     
     */
    public CompassWrapper getWrapperMP() {
        return wrapperMP;
    }

    /**
     * Sets the value of the wrapperMP property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompassWrapper }
     *     
     */
    public void setWrapperMP(CompassWrapper value) {
        this.wrapperMP = value;
    }

    /**
     * Gets the value of the app property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the app property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getApp().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassRichApp }
     * 
     * 
     */
    public List<CompassRichApp> getApp() {
        // The list is created lazily and returned live, so additions persist.
        if (app == null) {
            app = new ArrayList<CompassRichApp>();
        }
        return this.app;
    }

}
