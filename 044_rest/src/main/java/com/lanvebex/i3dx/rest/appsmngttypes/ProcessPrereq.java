package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type ProcessPrereq of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessPrereq")
public class ProcessPrereq {

	protected List<Process> process;

	/**
	 * Never returns null: the list is created on first read and returned live, so callers add to
	 * it directly, as there is no setter.
	 */
	public List<Process> getProcess() {
		if (process == null) {
			process = new ArrayList<>();
		}
		return process;
	}
}
