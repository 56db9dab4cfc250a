/*
 * Assembles the message part of a notification from an optional MessageNLS, an optional
 * MessageIcon and any number of MessageActions, and renders each part only when getJsonObject is
 * called.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashSet;
import java.util.Set;

public class NotifMessage {

	JsonObjectBuilder message;
	MessageIcon icon;
	MessageNLS nls;
	/**
	 * This is a HashSet, so adding the same MessageActions instance twice keeps one copy, and
	 * actions are written in hash order rather than insertion order.
	 */
	Set<MessageActions> actions = new HashSet<MessageActions>();

	public NotifMessage() {
		super();
	}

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

	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException {
		// The message builder is recreated here, so anything passed to setMessage is discarded.
		this.message = Json.createObjectBuilder();
		if (null != this.nls) {
			this.message.add("nls", this.nls.getJsonObject());
		}
		if (null != this.icon) {
			this.message.add("icon", this.icon.getJsonObject());
		}
		if (this.actions.size() > 0) {
			JsonArrayBuilder actionsJson = Json.createArrayBuilder();
			for (MessageActions ma : this.actions) {
				actionsJson.add(ma.getJsonObject());
			}
			this.message.add("actions", actionsJson);
		}

		return this.message;
	}

}
