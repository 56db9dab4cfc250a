package com.lanvebex.i3dx.xmql.executeentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element ref="{http://www.3ds.com/xmql/query}execute" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "execute"
})
@XmlRootElement(name = "executeSequence")
public class ExecuteSequence {

    // Marked required in the schema, but an unmarshalled document with no execute elements leaves
    // this field null, so read it only through getExecute.
    @XmlElement(required = true)
    protected List<Execute> execute;

    /**
     * Gets the value of the execute property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the execute property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExecute().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Execute }
     */
    public List<Execute> getExecute() {
        // Lazy creation means the first call on an empty sequence returns an empty list rather
        // than null, and later calls return that same list.
        if (execute == null) {
            execute = new ArrayList<>();
        }
        // Callers add and remove items through this reference; there is no setter, so replacing
        // the list wholesale is not possible.
        return this.execute;
    }

}
