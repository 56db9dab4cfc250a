/*
 * Carries a results count and a list of Platform entries for XML binding, with the elements
 * written in that order.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AppsCompatiblePlatform", propOrder = { "results", "platform" })
public class AppsCompatiblePlatform {

	protected int results;
	@XmlElement(required = true)
	protected List<Platform> platform;

	public int getResults() {
		return results;
	}

	public void setResults(int value) {
		this.results = value;
	}

	// Creates the list on first call and returns it live, so callers add entries through it; there
	// is no setter.
	public List<Platform> getPlatform() {
		if (platform == null) {
			platform = new ArrayList<Platform>();
		}
		return this.platform;
	}

}
