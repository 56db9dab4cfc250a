package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour eTag complex type.
 *
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType name="eTag"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="predicate" type="{http://www.w3.org/2001/XMLSchema}anyURI"/&gt;
 *         &lt;element name="altName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ownership" type="{http://www.3ds.com/ds6w/Tags}ownership"/&gt;
 *         &lt;element name="object" type="{http://www.3ds.com/ds6w/Tags}anyType"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "eTag", propOrder = { "predicate", "altName", "ownership", "object", "id" })
public class ETag
{

    // Required in the schema. Every schema element is namespace-qualified through package-info.
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String predicate;
    // Optional (minOccurs 0), so it may be left null when marshalling.
    protected String altName;
    // Ownership is required for an eTag, while InputTag keeps it optional.
    @XmlElement(required = true)
    protected Ownership ownership;
    // This is the package's own Object type (uri, dataSource, literal, literalType), not
    // java.lang.Object. Other code in this package that writes "Object" gets this class too.
    @XmlElement(required = true)
    protected Object object;
    // The id sets an eTag apart from an InputTag; the schema requires it.
    @XmlElement(required = true)
    protected String id;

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

    /**
     * Obtient la valeur de la propriété id.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getId()
    {
        return id;
    }

    /**
     * Définit la valeur de la propriété id.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setId(String value)
    {
        this.id = value;
    }

}
