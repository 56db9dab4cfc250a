package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour subjectTags complex type.
 *
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType name="subjectTags"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="subject" type="{http://www.3ds.com/ds6w/Tags}thing"/&gt;
 *         &lt;element name="results" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger" minOccurs="0"/&gt;
 *         &lt;element name="tag" type="{http://www.3ds.com/ds6w/Tags}eTag" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="error" type="{http://www.3ds.com/ds6w/Tags}errorInfo" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subjectTags", propOrder = { "subject", "results", "tag", "error" })
public class SubjectTags
{

    // The one subject that this group of tags belongs to; required in the schema.
    @XmlElement(required = true)
    protected Thing subject;
    // Declared nonNegativeInteger, but BigInteger does not reject negative values assigned here.
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger results;
    // Zero or more tags; may stay absent when an error is reported instead.
    protected List<ETag> tag;
    protected ErrorInfo error;

    /**
     * Obtient la valeur de la propriété subject.
     *
     * @return possible object is
     *         {@link Thing }
     *
     */
    public Thing getSubject()
    {
        return subject;
    }

    /**
     * Définit la valeur de la propriété subject.
     *
     * @param value
     *            allowed object is
     *            {@link Thing }
     *
     */
    public void setSubject(Thing value)
    {
        this.subject = value;
    }

    /**
     * Obtient la valeur de la propriété results.
     *
     * @return possible object is
     *         {@link BigInteger }
     *
     */
    public BigInteger getResults()
    {
        return results;
    }

    /**
     * Définit la valeur de la propriété results.
     *
     * @param value
     *            allowed object is
     *            {@link BigInteger }
     *
     */
    public void setResults(BigInteger value)
    {
        this.results = value;
    }

    /**
     * Gets the value of the tag property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tag property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTag().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ETag }
     *
     *
     */
    public List<ETag> getTag()
    {
        // Never null; an empty list is created lazily.
        if (tag == null)
        {
            tag = new ArrayList<ETag>();
        }
        return this.tag;
    }

    /**
     * Obtient la valeur de la propriété error.
     *
     * @return possible object is
     *         {@link ErrorInfo }
     *
     */
    public ErrorInfo getError()
    {
        return error;
    }

    /**
     * Définit la valeur de la propriété error.
     *
     * @param value
     *            allowed object is
     *            {@link ErrorInfo }
     *
     */
    public void setError(ErrorInfo value)
    {
        this.error = value;
    }

}
