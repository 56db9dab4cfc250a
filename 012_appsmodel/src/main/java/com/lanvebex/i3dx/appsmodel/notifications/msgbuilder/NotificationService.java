/*
 * Identifies the application and the settings-level notification id a notification belongs to.
 * getJsonObject checks that both are set and emits them as "appID" and "notificationID"; NotifId
 * gathers the id strings in use.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class NotificationService {

	private JsonObjectBuilder serviceJson;
	private AppId appID;
	/**
	 * Notification identifier, sent as "notificationID"
	 */
	private String notification;
	
	/**
	 * Each constant's name is written verbatim as the "appID" value.
	 */
	public static enum AppId {
		X3DOPMR_AP,
		X3DINST_AP,
		X3DDASH_AP,
		X3DPMMR_AP
	}

	/**
	 * NotifId : possible notification ids
	 */
	public static class NotifId {
		public static final String REQUEST = "role.request.setting";
		public static final String GRANT = "role.grant.setting";
		public static final String EXPIRED = "licence.expired.setting";
		public static final String EXPIRE_SOON = "licence.expire.soon.setting";
		public static final String PLATFORM_STATE = "role.platform.state";
		public static final String USER_ID_UPDATE = "user.id.update.setting";
		public static final String GRANT_BUSINESS_EXPERIENCE = "business.experience.grant.setting";
	}

	public NotificationService(AppId appID, String notification) {
		this.appID = appID;
		this.notification = notification;
	}

	/**
	 * Validation happens here rather than in the constructor, so a null appID or notification only
	 * fails when the notification is serialized. Each call replaces serviceJson with a new
	 * builder; e.g. X3DDASH_AP with GRANT gives
	 * {"appID":"X3DDASH_AP","notificationID":"role.grant.setting"}.
	 */
	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException {
		if ((appID == null) || (notification == null)) {
			throw new NotificationBuilderException("appID and notification are mandatory fields and must be set");
		} else {
			serviceJson = Json.createObjectBuilder();
			serviceJson.add("appID", appID.toString());
			serviceJson.add("notificationID", notification);
			return serviceJson;
		}
	}
}
