/*
 * Builds an nls JSON object holding a message key under msg and a data object of string key/value
 * pairs.
 */
package com.lanvebex.i3dx.appsservices.notifications;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class MessageNLS {

	JsonObjectBuilder nlsJson;
	String nodeNLS;
	JsonObjectBuilder nlsDatajson;

	public MessageNLS(String node) {
		this.nodeNLS = node;
		this.nlsDatajson = Json.createObjectBuilder();
	}

	public void addData(String key, String value) {
		// Adding a key that is already present replaces its earlier value in the data object.
		this.nlsDatajson.add(key, value);
	}

	public JsonObjectBuilder getJsonObject() {
		this.nlsJson = Json.createObjectBuilder();
		this.nlsJson.add("msg", this.nodeNLS);
		this.nlsJson.add("data", this.nlsDatajson);

		return this.nlsJson;

	}

}
