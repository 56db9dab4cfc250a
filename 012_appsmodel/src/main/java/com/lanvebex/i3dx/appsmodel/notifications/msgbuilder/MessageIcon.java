/*
 * Describes a message icon as a JSON object with a type and data, where data is either a plain
 * string or an object holding service and uri, depending on which constructor was used.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

public class MessageIcon {
	private String type;
	// either data string or data Object
	private String dataString;
	JsonObject iconData;
	private JsonObjectBuilder iconJson;

	public MessageIcon(String type, String data) {
		super();
		this.type = type;
		this.dataString = data;
	}

	public MessageIcon(String type, String service, String uri) {
		super();
		this.type = type;
		var buildObj = Json.createObjectBuilder();
		buildObj.add("service",service);
		buildObj.add("uri", uri);
		this.iconData = buildObj.build();		
	}

	public String getType() {
		return type;
	}

	public String getData() {
		return dataString;
	}

	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException {
		if (null == this.type) {
			throw new NotificationBuilderException("type and data are mandatory fields and must be set");
		}
		this.iconJson = Json.createObjectBuilder();
		this.iconJson.add("type", this.type);

		// The string form is checked first, so when both dataString and iconData are set only the
		// string is written; with neither, rendering fails.
		if (null != this.dataString) {
			this.iconJson.add("data", dataString);
		} else if (null != this.iconData)
			this.iconJson.add("data", this.iconData);
		else {
			throw new NotificationBuilderException("data is a mandatory field and must be set");
		}
		return this.iconJson;
	}
}
