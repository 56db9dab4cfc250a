/*
 * Assembles the message part of a notification from an nls object, an icon object and, when any
 * were added, an array of action objects.
 */
package com.lanvebex.i3dx.appsservices.notifications;

import java.util.HashSet;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class NotifMessage {

	JsonObjectBuilder message;
	MessageIcon icon;
	MessageNLS nls;
	/**
	 * MessageActions has no equals, so the set only drops the same instance added twice, and the
	 * actions array has no fixed order.
	 */
	Set<MessageActions> actions = new HashSet<>();

	public JsonObjectBuilder getMessage() {
		return message;
	}

	public void setMessage(JsonObjectBuilder message) {
		this.message = message;
	}

	public MessageIcon getIcon() {
		return icon;
	}

	public void setIcon(MessageIcon icon) {
		this.icon = icon;
	}

	public void addAction(MessageActions action) {
		this.actions.add(action);
	}

	public MessageNLS getNls() {
		return nls;
	}

	public void setNls(MessageNLS nls) {
		this.nls = nls;
	}

	/**
	 * Both nls and icon must be set first or this throws a NullPointerException, and each call
	 * overwrites the message field with a new builder.
	 */
	public JsonObjectBuilder getJsonObject() {
		this.message = Json.createObjectBuilder();
		this.message.add("nls", this.nls.getJsonObject());
		this.message.add("icon", this.icon.getJsonObject());
		// With no actions the key is left out entirely instead of being sent as an empty array.
		if (this.actions.size() > 0) {
			JsonArrayBuilder actionsArray = Json.createArrayBuilder();
			for (MessageActions a : actions) {
				actionsArray.add(a.getJsonObject());
			}
			this.message.add("actions", actionsArray);
		}

		return this.message;

	}

}
