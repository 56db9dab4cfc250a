/*
 * Pairs a string id and tag with an int count, bound to XML field by field; the setters store
 * whatever they are given.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CoupleIDTagCount of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoupleIDTagCount")
public class CoupleIDTagCount {

	protected String id;
	protected String tag;
	/**
	 * Int, not Integer, so an absent count reads back as 0 and cannot be told apart from an
	 * explicit zero.
	 */
	protected int count;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String value) {
		this.tag = value;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		this.count = value;
	}
}
