package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB binds this class through its fields, not its getters, so the lazy list creation in
 * getCatEnvDetails is bypassed during unmarshalling. A document with no catEnvDetails element
 * leaves the field null until the getter runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CatEnv", propOrder = {
    "platformId",
    "catEnvDetails"
})
public class CatEnv {

    // Marked required for schema generation. Plain JAXB unmarshalling does not reject a document
    // that lacks it, so platformId can still be null.
    @XmlElement(required = true)
    protected String platformId;
    protected List<CatEnvDetails> catEnvDetails;

    /**
     * Gets the value of the platformId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPlatformId() {
        return platformId;
    }

    /**
     * Sets the value of the platformId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPlatformId(String value) {
        this.platformId = value;
    }

    /**
     * Gets the value of the catEnvDetails property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the catEnvDetails property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCatEnvDetails().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CatEnvDetails }
     * 
     * 
     */
    public List<CatEnvDetails> getCatEnvDetails() {
        // Creating the list on first access means callers never get null and can add to it
        // directly. As a side effect, calling the getter on an empty instance makes marshalling
        // see an empty list where it would otherwise have seen null.
        if (catEnvDetails == null) {
            catEnvDetails = new ArrayList<CatEnvDetails>();
        }
        return this.catEnvDetails;
    }

}
