package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour GrantLicenseUser complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="GrantLicenseUser">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="ok" maxOccurs="unbounded"/>
 *         <element name="ko" maxOccurs="unbounded"/>
 *         <element name="owned" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GrantLicenseUser", propOrder = {
    "id",
    "ok",
    "ko",
    "owned"
})
public class GrantLicenseUser {

    @XmlElement(required = true)
    protected String id;
    // ok, ko and owned hold plain strings; with no element type declared they are bound as String,
    // and an empty list writes no elements.
    @XmlElement(required = true)
    protected List<String> ok;
    @XmlElement(required = true)
    protected List<String> ko;
    @XmlElement(required = true)
    protected List<String> owned;

    /**
     * Obtient la valeur de la propriété id.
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
     * Définit la valeur de la propriété id.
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
     * Gets the value of the ok property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ok property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOk().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getOk() {
        // The getter returns the live list and creates it on first access, so the result is never
        // null.
        if (ok == null) {
            ok = new ArrayList<String>();
        }
        return this.ok;
    }

    /**
     * Gets the value of the ko property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ko property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getKo() {
        if (ko == null) {
            ko = new ArrayList<String>();
        }
        return this.ko;
    }

    /**
     * Gets the value of the owned property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the owned property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOwned().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getOwned() {
        if (owned == null) {
            owned = new ArrayList<String>();
        }
        return this.owned;
    }

}
