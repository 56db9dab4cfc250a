package com.lanvebex.i3dx.rest.tagentity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="tagLink" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "tagLink"
})
@XmlRootElement(name = "tagLinks")
public class TagLinks {

    // Each string marshals as its own tagLink element, with no wrapper. Zero entries give an empty
    // tagLinks element.
    protected List<String> tagLink;

    /**
     * Gets the value of the tagLink property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tagLink property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getTagLink().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }.
     *
     *
     */
    public List<String> getTagLink() {
        // Created on first access, so callers always get a live, non-null list to read or add to.
        // There is no setter.
        if (tagLink == null) {
            tagLink = new ArrayList<>();
        }
        return this.tagLink;
    }

}
