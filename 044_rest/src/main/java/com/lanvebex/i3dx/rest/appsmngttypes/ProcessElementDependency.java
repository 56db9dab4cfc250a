package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder places empty and type before the two lists; JAXB writes and reads elements in this
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessElementDependency", propOrder = {
                                                                             "empty",
                                                                             "type",
                                                                             "and",
                                                                             "or"
                })
public class ProcessElementDependency {

	// empty is a plain stored flag; isEmpty() does not inspect the and or or lists, so it can
	// disagree with their contents.
	protected boolean empty;
	@XmlElement(required = true)
	protected String type;
	// and and or are Java keyword-like names only in spirit; they are legal identifiers and also
	// serve as the XML element names.
	@XmlElement(required = true)
	protected List<ProcessElementDependencyElement> and;
	@XmlElement(required = true)
	protected List<ProcessElementDependencyOR> or;

	/**
	 * Gets the value of the empty property.
	 * 
	 */
	public boolean isEmpty() {
		return empty;
	}

	/**
	 * Sets the value of the empty property.
	 * 
	 */
	public void setEmpty(boolean value) {
		this.empty = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Gets the value of the and property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the and property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getAnd().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ProcessElementDependencyElement }
	 * 
	 * 
	 */
	public List<ProcessElementDependencyElement> getAnd() {
		// Returning a created empty list instead of null lets callers add items without a null
		// check; the list returned is the one held by this object.
		if (and == null) {
			and = new ArrayList<ProcessElementDependencyElement>();
		}
		return this.and;
	}

	/**
	 * Gets the value of the or property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the or property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getOr().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ProcessElementDependencyOR }
	 * 
	 * 
	 */
	public List<ProcessElementDependencyOR> getOr() {
		// Same lazy creation as getAnd(), so a dependency with no or element still yields an
		// empty, modifiable list.
		if (or == null) {
			or = new ArrayList<ProcessElementDependencyOR>();
		}
		return this.or;
	}

}
