/*
 * One list row with string id, name, filename and manager, a nested User admin, and three ints:
 * status, count and successcount. Each field maps straight to an XML element; the class computes
 * nothing from them.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type MassiveSynchroListEntry of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MassiveSynchroListEntry")
public class MassiveSynchroListEntry {

	protected String id;
	protected String name;
	protected String filename;
	protected String manager;
	/**
	 * A nested object rather than text, so it is null until set or unmarshalled and is left out of
	 * the output while null.
	 */
	protected User admin;
	protected int status;
	/**
	 * Nothing here keeps successcount at or below count; with count 10 and successcount 7, any
	 * difference such as 10 - 7 = 3 is left to callers to work out.
	 */
	protected int count;
	protected int successcount;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String value) {
		this.filename = value;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String value) {
		this.manager = value;
	}

	public User getAdmin() {
		return admin;
	}

	public void setAdmin(User value) {
		this.admin = value;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		this.count = value;
	}

	public int getSuccesscount() {
		return successcount;
	}

	public void setSuccesscount(int value) {
		this.successcount = value;
	}
}
