package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour platformFeatures complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="platformFeatures">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="crossCompany" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "platformFeatures", propOrder = {
    "crossCompany"
})
public class PlatformFeatures {

    // The wrapper Boolean allows three states: true, false, or null when crossCompany was absent
    // from the XML, so callers must handle null before unboxing.
    protected Boolean crossCompany;

    /**
     * Obtient la valeur de la propriété crossCompany.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isCrossCompany() {
        // Returning the boxed value means an if test on this result throws NullPointerException
        // when the element was missing.
        return crossCompany;
    }

    /**
     * Définit la valeur de la propriété crossCompany.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setCrossCompany(Boolean value) {
        this.crossCompany = value;
    }

}
