package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Anonymous type exposed only as the CompassLicenses root element, with field binding and a fixed
 * element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "code",
    "message",
    "cloud",
    "about",
    "env",
    "installationPaths"
})
@XmlRootElement(name = "CompassLicenses")
public class CompassLicenses {

    // An absent code element reads as 0, which is indistinguishable from an explicit 0.
    protected int code;
    @XmlElement(required = true)
    protected String message;
    protected boolean cloud;
    @XmlElement(required = true)
    protected List<CompassLicensesAbout> about;
    @XmlElement(required = true)
    protected List<CompassLicensesEnv> env;
    // Each path becomes its own repeated installationPaths element when marshalled.
    @XmlElement(required = true)
    protected List<String> installationPaths;

    /**
     * Gets the value of the code property.
     * 
     */
    public int getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     * 
     */
    public void setCode(int value) {
        this.code = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the cloud property.
     * 
     */
    public boolean isCloud() {
        return cloud;
    }

    /**
     * Sets the value of the cloud property.
     * 
     */
    public void setCloud(boolean value) {
        this.cloud = value;
    }

    /**
     * Gets the value of the about property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the about property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAbout().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassLicensesAbout }
     * 
     * 
     */
    public List<CompassLicensesAbout> getAbout() {
        // The getter creates the list lazily and hands out the live instance. Calling it on an
        // otherwise empty object still marshals no about elements.
        if (about == null) {
            about = new ArrayList<CompassLicensesAbout>();
        }
        return this.about;
    }

    /**
     * Gets the value of the env property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the env property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEnv().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassLicensesEnv }
     * 
     * 
     */
    public List<CompassLicensesEnv> getEnv() {
        if (env == null) {
            env = new ArrayList<CompassLicensesEnv>();
        }
        return this.env;
    }

    /**
     * Gets the value of the installationPaths property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the installationPaths property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInstallationPaths().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getInstallationPaths() {
        // The getter creates this list lazily as well, so callers get an empty list rather than
        // null when no paths were sent.
        if (installationPaths == null) {
            installationPaths = new ArrayList<String>();
        }
        return this.installationPaths;
    }

}
