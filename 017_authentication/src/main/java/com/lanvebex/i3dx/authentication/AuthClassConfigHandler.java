/*
 * Holds the values recorded during expression evaluation in a sorted map whose keys are stored
 * lower-cased, so get, put and has match keys ignoring case.
 */
package com.lanvebex.i3dx.authentication;

import java.util.TreeMap;

/***
 * Values collected while evaluating an authClassConfig expression, keyed case-insensitively.<br>
 ***/

public class AuthClassConfigHandler {

	private TreeMap<String, String> _map;

	public AuthClassConfigHandler() {
		super();
		this._map = new TreeMap<String, String>();
	}

	public String get(String key) {
		return this._map.get(key.toLowerCase());
	}

	public void put(String key, String value) {
		this._map.put(key.toLowerCase(), value);
	}

	public void clear() {
		this._map.clear();
	}

	public boolean has(String key) {
		return this._map.containsKey(key.toLowerCase());
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public TreeMap<String, String> getAll() {
		return this._map;
	}

}
