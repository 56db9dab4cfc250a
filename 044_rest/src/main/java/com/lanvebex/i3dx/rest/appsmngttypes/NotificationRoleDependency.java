package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour NotificationRoleDependency complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="NotificationRoleDependency">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="empty" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="and" type="NotificationRoleDependencyElement" maxOccurs="unbounded"/>
 *         <element name="or" type="NotificationRoleDependencyOR" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationRoleDependency", propOrder = {
    "empty",
    "type",
    "and",
    "or"
})
public class NotificationRoleDependency {

    // This primitive defaults to false when the element is missing, so an absent flag reads the
    // same as an explicit false.
    protected boolean empty;
    @XmlElement(required = true)
    protected String type;
    // The fields and and or take their XML names from the field names, so renaming either field
    // changes the element name on the wire and must be matched in propOrder.
    @XmlElement(required = true)
    protected List<NotificationRoleDependencyElement> and;
    @XmlElement(required = true)
    protected List<NotificationRoleDependencyOR> or;

    /**
     * Obtient la valeur de la propriété empty.
     * 
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Définit la valeur de la propriété empty.
     * 
     */
    public void setEmpty(boolean value) {
        this.empty = value;
    }

    /**
     * Obtient la valeur de la propriété type.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Définit la valeur de la propriété type.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the and property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the and property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAnd().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NotificationRoleDependencyElement }
     * 
     * 
     */
    public List<NotificationRoleDependencyElement> getAnd() {
        // Lazily creating the list means getAnd never returns null; an unmarshalled object without
        // and elements reports an empty list.
        if (and == null) {
            and = new ArrayList<NotificationRoleDependencyElement>();
        }
        return this.and;
    }

    /**
     * Gets the value of the or property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the or property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOr().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NotificationRoleDependencyOR }
     * 
     * 
     */
    public List<NotificationRoleDependencyOR> getOr() {
        // Same as getAnd: the or list is created on first access, so callers can add to it
        // directly and never see null.
        if (or == null) {
            or = new ArrayList<NotificationRoleDependencyOR>();
        }
        return this.or;
    }

}
