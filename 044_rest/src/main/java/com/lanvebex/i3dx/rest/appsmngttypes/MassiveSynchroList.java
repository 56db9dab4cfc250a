package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour anonymous complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="count" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="data" maxOccurs="unbounded"/>
 *         <element name="statuslist" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "count",
    "data",
    "statuslist"
})
@XmlRootElement(name = "MassiveSynchroList")
public class MassiveSynchroList {

    // count is a separate int and is not tied to the size of data; nothing here keeps the two in
    // step, so readers should not assume count equals getData().size().
    protected int count;
    // Elements are emitted in propOrder sequence: count, then every data entry, then every
    // statuslist entry; reordering propOrder changes the XML produced.
    @XmlElement(required = true)
    protected List<MassiveSynchroListEntry> data;
    @XmlElement(required = true)
    protected List<CoupleIDName> statuslist;

    /**
     * Obtient la valeur de la propriété count.
     * 
     */
    public int getCount() {
        return count;
    }

    /**
     * Définit la valeur de la propriété count.
     * 
     */
    public void setCount(int value) {
        this.count = value;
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
     * {@link MassiveSynchroListEntry }
     * 
     * 
     */
    public List<MassiveSynchroListEntry> getData() {
        // The list is created lazily, so getData never returns null, even when the document had no
        // data elements; callers add to the returned list instead of using a setter.
        if (data == null) {
            data = new ArrayList<MassiveSynchroListEntry>();
        }
        return this.data;
    }

    /**
     * Gets the value of the statuslist property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the statuslist property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStatuslist().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CoupleIDName }
     * 
     * 
     */
    public List<CoupleIDName> getStatuslist() {
        // Same lazy creation as getData: an absent statuslist yields an empty list, not null, and
        // the first call fixes which list instance later calls return.
        if (statuslist == null) {
            statuslist = new ArrayList<CoupleIDName>();
        }
        return this.statuslist;
    }

}
