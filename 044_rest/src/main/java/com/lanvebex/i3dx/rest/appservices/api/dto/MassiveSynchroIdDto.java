package com.lanvebex.i3dx.rest.appservices.api.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Answer of POST /api/v1/massive/synchro: the id of the started massive synchro, a status
 * (0 all input lines taken, 1 some rejected) and a message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "MassiveSynchroId")
public class MassiveSynchroIdDto {

	/**
	 * With FIELD access, JAXB binds these fields by name, so renaming one changes the serialized
	 * element.
	 */
	protected int status;
	protected String massiveSynchroId;
	protected String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public String getMassiveSynchroId() {
		return massiveSynchroId;
	}

	public void setMassiveSynchroId(String value) {
		this.massiveSynchroId = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}
}
