/*
 * JAXB-bound result holding a code, a message, a user name, a count and a list of EnvToS entries.
 * FIELD access marshals the fields directly. The scalars have getter and setter pairs, while the
 * list has only a getter.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type UserToS of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UserToS")
public class UserToS {

	protected int code;
	protected String message;
	protected String user;
	protected int count;
	protected List<EnvToS> tos;

	public int getCode() {
		return code;
	}

	public void setCode(int value) {
		this.code = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String value) {
		this.user = value;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		this.count = value;
	}

	/**
	 * Creates the list on the first call and returns that same instance afterwards. Callers add
	 * entries to it in place, because no setter replaces it.
	 */
	public List<EnvToS> getTos() {
		if (tos == null) {
			tos = new ArrayList<>();
		}
		return tos;
	}
}
