package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Named type with field access. propOrder fixes the serialized order of these six elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompassAppRemoteit", propOrder = {
    "launcher",
    "exeName",
    "remoteLaunchInfos",
    "licenses",
    "remoteAppId",
    "title"
})
public class CompassAppRemoteit {

    @XmlElement(required = true)
    protected String launcher;
    @XmlElement(required = true)
    protected String exeName;
    @XmlElement(required = true)
    protected String remoteLaunchInfos;
    // required=true has no effect when unmarshalling. If the element is absent, getLicenses still
    // returns a new empty list.
    @XmlElement(required = true)
    protected List<CompassAppLicenses> licenses;
    @XmlElement(required = true)
    protected String remoteAppId;
    @XmlElement(required = true)
    protected String title;

    /**
     * Gets the value of the launcher property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLauncher() {
        return launcher;
    }

    /**
     * Sets the value of the launcher property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLauncher(String value) {
        this.launcher = value;
    }

    /**
     * Gets the value of the exeName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExeName() {
        return exeName;
    }

    /**
     * Sets the value of the exeName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExeName(String value) {
        this.exeName = value;
    }

    /**
     * Gets the value of the remoteLaunchInfos property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRemoteLaunchInfos() {
        return remoteLaunchInfos;
    }

    /**
     * Sets the value of the remoteLaunchInfos property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRemoteLaunchInfos(String value) {
        this.remoteLaunchInfos = value;
    }

    /**
     * Gets the value of the licenses property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the licenses property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLicenses().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompassAppLicenses }
     * 
     * 
     */
    public List<CompassAppLicenses> getLicenses() {
        // The list is created on first access, so callers add to it instead of replacing it.
        if (licenses == null) {
            licenses = new ArrayList<CompassAppLicenses>();
        }
        return this.licenses;
    }

    /**
     * Gets the value of the remoteAppId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRemoteAppId() {
        return remoteAppId;
    }

    /**
     * Sets the value of the remoteAppId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRemoteAppId(String value) {
        this.remoteAppId = value;
    }

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

}
