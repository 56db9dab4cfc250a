/*
 * Holds three integer counts bound by JAXB directly through the fields, so the accessors just read
 * or write them without checks.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type PlatformAvailability of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlatformAvailability")
public class PlatformAvailability {

	/**
	 * An absent element leaves each count at 0, which reads the same as an explicit zero.
	 */
	protected int total;
	protected int free;
	protected int casual;

	public int getTotal() {
		return total;
	}

	public void setTotal(int value) {
		this.total = value;
	}

	public int getFree() {
		return free;
	}

	public void setFree(int value) {
		this.free = value;
	}

	public int getCasual() {
		return casual;
	}

	public void setCasual(int value) {
		this.casual = value;
	}
}
