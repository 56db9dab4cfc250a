/*
 * Holds a message key and its substitution values and renders them as msg and data; each value is
 * either a plain string or a rendered MessageLink object.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class MessageNLS {

	String nodeNLS;
	JsonObjectBuilder nlsJson;
	JsonObjectBuilder nlsDatajson;

	public MessageNLS(String node) {
		super();
		nodeNLS = node;
		nlsDatajson = Json.createObjectBuilder();
	}

	public void addData(String k, String v) {
		// Adding the same key twice keeps only the later value in the data object.
		nlsDatajson.add(k, v);
	}
	
	public void addData(String k, MessageLink link) throws NotificationBuilderException {
		nlsDatajson.add(k, link.getJsonObject());
	}

	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException {
		if (null == this.nodeNLS || null == this.nlsDatajson) {
			throw new NotificationBuilderException("data and msg are mandatory fields and must be set");
		}
		
		nlsJson = Json.createObjectBuilder();
		nlsJson.add("msg", this.nodeNLS);
		nlsJson.add("data", this.nlsDatajson);		
		return nlsJson;
	}
}
