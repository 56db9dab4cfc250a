package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour inputTag complex type.
 *
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType name="inputTag"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="subject" type="{http://www.3ds.com/ds6w/Tags}thing" maxOccurs="unbounded"/&gt;
 *         &lt;element name="predicate" type="{http://www.w3.org/2001/XMLSchema}anyURI"/&gt;
 *         &lt;element name="altName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ownership" type="{http://www.3ds.com/ds6w/Tags}ownership" minOccurs="0"/&gt;
 *         &lt;element name="object" type="{http://www.3ds.com/ds6w/Tags}anyType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inputTag", propOrder = { "subject", "predicate", "altName", "ownership", "object" })
public class InputTag
{

    // An InputTag may hold several subjects (maxOccurs unbounded), and the schema requires at
    // least one.
    @XmlElement(required = true)
    protected List<Thing> subject;
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String predicate;
    protected String altName;
    // Optional here, unlike ETag, where it is required.
    protected Ownership ownership;
    // Refers to the package's Object type, which may carry either a URI and data source or a
    // literal and its type.
    @XmlElement(required = true)
    protected Object object;

    /**
     * Gets the value of the subject property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the subject property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSubject().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Thing }
     *
     *
     */
    public List<Thing> getSubject()
    {
        // The list is created lazily, so this getter never returns null and an unmarshalled tag
        // with no subjects still yields an empty list.
        if (subject == null)
        {
            subject = new ArrayList<Thing>();
        }
        return this.subject;
    }

    /**
     * Obtient la valeur de la propriété predicate.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getPredicate()
    {
        return predicate;
    }

    /**
     * Définit la valeur de la propriété predicate.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setPredicate(String value)
    {
        this.predicate = value;
    }

    /**
     * Obtient la valeur de la propriété altName.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getAltName()
    {
        return altName;
    }

    /**
     * Définit la valeur de la propriété altName.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setAltName(String value)
    {
        this.altName = value;
    }

    /**
     * Obtient la valeur de la propriété ownership.
     *
     * @return possible object is
     *         {@link Ownership }
     *
     */
    public Ownership getOwnership()
    {
        return ownership;
    }

    /**
     * Définit la valeur de la propriété ownership.
     *
     * @param value
     *            allowed object is
     *            {@link Ownership }
     *
     */
    public void setOwnership(Ownership value)
    {
        this.ownership = value;
    }

    /**
     * Obtient la valeur de la propriété object.
     *
     * @return possible object is
     *         {@link Object }
     *
     */
    public Object getObject()
    {
        return object;
    }

    /**
     * Définit la valeur de la propriété object.
     *
     * @param value
     *            allowed object is
     *            {@link Object }
     *
     */
    public void setObject(Object value)
    {
        this.object = value;
    }

}
