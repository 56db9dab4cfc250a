package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type ErrorList of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ErrorList")
public class ErrorList {

	protected List<ErrorType> errors;

	/**
	 * Returns the live list and creates it on the first call. There is no setter, so callers add
	 * entries to the list this method returns.
	 */
	public List<ErrorType> getErrors() {
		if (errors == null) {
			errors = new ArrayList<>();
		}
		return errors;
	}
}
