package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour object complex type.
 *
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType name="object"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="uri" type="{http://www.w3.org/2001/XMLSchema}anyURI" minOccurs="0"/&gt;
 *         &lt;element name="dataSource" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="literal" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="literalType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "object", propOrder = { "uri", "dataSource", "literal", "literalType" })
public class Object
{

    // Every field is optional. The schema does not enforce that a uri and a literal are not both
    // set.
    @XmlSchemaType(name = "anyURI")
    protected String uri;
    protected String dataSource;
    // A literal value, used with literalType when the object is not a resource.
    protected String literal;
    protected String literalType;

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

    /**
     * Obtient la valeur de la propriété literal.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getLiteral()
    {
        return literal;
    }

    /**
     * Définit la valeur de la propriété literal.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setLiteral(String value)
    {
        this.literal = value;
    }

    /**
     * Obtient la valeur de la propriété literalType.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getLiteralType()
    {
        return literalType;
    }

    /**
     * Définit la valeur de la propriété literalType.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setLiteralType(String value)
    {
        this.literalType = value;
    }

}
