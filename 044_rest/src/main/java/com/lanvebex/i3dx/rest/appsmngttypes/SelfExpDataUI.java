package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an anonymous-type root element. Its primitive flags default to false when absent, and
 * the agreements list is only reachable through its getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "enable",
    "approval",
    "agreements"
})
@XmlRootElement(name = "SelfExpDataUI")
public class SelfExpDataUI {

    // Being a primitive, an absent enable element reads as false, the same as an explicit false.
    protected boolean enable;
    protected boolean approval;
    @XmlElement(required = true)
    protected List<SelfExpAgreement> agreements;

    /**
     * Obtient la valeur de la propriété enable.
     *
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * Définit la valeur de la propriété enable.
     *
     */
    public void setEnable(boolean value) {
        this.enable = value;
    }

    /**
     * Obtient la valeur de la propriété approval.
     *
     */
    public boolean isApproval() {
        return approval;
    }

    /**
     * Définit la valeur de la propriété approval.
     *
     */
    public void setApproval(boolean value) {
        this.approval = value;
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
     * {@link SelfExpAgreement }
     *
     *
     */
    public List<SelfExpAgreement> getAgreements() {
        // The list is created lazily, so the getter never returns null, and the returned list is
        // live.
        if (agreements == null) {
            agreements = new ArrayList<>();
        }
        return this.agreements;
    }
}
