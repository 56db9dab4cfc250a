/*
 * Builds the request body that sends one notification: it checks the kind, the message and the
 * targets, writes them with the optional platform id and service, adds mail fields for UI and mail
 * kinds when an email is set, and wraps the result as the only item of an items array next to a
 * debug flag. Targets are collected into sets before rendering, and the message, service and email
 * are rendered only by getJsonObject.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashSet;
import java.util.Set;

public class Notification {
		public enum NotifType{
			NOTIF_UI,
	        NOTIF_MAIL,
	        NOTIF_SYSTEM,
	        PUSH_NOTIFICATIONID;}

  protected NotifType type;
  
  /**
   * Target sets drop duplicates, so adding the same user twice yields one entry, and the arrays
   * are written in the set's iteration order.
   */
  protected Set<String> users_target = new HashSet<String>();
  protected Set<String> uuids_target = new HashSet<String>();
  protected Set<String> users_groups = new HashSet<String>();
  protected String platformId;
  protected NotifMessage message;
  protected NotificationService service;
  protected NotificationEmail email;
  
  private final static String MAIL_SENDER = "DS";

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

public void addUuid(String uuid) {
	this.uuids_target.add(uuid);
}

public String getPlatformId() {
	return platformId;
}

public void setPlatformId(String platformId) {
	this.platformId = platformId;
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

public NotificationEmail getEmail() {
	return email;
}

public void setEmail(NotificationEmail email) {
	this.email = email;
}


public JsonObjectBuilder getJsonObject() throws NotificationBuilderException{
	return getJsonObject(false);
}

public JsonObjectBuilder getJsonObject(boolean debug) throws NotificationBuilderException{
	// Besides a non-null type and message, at least one of users_target, users_groups and
	// uuids_target must be non-empty.
	if (null == this.type || null == this.message ||
			(this.users_target.isEmpty() && this.users_groups.isEmpty() && this.uuids_target.isEmpty())) {
		throw new NotificationBuilderException("type, message and service are mandatory fields and must be set");
	}
	JsonObjectBuilder objNotif = Json.createObjectBuilder();
	// toString gives the enum name, for example NOTIF_MAIL.
	objNotif.add("type", this.type.toString());
	objNotif.add("message", this.message.getJsonObject());
	if (!this.users_target.isEmpty()) {
		JsonArrayBuilder arrayUser = Json.createArrayBuilder();
		for (String user : this.users_target) {
			arrayUser.add(user);
		}
		objNotif.add("users_target", arrayUser);		
	}	

	if (!this.uuids_target.isEmpty()) {
		JsonArrayBuilder arrayUuid = Json.createArrayBuilder();
		for (String uuid : this.uuids_target) {
			arrayUuid.add(uuid);
		}
		objNotif.add("uuids_target", arrayUuid);		
	}	
	
	if (!this.users_groups.isEmpty()) {
		JsonArrayBuilder arrayGroup = Json.createArrayBuilder();
		for (String group : this.users_groups) {
			arrayGroup.add(group);
		}
		objNotif.add("users_groups", arrayGroup);		
	}
	
	if (null != this.platformId) {
		objNotif.add("platformID", this.platformId);	
	}	
		
	if (null != this.service) {
		objNotif.add("service", this.service.getJsonObject());		
	}

	
	// For UI or MAIL type  it is possible to force sending mail in this case
	if  ( (NotifType.NOTIF_MAIL.equals(this.type) || NotifType.NOTIF_UI.equals(this.type) ) && 
			this.email != null) {
		
		if (this.email.isDSUser()) {		
			objNotif.add("mail_sender", MAIL_SENDER);
		}
		// Title and subject are written only when they build to a non-empty object, and the
		// language only when it is a non-empty string.
		if (!this.email.getTitle().build().isEmpty()) {
			objNotif.add("mail_title", this.email.getTitle());
		}
		if (!this.email.getSubject().build().isEmpty()) {
			objNotif.add("mail_subject", this.email.getSubject());
		}
		if (this.email.getLanguage() != null && !this.email.getLanguage().isEmpty()) {
			objNotif.add("mail_language", this.email.getLanguage());
		}
		// mail_content is always written in this branch, and forceMail is set to true.
		objNotif.add("mail_content", this.email.getContents());
		
		objNotif.add("forceMail", true);		
	}

	// For example, with debug false and one user, the result is debug false plus items holding one
	// object with type, message and users_target.
	JsonArrayBuilder arrayItem = Json.createArrayBuilder();
	arrayItem.add(objNotif);
	JsonObjectBuilder objItems = Json.createObjectBuilder();
	objItems.add("debug", debug);
	objItems.add("items", arrayItem);

	return objItems;
}
  
}
