/*
 * Plain per-instance holder for web-service notification settings, an endpoint URL and an HTTP
 * timeout, created through the constructor rather than shared like the singleton configuration.
 */
package com.lanvebex.i3dx.appsservices.notifications.nomatrix;

public final class NotificationLightClientConfig {

	
	/**
	 * getType always returns 2 because no method changes this field.
	 */
	private int type = 2; // always the WS type, for information only

	// Configuration for Notif WS
	private String notifWSUrl = "";
	private int httpTimeout = 10000;

	public NotificationLightClientConfig(String notifWSUrl, int httpTimeout) {
		this.notifWSUrl = notifWSUrl;
		this.httpTimeout = httpTimeout;
    }
	
	public String getNotifWSUrl() {
		return notifWSUrl;
	}

	public void setNotifWSUrl(String notifWSUrl) {
		this.notifWSUrl = notifWSUrl;
	}

	public int getHttpTimeout() {
		return httpTimeout;
	}

	public void setHttpTimeout(int httpTimeout) {
		this.httpTimeout = httpTimeout;
	}
	
	public int getType() {
		return type;
	}
	
}
