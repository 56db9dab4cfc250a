/*
 * Holds three strings, fileName, state and lastModified, bound to XML through the fields;
 * lastModified is kept as text, so no date parsing or format check happens here, and both
 * ManagedPlatform and Platform embed this type.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type ExportInfos of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExportInfos")
public class ExportInfos {

	protected String fileName;
	protected String state;
	protected String lastModified;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String value) {
		this.fileName = value;
	}

	public String getState() {
		return state;
	}

	public void setState(String value) {
		this.state = value;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String value) {
		this.lastModified = value;
	}
}
