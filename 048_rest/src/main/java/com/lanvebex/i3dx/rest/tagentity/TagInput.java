package com.lanvebex.i3dx.rest.tagentity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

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
 *         &lt;element name="subject" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="literals" type="tagBase" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="objects" type="tagBase" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"subject", "literals", "objects"})
@XmlRootElement(name = "tagInput")
public class TagInput {

    // Each list maps to a repeated element with no wrapper: one subject, literals or objects
    // element per entry, in that order. All are optional, and a field stays null until data is
    // unmarshalled or its getter is called.
    protected List<String> subject;
    protected List<TagBase> literals;
    protected List<TagBase> objects;

    /**
     * Gets the value of the subject property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the subject property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getSubject().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getSubject() {
        // Lazy creation means the getter never returns null. Since there is no setter, callers
        // fill the returned list in place.
        if (subject == null) {
            subject = new ArrayList<String>();
        }
        return this.subject;
    }

    /**
     * Gets the value of the literals property.
     *
     * @return live list of
     *         {@link TagBase }
     */
    public List<TagBase> getLiterals() {
        if (literals == null) {
            // Entries are TagBase or its ETag/ITag subclasses. An empty list marshals to no
            // literals elements.
            literals = new ArrayList<>();
        }
        return literals;
    }

    /**
     * Gets the value of the objects property.
     * @return live list of
     *         {@link TagBase }
     */
    public List<TagBase> getObjects() {
        if (objects == null) {
            objects = new ArrayList<>();
        }
        return objects;
    }

}
