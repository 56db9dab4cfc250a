/*
 * Defines a JAXB data holder pairing an int status with a list of SynchroStatus results. The
 * fields are bound directly, and the result list is created on first access through its getter.
 */
package com.lanvebex.i3dx.rest.appservices.api.dto;

import com.lanvebex.i3dx.appsservices.synchro.SynchroStatus;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MassiveSynchro", propOrder = {
    "status",
    "result"
})
public class MassiveSynchroStatusDto {

	// As a primitive it is 0 until setStatus is called, and it can never be absent.
	@XmlElement(required = true)
	protected int status;
	@XmlElement(required = true)
	protected List<SynchroStatus> result;

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	// Returns the live list, so callers add results through it instead of through a setter.
	public List<SynchroStatus> getResult() {
		if (result == null) {
			result = new ArrayList<>();
		}
		return result;
	}

}
