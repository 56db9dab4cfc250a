package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Classe Java pour thingCriterion complex type.
 *
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType name="thingCriterion"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="uri" type="{http://www.w3.org/2001/XMLSchema}anyURI" minOccurs="0"/&gt;
 *         &lt;element name="subjectModifiedAfter" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/&gt;
 *         &lt;element name="subjectModifiedBefore" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "thingCriterion", propOrder = { "uri", "subjectModifiedAfter", "subjectModifiedBefore" })
public class ThingCriterion
{

    // All three are optional; the two dates give a modification window for the subject.
    @XmlSchemaType(name = "anyURI")
    protected String uri;
    // Maps to xs:dateTime; the time zone is kept only if the calendar sets one.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar subjectModifiedAfter;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar subjectModifiedBefore;

    /**
     * Obtient la valeur de la propriété uri.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getUri()
    {
        return uri;
    }

    /**
     * Définit la valeur de la propriété uri.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setUri(String value)
    {
        this.uri = value;
    }

    /**
     * Obtient la valeur de la propriété subjectModifiedAfter.
     *
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getSubjectModifiedAfter()
    {
        return subjectModifiedAfter;
    }

    /**
     * Définit la valeur de la propriété subjectModifiedAfter.
     *
     * @param value
     *            allowed object is
     *            {@link XMLGregorianCalendar }
     *
     */
    public void setSubjectModifiedAfter(XMLGregorianCalendar value)
    {
        this.subjectModifiedAfter = value;
    }

    /**
     * Obtient la valeur de la propriété subjectModifiedBefore.
     *
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getSubjectModifiedBefore()
    {
        return subjectModifiedBefore;
    }

    /**
     * Définit la valeur de la propriété subjectModifiedBefore.
     *
     * @param value
     *            allowed object is
     *            {@link XMLGregorianCalendar }
     *
     */
    public void setSubjectModifiedBefore(XMLGregorianCalendar value)
    {
        this.subjectModifiedBefore = value;
    }

}
