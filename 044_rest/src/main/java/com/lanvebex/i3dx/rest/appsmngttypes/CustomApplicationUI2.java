package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour CustomApplicationUI2 complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="CustomApplicationUI2">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="type" type="CoupleIDNameString" maxOccurs="unbounded"/>
 *         <element name="quadrant" type="CoupleIDNameString" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomApplicationUI2", propOrder = {
    "type",
    "quadrant"
})
public class CustomApplicationUI2 {

    // type and quadrant share the element type CoupleIDNameString and are told apart only by
    // element name and position.
    @XmlElement(required = true)
    protected List<CoupleIDNameString> type;
    @XmlElement(required = true)
    protected List<CoupleIDNameString> quadrant;

    /**
     * Gets the value of the type property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the type property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getType().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CoupleIDNameString }
     * 
     * 
     */
    public List<CoupleIDNameString> getType() {
        // Lazy creation here never yields null, and an absent element reads back as an empty list.
        if (type == null) {
            type = new ArrayList<CoupleIDNameString>();
        }
        return this.type;
    }

    /**
     * Gets the value of the quadrant property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the quadrant property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getQuadrant().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CoupleIDNameString }
     * 
     * 
     */
    public List<CoupleIDNameString> getQuadrant() {
        if (quadrant == null) {
            quadrant = new ArrayList<CoupleIDNameString>();
        }
        return this.quadrant;
    }

}
