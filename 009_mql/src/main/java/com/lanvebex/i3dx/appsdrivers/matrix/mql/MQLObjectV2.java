/*
 * Holds an object's identity, with empty strings where unset, and a map from cleaned attribute
 * names to value lists that grows through the attribute setters.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MQLObjectV2 {

	private final String adminType;
	private final String type;
	private final String name;
	private final String revision;

	@Override
	public String toString() {
		return "MQLObjectV2 [adminType=" + adminType + ", type=" + type + ", name=" + name + ", revision=" + revision
				+ ", attributes=" + attributes + "]";
	}

	private final Map<String, List<String>> attributes;

	public MQLObjectV2() {
		this("", "");
	}

	public MQLObjectV2(String adminType, String name) {
		this(adminType, "", name, "");
	}

	public MQLObjectV2(String adminType, String type, String name, String rev) {
		super();
		this.adminType = adminType;
		this.type = type;
		this.name = name;
		this.revision = rev;
		this.attributes = new HashMap<>();
	}

	public String name() {
		return name;
	}

	public String boType() {
		return type;
	}

	public Object type() {
		return adminType;
	}

	public boolean hasAttribute(String attribute) {
		return attributes.containsKey(attribute);
	}

	/**
	 * Replaces any list already stored for the cleaned key.
	 */
	public MQLObjectV2 attribute(String raw, List<String> val) {
		String key = clean(raw);
		this.attributes.put(key, val);
		return this;
	}

	/**
	 * Appends instead of replacing, creating the list on first use, so raw and cleaned forms of a
	 * name share one list.
	 */
	public MQLObjectV2 attribute(String raw, String val) {
		String key = clean(raw);
		if (!hasAttribute(key)) {
			attribute(key, new ArrayList<String>());
		}
		this.attributes.get(key).add(val);
		return this;
	}

	public List<String> attribute(String key) {
		return this.attributes.get(key);
	}

	/**
	 * Throws NullPointerException for an unknown key and IndexOutOfBoundsException for an empty
	 * list.
	 */
	public String attributeAsString(String key) {
		return this.attributes.get(key).get(0);
	}

	public List<String> attributeAsList(String key) {
		return this.attributes.get(key);
	}

	private String clean(String e) {
		// "to.attribute[Weight].value" becomes "Weight"; names with brackets inside the value or
		// other forms are returned unchanged.
		return e.replaceAll(".*(attribute|column)\\[([^\\[\\]]+)\\](\\.value|\\.generic)?$", "$2");
	}
}
