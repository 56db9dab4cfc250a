/*
 * Builds one action as a JSON object of type and options, where options gathers the label, an
 * optional actioned label and the rendered Event. Setters write into the options builder at once,
 * while the Event is only kept and is rendered when getJsonObject runs.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class MessageActions {

	public enum ActionType {
		button, link, system;
	}

	ActionType type;
	JsonObjectBuilder actionOption;
	Event event;
	JsonObjectBuilder actionsJson;

	public MessageActions(ActionType type) {
		super();
		this.type = type;
		this.actionOption = Json.createObjectBuilder();
	}

	public void setLabel(JsonObjectBuilder nls) {
		actionOption.add("label", nls); // label given in "MessageNLS" format
	}

	public void setLabel(String label) {
		actionOption.add("label", label);
	}

	public void setActioned_Label(String label) {
		actionOption.add("actioned_label", label);
	}

	public void setEvent(Event _event) {
		this.event = _event;
	}

	public void setEvent(String _event) {
		actionOption.add("event", _event);
	}

	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException {
		if (null == this.type || null == this.actionOption || null == this.event) {
			throw new NotificationBuilderException(
					"type, actionOption and event are mandatory fields and must be set");
		}
		this.actionsJson = Json.createObjectBuilder();
		this.actionsJson.add("type", this.type.name());
		// The rendered Event replaces any string set by setEvent(String), because a JSON object
		// builder keeps only the last value for a name.
		this.actionOption.add("event", this.event.getJsonObject());
		this.actionsJson.add("options", this.actionOption);
		return this.actionsJson;
	}

}
