/*
 * Root element CStorageList holding a success flag, a result count and the CStorage entries, bound
 * through the fields.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type CStorageList of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "CStorageList")
public class CStorageList {

	protected boolean success;
	/**
	 * Set separately; nothing here keeps it equal to the size of the cstorage list.
	 */
	protected int results;
	protected List<CStorage> cstorage;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean value) {
		this.success = value;
	}

	public int getResults() {
		return results;
	}

	public void setResults(int value) {
		this.results = value;
	}

	/**
	 * Created on first call; callers fill the returned live list, as there is no setter.
	 */
	public List<CStorage> getCstorage() {
		if (cstorage == null) {
			cstorage = new ArrayList<>();
		}
		return cstorage;
	}
}
