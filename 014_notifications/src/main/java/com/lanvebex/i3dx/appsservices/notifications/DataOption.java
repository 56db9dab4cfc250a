/*
 * Collects string key/value pairs in a map and returns a new JSON object builder holding them each
 * time one is asked for.
 */
package com.lanvebex.i3dx.appsservices.notifications;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class DataOption {

	JsonObjectBuilder dataJson;
	Map<String, String> dataValue = new HashMap<String, String>();

	public void addData(String key, String value) {
		// A repeated key replaces its earlier value, so each key appears only once in the JSON.
		this.dataValue.put(key, value);
	}

	public JsonObjectBuilder getJsonObject() {

		this.dataJson = Json.createObjectBuilder();
		for (Map.Entry<String, String> e : dataValue.entrySet()) {
			this.dataJson.add(e.getKey(), e.getValue());
		}
		return dataJson;

	}

}
