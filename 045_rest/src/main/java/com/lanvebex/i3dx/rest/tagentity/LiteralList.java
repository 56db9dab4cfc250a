package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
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
 *         &lt;element name="literal" type="{http://www.3ds.com/ds6w/Tags}literalList.literal" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "literal" })
@XmlRootElement(name = "literalList")
public class LiteralList
{

    // Root element literalList; each entry extends LiteralBase with a "strict" attribute.
    protected List<Literal> literal;

    /**
     * Gets the value of the literal property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the literal property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLiteral().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LiteralList.Literal }
     *
     *
     */
    public List<Literal> getLiteral()
    {
        // Never returns null; an empty list is created on first access.
        if (literal == null)
        {
            literal = new ArrayList<Literal>();
        }
        return this.literal;
    }


    /**
     * <p>Classe Java pour anonymous complex type.
     *
     * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
     *
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;extension base="{http://www.3ds.com/ds6w/Tags}literalBase"&gt;
     *       &lt;attribute name="strict" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" /&gt;
     *     &lt;/extension&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Literal
        extends LiteralBase
    {

        /**
         * Kept as a String even though the schema type is boolean, so a value other than "true" or
         * "false" is kept as written.
         */
        @XmlAttribute(name = "strict")
        protected String strict;

        /**
         * Obtient la valeur de la propriété strict.
         *
         * @return possible object is
         *         {@link String }
         *
         */
        public String getStrict()
        {
            // A missing attribute reads as the schema default "true", but a null field is still
            // omitted when marshalling.
            if (strict == null)
            {
                return "true";
            }
            else
            {
                return strict;
            }
        }

        /**
         * Définit la valeur de la propriété strict.
         *
         * @param value
         *            allowed object is
         *            {@link String }
         *
         */
        public void setStrict(String value)
        {
            this.strict = value;
        }

    }

}
