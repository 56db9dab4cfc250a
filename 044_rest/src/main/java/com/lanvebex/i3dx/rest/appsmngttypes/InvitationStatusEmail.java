/*
 * Per-address entry inside InvitationStatus: email and uid strings, an int code, a message and a
 * success flag, each bound to XML directly from its field with no checks between them.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type InvitationStatusEmail of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvitationStatusEmail")
public class InvitationStatusEmail {

	protected String email;
	protected String uid;
	protected int code;
	protected String message;
	/**
	 * Nothing here derives success from code; the two are set separately, and they default to
	 * false and 0 when absent from the XML.
	 */
	protected boolean success;

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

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

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean value) {
		this.success = value;
	}
}
