package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a root element holding three live lists and one RoleList object. The lists have no
 * setters and are filled through their getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "roles",
    "rolelist",
    "agreements",
    "status"
})
@XmlRootElement(name = "RoleAgreementList")
public class RoleAgreementList {

    @XmlElement(required = true)
    protected List<Role> roles;
    // Unlike the surrounding lists, this is a single object with a setter, and it can be null.
    @XmlElement(required = true)
    protected RoleList rolelist;
    @XmlElement(required = true)
    protected List<Agreement> agreements;
    @XmlElement(required = true)
    protected List<Status> status;

    /**
     * Gets the value of the roles property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the roles property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRoles().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Role }
     *
     *
     */
    public List<Role> getRoles() {
        // Each list getter creates its list on first call, so callers never see null. An empty
        // list also marshals as no elements.
        if (roles == null) {
            roles = new ArrayList<>();
        }
        return this.roles;
    }

    /**
     * Obtient la valeur de la propriété rolelist.
     *
     * @return

     *     possible object is
     *     {@link RoleList }
     *
     */
    public RoleList getRolelist() {
        return rolelist;
    }

    /**
     * Définit la valeur de la propriété rolelist.
     *
     * @param value
     *     allowed object is
     *     {@link RoleList }
     *
     */
    public void setRolelist(RoleList value) {
        this.rolelist = value;
    }

    /**
     * Gets the value of the agreements property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the agreements property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAgreements().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Agreement }
     *
     *
     */
    public List<Agreement> getAgreements() {
        // This is the same lazy creation as roles. Modifications made through the returned list
        // are stored here.
        if (agreements == null) {
            agreements = new ArrayList<>();
        }
        return this.agreements;
    }

    /**
     * Gets the value of the status property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the status property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStatus().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Status }
     *
     *
     */
    public List<Status> getStatus() {
        // Despite the singular name, this holds a list of Status entries and follows the same lazy
        // rule.
        if (status == null) {
            status = new ArrayList<>();
        }
        return this.status;
    }
}
