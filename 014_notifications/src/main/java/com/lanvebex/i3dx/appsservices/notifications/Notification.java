/*
 * Produces the top-level notification payload by combining type, target users, message and service
 * into one object. That object becomes the only element of an items array. The message and service
 * JSON are built from their own classes when getJsonObject runs, so type, message and service must
 * all be set beforehand.
 */
package com.lanvebex.i3dx.appsservices.notifications;

import java.util.HashSet;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class Notification {

	protected NotifType type;

	public static enum NotifType {
		NOTIF_UI, NOTIF_SYSTEM
	};

	protected JsonObjectBuilder notificationJson;
	/**
	 * Each user is kept once, and the users_target array may not follow the order of addUser
	 * calls.
	 */
	protected Set<String> users_target = new HashSet<>();
	protected NotifMessage message;
	protected NotificationService service;

	public NotifType getType() {
		return type;
	}

	public void setType(NotifType type) {
		this.type = type;
	}

	public NotifMessage getMessage() {
		return message;
	}

	public void addUser(String user) {
		this.users_target.add(user);
	}

	public void setMessage(NotifMessage message) {
		this.message = message;
	}

	public NotificationService getService() {
		return service;
	}

	public void setService(NotificationService service) {
		this.service = service;
	}

	public JsonObjectBuilder getJsonObject() {

		this.notificationJson = Json.createObjectBuilder();
		this.notificationJson.add("type", this.type.toString());
		JsonArrayBuilder usersArray = Json.createArrayBuilder();
		for (String u : users_target) {
			usersArray.add(u);
		}
		this.notificationJson.add("users_target", usersArray);
		this.notificationJson.add("message", this.message.getJsonObject());
		this.notificationJson.add("service", this.service.getJsonObject());

		JsonArrayBuilder itemsArray = Json.createArrayBuilder().add(this.notificationJson);

		// The result has the shape {items:[{type, users_target, message, service}]}.
		return Json.createObjectBuilder().add("items", itemsArray);

	}

}
