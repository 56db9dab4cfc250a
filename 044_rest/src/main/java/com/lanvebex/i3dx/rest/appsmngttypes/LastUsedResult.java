/*
 * Root element LastUsedResult, holding two strings written as cstorage then cspace. It uses the
 * jakarta.xml.bind annotations, so it binds under a Jakarta XML Binding runtime, and both elements
 * are marked required in the generated schema.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cstorage", "cspace" })
@XmlRootElement(name = "LastUsedResult")
public class LastUsedResult {
	@XmlElement(required = true)
	protected String cstorage;
	@XmlElement(required = true)
	protected String cspace;

	public String getCstorage() {
		return cstorage;
	}
	
	public void setCstorage(String value) {
		this.cstorage = value;
	}

	public String getCspace() {
		return cspace;
	}

	public void setCspace(String value) {
		this.cspace = value;
	}

}
