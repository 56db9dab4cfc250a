/*
 * Builds an action JSON object {type, options} whose options hold a label object and an event
 * object.
 */
package com.lanvebex.i3dx.appsservices.notifications;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class MessageActions {

	JsonObjectBuilder actionsJson;
	String type;
	JsonObjectBuilder actionOption;

	public MessageActions(String type) {
		this.type = type;
		this.actionOption = Json.createObjectBuilder();

	}

	public void setLabel(JsonObjectBuilder label) {

		this.actionOption.add("label", label);

	}

	public void setEvent(Event event) {

		// The event's JSON is taken now, so later changes to the Event, such as a new topic, are
		// not reflected in this action.
		this.actionOption.add("event", event.getJsonObject());

	}

	public JsonObjectBuilder getJsonObject() {

		this.actionsJson = Json.createObjectBuilder();
		this.actionsJson.add("type", this.type);
		this.actionsJson.add("options", this.actionOption);

		return this.actionsJson;
	}

}
