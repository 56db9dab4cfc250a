package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly by JAXB, so the getters and setters are bypassed during marshalling
 * and element order follows propOrder. Renaming a field changes the XML element name unless an
 * explicit name is given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlatformLegal", propOrder = {
    "tos",
    "dp",
    "footerDisplay",
    "cookies",
    "cookiesMessages",
    "cookiesValidity",
    "notifyCookies",
    "defaultCookiesLanguage",
    "legalInfos",
    "legalMessages",
    "defaultLegalLanguage"
})
public class PlatformLegal {

    // Required strings are declared required only in the schema. JAXB does not reject a missing
    // element on unmarshal, so these fields can still be null.
    @XmlElement(required = true)
    protected String tos;
    @XmlElement(required = true)
    protected String dp;
    // A primitive boolean cannot be null, so a missing element reads as false and false is always
    // written out.
    protected boolean footerDisplay;
    @XmlElement(required = true)
    protected String cookies;
    @XmlElement(required = true)
    protected String cookiesMessages;
    // A primitive int defaults to 0 when the element is absent, so an absent value cannot be told
    // apart from an explicit 0.
    protected int cookiesValidity;
    // Absent means false here, the same as footerDisplay.
    protected boolean notifyCookies;
    @XmlElement(required = true)
    protected String defaultCookiesLanguage;
    @XmlElement(required = true)
    protected String legalInfos;
    @XmlElement(required = true)
    protected String legalMessages;
    @XmlElement(required = true)
    protected String defaultLegalLanguage;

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
}
