package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour tagCriteria complex type.
 *
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType name="tagCriteria"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="subject" type="{http://www.3ds.com/ds6w/Tags}thingCriterion" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="predicate" type="{http://www.w3.org/2001/XMLSchema}anyURI" minOccurs="0"/&gt;
 *         &lt;element name="altName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ownership" type="{http://www.3ds.com/ds6w/Tags}ownership" minOccurs="0"/&gt;
 *         &lt;element name="object" type="{http://www.3ds.com/ds6w/Tags}anyType" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tagCriteria", propOrder = { "subject", "predicate", "altName", "ownership", "object" })
public class TagCriteria
{

    // Zero or more subject criteria, each with an optional URI and modification bounds.
    protected List<ThingCriterion> subject;
    // Every criterion is optional, so an empty TagCriteria marshals with no child elements.
    @XmlSchemaType(name = "anyURI")
    protected String predicate;
    protected String altName;
    protected Ownership ownership;
    // This is the package's Object type, able to hold a URI or a literal criterion.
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
     * {@link ThingCriterion }
     *
     *
     */
    public List<ThingCriterion> getSubject()
    {
        // Lazily created so callers can add to it without a null check.
        if (subject == null)
        {
            subject = new ArrayList<ThingCriterion>();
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
