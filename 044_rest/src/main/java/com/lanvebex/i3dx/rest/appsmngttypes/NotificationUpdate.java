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
 *         <element name="code" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="message" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="manager" type="NotificationRolePerson"/>
 *         <element name="modified" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "manager",
    "modified"
})
@XmlRootElement(name = "NotificationUpdate")
public class NotificationUpdate {

    // code is a primitive int and reads 0 when the element is absent, unlike message, manager and
    // modified, which stay null.
    protected int code;
    @XmlElement(required = true)
    protected String message;
    // manager is a nested NotificationRolePerson marshalled as a child element; required = true
    // does not stop the getter from returning null after unmarshalling incomplete input.
    @XmlElement(required = true)
    protected NotificationRolePerson manager;
    // modified is kept as a plain string; no date parsing or format check happens in this class.
    @XmlElement(required = true)
    protected String modified;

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
     * Obtient la valeur de la propriété manager.
     * 
     * @return
     *     possible object is
     *     {@link NotificationRolePerson }
     *     
     */
    public NotificationRolePerson getManager() {
        return manager;
    }

    /**
     * Définit la valeur de la propriété manager.
     * 
     * @param value
     *     allowed object is
     *     {@link NotificationRolePerson }
     *     
     */
    public void setManager(NotificationRolePerson value) {
        this.manager = value;
    }

    /**
     * Obtient la valeur de la propriété modified.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getModified() {
        return modified;
    }

    /**
     * Définit la valeur de la propriété modified.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModified(String value) {
        this.modified = value;
    }

}
