package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour LegalData complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="LegalData">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="manager" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="cookie" type="Cookies"/>
 *         <element name="legalInfo" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="tos" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="dp" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="accepted" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="acceptedTOS" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="acceptedDP" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="message" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="footerDisplay" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalData", propOrder = {
    "id",
    "displayName",
    "manager",
    "cookie",
    "legalInfo",
    "tos",
    "dp",
    "accepted",
    "acceptedTOS",
    "acceptedDP",
    "message",
    "footerDisplay"
})
public class LegalData {

    // Here manager comes third in the sequence, unlike in EnvToS, so the two types cannot share an
    // element order.
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String displayName;
    // Primitive booleans default to false when the element is missing, and false is always
    // written.
    protected boolean manager;
    // cookie is a Cookies object, not a string, and it stays null until it is set or parsed.
    @XmlElement(required = true)
    protected Cookies cookie;
    @XmlElement(required = true)
    protected String legalInfo;
    @XmlElement(required = true)
    protected String tos;
    @XmlElement(required = true)
    protected String dp;
    protected boolean accepted;
    protected boolean acceptedTOS;
    protected boolean acceptedDP;
    @XmlElement(required = true)
    protected String message;
    // footerDisplay comes last in this sequence but first in LegalDataUI.
    protected boolean footerDisplay;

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
     * Obtient la valeur de la propriété displayName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Définit la valeur de la propriété displayName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Obtient la valeur de la propriété manager.
     * 
     */
    public boolean isManager() {
        return manager;
    }

    /**
     * Définit la valeur de la propriété manager.
     * 
     */
    public void setManager(boolean value) {
        this.manager = value;
    }

    /**
     * Obtient la valeur de la propriété cookie.
     * 
     * @return
     *     possible object is
     *     {@link Cookies }
     *     
     */
    public Cookies getCookie() {
        return cookie;
    }

    /**
     * Définit la valeur de la propriété cookie.
     * 
     * @param value
     *     allowed object is
     *     {@link Cookies }
     *     
     */
    public void setCookie(Cookies value) {
        this.cookie = value;
    }

    /**
     * Obtient la valeur de la propriété legalInfo.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLegalInfo() {
        return legalInfo;
    }

    /**
     * Définit la valeur de la propriété legalInfo.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLegalInfo(String value) {
        this.legalInfo = value;
    }

    /**
     * Obtient la valeur de la propriété tos.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTos() {
        return tos;
    }

    /**
     * Définit la valeur de la propriété tos.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTos(String value) {
        this.tos = value;
    }

    /**
     * Obtient la valeur de la propriété dp.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDp() {
        return dp;
    }

    /**
     * Définit la valeur de la propriété dp.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDp(String value) {
        this.dp = value;
    }

    /**
     * Obtient la valeur de la propriété accepted.
     * 
     */
    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Définit la valeur de la propriété accepted.
     * 
     */
    public void setAccepted(boolean value) {
        this.accepted = value;
    }

    /**
     * Obtient la valeur de la propriété acceptedTOS.
     * 
     */
    public boolean isAcceptedTOS() {
        return acceptedTOS;
    }

    /**
     * Définit la valeur de la propriété acceptedTOS.
     * 
     */
    public void setAcceptedTOS(boolean value) {
        this.acceptedTOS = value;
    }

    /**
     * Obtient la valeur de la propriété acceptedDP.
     * 
     */
    public boolean isAcceptedDP() {
        return acceptedDP;
    }

    /**
     * Définit la valeur de la propriété acceptedDP.
     * 
     */
    public void setAcceptedDP(boolean value) {
        this.acceptedDP = value;
    }

    /**
     * Obtient la valeur de la propriété message.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Définit la valeur de la propriété message.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Obtient la valeur de la propriété footerDisplay.
     * 
     */
    public boolean isFooterDisplay() {
        return footerDisplay;
    }

    /**
     * Définit la valeur de la propriété footerDisplay.
     * 
     */
    public void setFooterDisplay(boolean value) {
        this.footerDisplay = value;
    }

}
