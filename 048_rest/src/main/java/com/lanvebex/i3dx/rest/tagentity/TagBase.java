package com.lanvebex.i3dx.rest.tagentity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for tagBase complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="tagBase">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="pred" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tagBase", propOrder = {"pred", "value"})
@XmlSeeAlso({ETag.class, ITag.class})
public class TagBase {

    // Field access binds these fields directly, in propOrder pred then value. Both are optional,
    // so either may be null. @XmlSeeAlso registers ETag and ITag, so list entries of this type may
    // be those subclasses.
    protected String pred;
    protected String value;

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
        // The parameter is named value but it sets pred.
        this.pred = value;
    }

    /**
     * Gets the value of the value property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

}
