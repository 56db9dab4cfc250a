/*
 * Names the application and notification setting a notification belongs to, written out as appID
 * and notificationID.
 */
package com.lanvebex.i3dx.appsservices.notifications;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class NotificationService {

	private JsonObjectBuilder serviceJson;
	private AppId appID;
	private String notification;

	/**
	 * These constants can be passed as the notificationId, but the constructor takes any string,
	 * as the example's free text shows.
	 */
	public static class NotifId {
		public static final String REQUEST = "role.request.setting";
		public static final String GRANT = "role.grant.setting";
		public static final String EXPIRED = "licence.expired.setting";
		public static final String EXPIRE_SOON = "licence.expire.soon.setting";
	}
	
	

	public enum AppId {
		X3DOPMR_AP, X3DINST_AP, X3DDASH_AP, X3DPMMR_AP
	}

	public NotificationService(AppId appId, String notificationId) {
		this.appID = appId;
		this.notification = notificationId;
	}

	public JsonObjectBuilder getJsonObject() {
		this.serviceJson = Json.createObjectBuilder();
		// The enum constant's name is written as is, e.g. X3DOPMR_AP; a null appId throws a
		// NullPointerException here.
		this.serviceJson.add("appID", this.appID.toString());
		this.serviceJson.add("notificationID", this.notification);

		return this.serviceJson;

	}

}
