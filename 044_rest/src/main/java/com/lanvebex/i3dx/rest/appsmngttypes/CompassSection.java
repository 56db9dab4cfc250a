package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour CompassSection complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="CompassSection">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="title" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="closed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="noapps" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="quadrant" type="Quadrant"/>
 *         <element name="apps" type="CompassApp" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassSection", propOrder = {
    "title",
    "closed",
    "noapps",
    "quadrant",
    "apps"
})
public class CompassSection {

    // With field access, JAXB reads and writes these fields directly, so the setters are skipped
    // during unmarshalling and any logic added to them would not run for parsed input.
    @XmlElement(required = true)
    protected String title;
    // A primitive boolean cannot be null, so an absent closed element reads back as false, and
    // false is always written out.
    protected boolean closed;
    @XmlElement(required = true)
    protected String noapps;
    // The enum is written as its schema string value, so renaming a Quadrant constant changes the
    // XML unless it carries its own value mapping.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected Quadrant quadrant;
    // Required is declared, yet an empty list writes no apps elements at all, so a section with no
    // apps still produces output that breaks maxOccurs validation.
    @XmlElement(required = true)
    protected List<CompassApp> apps;

    /**
     * Obtient la valeur de la propriété title.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Définit la valeur de la propriété title.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Obtient la valeur de la propriété closed.
     * 
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Définit la valeur de la propriété closed.
     * 
     */
    public void setClosed(boolean value) {
        this.closed = value;
    }

    /**
     * Obtient la valeur de la propriété noapps.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNoapps() {
        return noapps;
    }

    /**
     * Définit la valeur de la propriété noapps.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNoapps(String value) {
        this.noapps = value;
    }

    /**
     * Obtient la valeur de la propriété quadrant.
     * 
     * @return
     *     possible object is
     *     {@link Quadrant }
     *     
     */
    public Quadrant getQuadrant() {
        return quadrant;
    }

    /**
     * Définit la valeur de la propriété quadrant.
     * 
     * @param value
     *     allowed object is
     *     {@link Quadrant }
     *     
     */
    public void setQuadrant(Quadrant value) {
        this.quadrant = value;
    }

    /**
     * Gets the value of the apps property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the apps property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getApps().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassApp }
     * 
     * 
     */
    public List<CompassApp> getApps() {
        // The list is created lazily, so callers never get null, but reading it once turns a null
        // field into an empty list.
        if (apps == null) {
            apps = new ArrayList<CompassApp>();
        }
        return this.apps;
    }

}
