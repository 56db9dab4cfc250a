package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour anonymous complex type.
 *
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="success" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="results" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="data" type="{http://www.3ds.com/ds6w/Tags}subjectTags" maxOccurs="unbounded" minOccurs="0"/&gt;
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
@XmlType(name = "", propOrder = { "success", "results", "data", "error" })
@XmlRootElement(name = "tagList")
public class TagList
{

    // Primitives default to false and 0 and are always written, because the schema requires both.
    protected boolean success;
    protected int results;
    // One entry per subject; each can carry its own error in addition to the list-level one.
    protected List<SubjectTags> data;
    protected ErrorInfo error;

    /**
     * Obtient la valeur de la propriété success.
     *
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Définit la valeur de la propriété success.
     *
     */
    public void setSuccess(boolean value)
    {
        this.success = value;
    }

    /**
     * Obtient la valeur de la propriété results.
     *
     */
    public int getResults()
    {
        return results;
    }

    /**
     * Définit la valeur de la propriété results.
     *
     */
    public void setResults(int value)
    {
        this.results = value;
    }

    /**
     * Gets the value of the data property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the data property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getData().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SubjectTags }
     *
     *
     */
    public List<SubjectTags> getData()
    {
        // Created lazily, so a fresh TagList reports an empty list rather than null.
        if (data == null)
        {
            data = new ArrayList<SubjectTags>();
        }
        return this.data;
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
