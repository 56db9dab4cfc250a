/*
 * Builds an event JSON object of the form {type, options}, where options gathers a topic, a data
 * object and any extra string entries as they are added.
 */
package com.lanvebex.i3dx.appsservices.notifications;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class Event {

	JsonObjectBuilder eventJson;
	String type;
	JsonObjectBuilder eventOption;

	public Event(String type) {
		this.type = type;
		this.eventOption = Json.createObjectBuilder();

	}

	public void setTopic(String topic) {

		this.eventOption.add("topic", topic);

	}

	public void setData(DataOption data) {

		// The data is turned into JSON at this call, so pairs added to the DataOption afterwards
		// do not reach this event.
		this.eventOption.add("data", data.getJsonObject());

	}

	public void addOption(String key, String value) {

		this.eventOption.add(key, value);

	}

	public JsonObjectBuilder getJsonObject() {
		this.eventJson = Json.createObjectBuilder();
		this.eventJson.add("type", this.type);
		this.eventJson.add("options", this.eventOption);
		return this.eventJson;
	}

}
