/*
 * Root element ManagedPlatformList that pairs a success flag and an int code with a list of
 * ManagedPlatform entries, so one unmarshal yields every platform with its nested locations and
 * export info.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type ManagedPlatformList of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ManagedPlatformList")
public class ManagedPlatformList {

	protected boolean success;
	protected int code;
	protected List<ManagedPlatform> platforms;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean value) {
		this.success = value;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int value) {
		this.code = value;
	}

	/**
	 * Created empty on first access and returned live; there is no setter, so filling the list
	 * means adding to this result.
	 */
	public List<ManagedPlatform> getPlatforms() {
		if (platforms == null) {
			platforms = new ArrayList<>();
		}
		return platforms;
	}
}
