package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *         <element name="code" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="message" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="appType" type="CustomApplicationType" maxOccurs="unbounded"/>
 *         <element name="appPlatform" type="CustomApplicationPlatform" maxOccurs="unbounded"/>
 *         <element name="appQuadrant" type="CustomApplicationQuadrant" maxOccurs="unbounded"/>
 *         <element name="app" type="CustomApplication"/>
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
    "code",
    "message",
    "appType",
    "appPlatform",
    "appQuadrant",
    "app"
})
@XmlRootElement(name = "CustomApplicationUI")
public class CustomApplicationUI {

    // The int defaults to 0, so an absent code element cannot be told apart from an explicit 0.
    protected int code;
    @XmlElement(required = true)
    protected String message;
    // The three lists are declared required with maxOccurs unbounded; an empty list writes
    // nothing, so at least one entry each is needed for valid output.
    @XmlElement(required = true)
    protected List<CustomApplicationType> appType;
    @XmlElement(required = true)
    protected List<CustomApplicationPlatform> appPlatform;
    @XmlElement(required = true)
    protected List<CustomApplicationQuadrant> appQuadrant;
    // app follows the three lists in the propOrder sequence, so element order in the document must
    // match.
    @XmlElement(required = true)
    protected CustomApplication app;

    /**
     * Obtient la valeur de la propriété code.
     * 
     */
    public int getCode() {
        return code;
    }

    /**
     * Définit la valeur de la propriété code.
     * 
     */
    public void setCode(int value) {
        this.code = value;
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
     * Gets the value of the appType property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the appType property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAppType().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CustomApplicationType }
     * 
     * 
     */
    public List<CustomApplicationType> getAppType() {
        // The getter returns the live list, so edits made through it go straight into the
        // marshalled output.
        if (appType == null) {
            appType = new ArrayList<CustomApplicationType>();
        }
        return this.appType;
    }

    /**
     * Gets the value of the appPlatform property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the appPlatform property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAppPlatform().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CustomApplicationPlatform }
     * 
     * 
     */
    public List<CustomApplicationPlatform> getAppPlatform() {
        if (appPlatform == null) {
            appPlatform = new ArrayList<CustomApplicationPlatform>();
        }
        return this.appPlatform;
    }

    /**
     * Gets the value of the appQuadrant property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the appQuadrant property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAppQuadrant().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CustomApplicationQuadrant }
     * 
     * 
     */
    public List<CustomApplicationQuadrant> getAppQuadrant() {
        if (appQuadrant == null) {
            appQuadrant = new ArrayList<CustomApplicationQuadrant>();
        }
        return this.appQuadrant;
    }

    /**
     * Obtient la valeur de la propriété app.
     * 
     * @return
     *     possible object is
     *     {@link CustomApplication }
     *     
     */
    public CustomApplication getApp() {
        return app;
    }

    /**
     * Définit la valeur de la propriété app.
     * 
     * @param value
     *     allowed object is
     *     {@link CustomApplication }
     *     
     */
    public void setApp(CustomApplication value) {
        this.app = value;
    }

}
