/*
 * Wraps a list of license strings that are bound to repeated license elements.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserLicenses", propOrder = { "license" })
public class UserLicenses {

	@XmlElement(required = true)
	protected List<String> license;

	// Creates the list on first call and returns it live; add entries through it, because there is
	// no setter.
	public List<String> getLicense() {
		if (license == null) {
			license = new ArrayList<String>();
		}
		return this.license;
	}
	
}
