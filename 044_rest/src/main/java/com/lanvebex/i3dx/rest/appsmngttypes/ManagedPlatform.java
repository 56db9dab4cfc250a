/*
 * Describes one entry of ManagedPlatformList: string identifiers, several flags, an unread
 * counter, an optional ExportInfos and a list of CoupleIDNameAvailableString locations, all bound
 * to XML through the fields. Platform declares many of the same members, but the two classes share
 * no code, so a change to one is not seen by the other.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type ManagedPlatform of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagedPlatform")
public class ManagedPlatform {

	protected String id;
	protected String displayName;
	protected String swym;
	protected boolean platform;
	protected boolean selfexp;
	/**
	 * The only boxed field here: it stays null when the element is absent, whereas
	 * crossCompanyExtended falls back to false.
	 */
	protected Boolean crossCompany;
	protected boolean crossCompanyExtended;
	protected int unread;
	protected ExportInfos exportInfos;
	protected List<CoupleIDNameAvailableString> locations;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getSwym() {
		return swym;
	}

	public void setSwym(String value) {
		this.swym = value;
	}

	public boolean isPlatform() {
		return platform;
	}

	public void setPlatform(boolean value) {
		this.platform = value;
	}

	public boolean isSelfexp() {
		return selfexp;
	}

	public void setSelfexp(boolean value) {
		this.selfexp = value;
	}

	/**
	 * Returns the Boolean as is, so a caller that unboxes it into a boolean gets a
	 * NullPointerException when it was never set.
	 */
	public Boolean isCrossCompany() {
		return crossCompany;
	}

	public void setCrossCompany(Boolean value) {
		this.crossCompany = value;
	}

	public boolean isCrossCompanyExtended() {
		return crossCompanyExtended;
	}

	public void setCrossCompanyExtended(boolean value) {
		this.crossCompanyExtended = value;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int value) {
		this.unread = value;
	}

	public ExportInfos getExportInfos() {
		return exportInfos;
	}

	public void setExportInfos(ExportInfos value) {
		this.exportInfos = value;
	}

	public List<CoupleIDNameAvailableString> getLocations() {
		if (locations == null) {
			locations = new ArrayList<>();
		}
		return locations;
	}
}
