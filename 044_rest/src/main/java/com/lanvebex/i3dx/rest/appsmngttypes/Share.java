/*
 * Carries two optional Boolean flags that JAXB reads and writes straight from the fields, in the
 * order enabled then validation.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Share", propOrder = { "enabled", "validation" })
public class Share {

	// A wrapper Boolean, so an element missing from the input stays null instead of turning into
	// false.
	protected Boolean enabled;
	protected Boolean validation;
	
	public Boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public Boolean isValidation() {
		return validation;
	}
	public void setValidation(Boolean validation) {
		this.validation = validation;
	}
	
}
