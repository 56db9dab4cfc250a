package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour EnvToS complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="EnvToS">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="tos" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="dp" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="cookies" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="accepted" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="acceptedTOS" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="acceptedDP" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="acceptedCookies" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="manager" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvToS", propOrder = {
    "id",
    "displayName",
    "tos",
    "dp",
    "cookies",
    "accepted",
    "acceptedTOS",
    "acceptedDP",
    "acceptedCookies",
    "manager"
})
public class EnvToS {

    // The four string fields are required in the schema, but Java leaves them null until they are
    // set or parsed.
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String displayName;
    @XmlElement(required = true)
    protected String tos;
    @XmlElement(required = true)
    protected String dp;
    // These six flags are primitives, so a missing element reads as false and false is always
    // written.
    protected boolean cookies;
    protected boolean accepted;
    protected boolean acceptedTOS;
    protected boolean acceptedDP;
    protected boolean acceptedCookies;
    protected boolean manager;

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
     * Obtient la valeur de la propriété cookies.
     * 
     */
    public boolean isCookies() {
        return cookies;
    }

    /**
     * Définit la valeur de la propriété cookies.
     * 
     */
    public void setCookies(boolean value) {
        this.cookies = value;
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
     * Obtient la valeur de la propriété acceptedCookies.
     * 
     */
    public boolean isAcceptedCookies() {
        return acceptedCookies;
    }

    /**
     * Définit la valeur de la propriété acceptedCookies.
     * 
     */
    public void setAcceptedCookies(boolean value) {
        this.acceptedCookies = value;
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

}
