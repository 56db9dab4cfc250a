/*
 * Carries three strings, name, env and direnv, as the CatEnvDetails XML type. JAXB binds the
 * fields directly, and because the setters store values unchecked, any field may be null or empty.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CatEnvDetails of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CatEnvDetails")
public class CatEnvDetails {

	protected String name;
	protected String env;
	protected String direnv;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String value) {
		this.env = value;
	}

	public String getDirenv() {
		return direnv;
	}

	public void setDirenv(String value) {
		this.direnv = value;
	}
}
