package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour CustomApplication2 complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="CustomApplication2">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="app" type="Process" minOccurs="0"/>
 *         <element name="ui" type="CustomApplicationUI2"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomApplication2", propOrder = {
    "app",
    "ui"
})
public class CustomApplication2 {

    // app is optional, so a document without it leaves this field null after unmarshalling.
    protected Process app;
    // ui is required by the schema, but nothing here enforces that before marshalling.
    @XmlElement(required = true)
    protected CustomApplicationUI2 ui;

    /**
     * Obtient la valeur de la propriété app.
     * 
     * @return
     *     possible object is
     *     {@link Process }
     *     
     */
    public Process getApp() {
        return app;
    }

    /**
     * Définit la valeur de la propriété app.
     * 
     * @param value
     *     allowed object is
     *     {@link Process }
     *     
     */
    public void setApp(Process value) {
        this.app = value;
    }

    /**
     * Obtient la valeur de la propriété ui.
     * 
     * @return
     *     possible object is
     *     {@link CustomApplicationUI2 }
     *     
     */
    public CustomApplicationUI2 getUi() {
        return ui;
    }

    /**
     * Définit la valeur de la propriété ui.
     * 
     * @param value
     *     allowed object is
     *     {@link CustomApplicationUI2 }
     *     
     */
    public void setUi(CustomApplicationUI2 value) {
        this.ui = value;
    }

}
