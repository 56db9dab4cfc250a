package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour thing complex type.
 *
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType name="thing"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="uri" type="{http://www.w3.org/2001/XMLSchema}anyURI"/&gt;
 *         &lt;element name="dataSource" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "thing", propOrder = { "uri", "dataSource" })
public class Thing
{

    // The URI is required and the data source optional, as used for InputTag subjects.
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String uri;
    protected String dataSource;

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
     * Obtient la valeur de la propriété dataSource.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getDataSource()
    {
        return dataSource;
    }

    /**
     * Définit la valeur de la propriété dataSource.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setDataSource(String value)
    {
        this.dataSource = value;
    }

}
