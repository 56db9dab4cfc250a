package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour anonymous complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="footerDisplay" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="tos" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="dp" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="cookies" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="legalInfos" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="defaultLegalLanguage" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="defaultCookiesLanguage" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="legalMessages" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="cookiesMessages" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="cookiesValidity" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="notifyCookies" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "footerDisplay",
    "tos",
    "dp",
    "cookies",
    "legalInfos",
    "defaultLegalLanguage",
    "defaultCookiesLanguage",
    "legalMessages",
    "cookiesMessages",
    "cookiesValidity",
    "notifyCookies"
})
@XmlRootElement(name = "LegalDataUI")
public class LegalDataUI {

    // As a root element this class marshals on its own, and footerDisplay must stay first in its
    // sequence.
    protected boolean footerDisplay;
    @XmlElement(required = true)
    protected String tos;
    @XmlElement(required = true)
    protected String dp;
    // cookies is a String here, while LegalData holds a Cookies object and EnvToS holds a boolean
    // under similar names.
    @XmlElement(required = true)
    protected String cookies;
    @XmlElement(required = true)
    protected String legalInfos;
    @XmlElement(required = true)
    protected String defaultLegalLanguage;
    @XmlElement(required = true)
    protected String defaultCookiesLanguage;
    @XmlElement(required = true)
    protected String legalMessages;
    @XmlElement(required = true)
    protected String cookiesMessages;
    // A missing cookiesValidity reads as 0, which cannot be told apart from an explicit 0.
    protected int cookiesValidity;
    // notifyCookies defaults to false when the element is absent.
    protected boolean notifyCookies;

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
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCookies() {
        return cookies;
    }

    /**
     * Définit la valeur de la propriété cookies.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCookies(String value) {
        this.cookies = value;
    }

    /**
     * Obtient la valeur de la propriété legalInfos.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLegalInfos() {
        return legalInfos;
    }

    /**
     * Définit la valeur de la propriété legalInfos.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLegalInfos(String value) {
        this.legalInfos = value;
    }

    /**
     * Obtient la valeur de la propriété defaultLegalLanguage.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultLegalLanguage() {
        return defaultLegalLanguage;
    }

    /**
     * Définit la valeur de la propriété defaultLegalLanguage.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultLegalLanguage(String value) {
        this.defaultLegalLanguage = value;
    }

    /**
     * Obtient la valeur de la propriété defaultCookiesLanguage.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultCookiesLanguage() {
        return defaultCookiesLanguage;
    }

    /**
     * Définit la valeur de la propriété defaultCookiesLanguage.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultCookiesLanguage(String value) {
        this.defaultCookiesLanguage = value;
    }

    /**
     * Obtient la valeur de la propriété legalMessages.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLegalMessages() {
        return legalMessages;
    }

    /**
     * Définit la valeur de la propriété legalMessages.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLegalMessages(String value) {
        this.legalMessages = value;
    }

    /**
     * Obtient la valeur de la propriété cookiesMessages.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCookiesMessages() {
        return cookiesMessages;
    }

    /**
     * Définit la valeur de la propriété cookiesMessages.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCookiesMessages(String value) {
        this.cookiesMessages = value;
    }

    /**
     * Obtient la valeur de la propriété cookiesValidity.
     * 
     */
    public int getCookiesValidity() {
        return cookiesValidity;
    }

    /**
     * Définit la valeur de la propriété cookiesValidity.
     * 
     */
    public void setCookiesValidity(int value) {
        this.cookiesValidity = value;
    }

    /**
     * Obtient la valeur de la propriété notifyCookies.
     * 
     */
    public boolean isNotifyCookies() {
        return notifyCookies;
    }

    /**
     * Définit la valeur de la propriété notifyCookies.
     * 
     */
    public void setNotifyCookies(boolean value) {
        this.notifyCookies = value;
    }

}
