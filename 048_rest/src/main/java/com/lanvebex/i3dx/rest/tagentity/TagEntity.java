package com.lanvebex.i3dx.rest.tagentity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="subject" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="pred" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="object" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="literal" type="{http://www.w3.org/2001/XMLSchema}anyType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"subject", "pred", "object", "literal"})
@XmlRootElement(name = "tagEntity")
public class TagEntity {

    // Field access binds the fields, not the getters, in propOrder subject, pred, object, literal.
    // subject and pred are required in the schema.
    @XmlElement(required = true)
    protected String subject;
    @XmlElement(required = true)
    protected String pred;
    // object and literal are optional, so either may be null.
    protected String object;
    protected TypeValue literal;
    // This is an xs:ID attribute, so it must be unique within one XML document and can be the
    // target of @XmlIDREF references. On unmarshal, CollapsedStringAdapter trims the value and
    // collapses runs of whitespace: "  a   b " becomes "a b".
    @XmlAttribute(name = "id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    /**
     * Gets the value of the subject property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the value of the subject property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSubject(String value) {
        this.subject = value;
    }

    /**
     * Gets the value of the pred property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getPred() {
        return pred;
    }

    /**
     * Sets the value of the pred property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPred(String value) {
        this.pred = value;
    }

    /**
     * Gets the value of the object property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getObject() {
        return object;
    }

    /**
     * Sets the value of the object property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setObject(String value) {
        this.object = value;
    }

    /**
     * Gets the value of the literal property.
     *
     * @return possible object is
     *         {@link TypeValue }
     */
    public TypeValue getLiteral() {
        return literal;
    }

    /**
     * Sets the value of the literal property.
     *
     * @param value allowed object is
     *              {@link TypeValue }
     */
    public void setLiteral(TypeValue value) {
        this.literal = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setId(String value) {
        // Stored exactly as given. Whitespace is collapsed only when the value is read from XML.
        this.id = value;
    }

}
