package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type LastObject of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LastObject")
public class LastObject {

	/**
	 * Three strings stored as received. This class neither relates ctx or env to id nor checks any
	 * of them.
	 */
	protected String id;
	protected String ctx;
	protected String env;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getCtx() {
		return ctx;
	}

	public void setCtx(String value) {
		this.ctx = value;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String value) {
		this.env = value;
	}
}
