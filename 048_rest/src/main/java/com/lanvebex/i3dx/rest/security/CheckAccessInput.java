package com.lanvebex.i3dx.rest.security;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p> Java class for anonymous complex type holding the platform, the user and the list of objects whose access is checked.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	    "platform",
	    "user",
	    "inputObjectList"
	})
@XmlRootElement(name = "checkAccessInput")
public class CheckAccessInput {

    // Marked required in the schema, but the setter accepts null without any check.
    @XmlElement(required = true)
    protected String platform;
    @XmlElement(required = true)
    protected String user;
    // Left null until first read; serialized in the order given by propOrder, after platform and
    // user.
    protected List<UriElem> inputObjectList;

    /**
     * Gets the value of the platform property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * Sets the value of the platform property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPlatform(String value) {
        this.platform = value;
    }

    /**
     * Gets the value of the user property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setUser(String value) {
        this.user = value;
    }

    /**
	 * Gets the value of the inputObjectList property. <p> * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
     * 							returned list will be present inside the JAXB object. This is why there is not a
     * 							<CODE>set</CODE> method for the inputObjectList property. <p> For example, to add a new item, do as follows:
     * 							<pre>
	 * getInputObjectList().add(newItem); </pre> <p> <p> Objects of the following type(s) are allowed in the list
	 * {@link UriElem }
     *
     */
    public List<UriElem> getInputObjectList() {
		// The list is created lazily, so an input with no inputObjectList elements still returns
		// an empty list rather than null.
		if (inputObjectList == null) {
	            inputObjectList = new ArrayList<UriElem>();
	        }
	        return this.inputObjectList;
	    }

}
