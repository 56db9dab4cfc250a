package com.lanvebex.i3dx.appsservices.dto;

import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Output: List of environment with errors between users and links list.
 *
 * <pre>
 * &lt;complexType name="GrantLicenseUser"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;element name="ok" type="{http://www.w3.org/2001/XMLSchema}List"/&gt;
 * &lt;element name="ko" type="{http://www.w3.org/2001/XMLSchema}List"/&gt;
 * &lt;element name="owned" type="{http://www.w3.org/2001/XMLSchema}List"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GrantLicenseUser", propOrder = {
        "id",
        "ok",
        "ko",
        "owned",
		"synchro"
})
public class GrantLicenseUser {

    // Each user entry is keyed by id; ok, ko and owned hold String entries for that user.
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected List<String> ok;
    @XmlElement(required = true)
    protected List<String> ko;
    @XmlElement(required = true)
    protected List<String> owned;
    // Not marked required and may be null until set; getSynchro hides that by falling back to
    // NOT_STARTED.
    protected UserPushRequestSender.RESULT synchro;

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * OK element
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ok property.
     * </p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getOk().add(newItem);
     * </pre>
     * </p>
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Object }
     * {@link String }
     *
     *
     * @return list of string
     */
    public List<String> getOk() {
        if (ok == null)
            ok = new ArrayList<>();
        return ok;
    }

    /**
     * KO element
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ko property.
     * </p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getKo().add(newItem);
     * </pre>
     * </p>
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Object }
     * {@link String }
     *
     *
     * @return list of string
     */
    public List<String> getKo() {
        if (ko == null)
            ko = new ArrayList<>();
        return ko;
    }

    /**
     * Owned element
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the owned property.
     * </p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getOwned().add(newItem);
     * </pre>
     * </p>
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Object }
     * {@link String }
     *
     *
     * @return list of string
     */
    public List<String> getOwned() {
        if (owned == null)
            owned = new ArrayList<>();
        return owned;
    }
	
	// Reading the value also stores NOT_STARTED when it is null, so a getter call changes the
	// field.
	public UserPushRequestSender.RESULT getSynchro() {
		if (synchro == null)
			synchro = UserPushRequestSender.RESULT.NOT_STARTED;
		return synchro;
	}

	// Passing null is allowed; the next getSynchro call turns it back into NOT_STARTED.
	public void setSynchro(UserPushRequestSender.RESULT synchro) {
		this.synchro = synchro;
	}

	// Goes through the getters, so printing also creates empty lists and sets synchro to
	// NOT_STARTED when they are null.
	@Override
	public String toString() {
		return "GrantLicenseUser{" +
				"id=" + getId() +
				", ok=" + getOk() +
				", ko=" + getKo() +
				", owned=" + getOwned() +
				", synchro=" + getSynchro().name() +
				'}';
	}
}
