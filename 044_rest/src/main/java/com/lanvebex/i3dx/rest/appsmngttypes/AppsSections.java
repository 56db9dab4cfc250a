/*
 * Pairs a section title with one AppsList for XML binding; both elements are marked required in
 * the generated schema.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AppsSections", propOrder = { "sectionTitle", "appsList" })
public class AppsSections {
	@XmlElement(required = true)
	protected String sectionTitle;
	@XmlElement(required = true)
	protected AppsList appsList;

	public String getSectionTitle() {
		return sectionTitle;
	}
	
	public void setSectionTitle(String value) {
		this.sectionTitle = value;
	}

	// Returns null until setAppsList is called or the element is read, unlike the lazily created
	// lists in other types of this package.
	public AppsList getAppsList() {
		return appsList;
	}

	public void setAppsList(AppsList value) {
		this.appsList = value;
	}

}
