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
 *         <element name="__fcs__jobTicket" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="__fcs__url" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "fcsJobTicket",
    "fcsUrl"
})
@XmlRootElement(name = "MassiveSynchroCreate")
public class MassiveSynchroCreate {

    // With FIELD access and no annotation, code maps to an element named "code"; as an int it
    // reads 0 when the element is absent, so a missing code cannot be told apart from a real 0.
    protected int code;
    @XmlElement(required = true)
    protected String message;
    // The Java name drops the double-underscore prefix, so the XML name must stay spelled here;
    // renaming the field alone leaves the wire name unchanged, but propOrder lists the Java name
    // and must change with it.
    @XmlElement(name = "__fcs__jobTicket", required = true)
    protected String fcsJobTicket;
    // required = true only affects schema generation and marshalling shape; an unmarshalled
    // document lacking __fcs__url still leaves this field null.
    @XmlElement(name = "__fcs__url", required = true)
    protected String fcsUrl;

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
     * Obtient la valeur de la propriété fcsJobTicket.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFcsJobTicket() {
        return fcsJobTicket;
    }

    /**
     * Définit la valeur de la propriété fcsJobTicket.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFcsJobTicket(String value) {
        this.fcsJobTicket = value;
    }

    /**
     * Obtient la valeur de la propriété fcsUrl.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFcsUrl() {
        return fcsUrl;
    }

    /**
     * Définit la valeur de la propriété fcsUrl.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFcsUrl(String value) {
        this.fcsUrl = value;
    }

}
