/*
 * Renders a link as a type plus a data object with service and uri, and, when a MessageNLS label
 * was given, a data.label.nls object produced by that label.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class MessageLink {

  private String type;
  private String service;
  private String uri;
  
  // optional NLS label, written under data.label when set
  private MessageNLS label;
  
  public MessageLink(String type, String service, String uri) {
	super();
	this.type = type;
	this.service = service;
	this.uri = uri;
	label = null;
  }

  public MessageLink(String type, String service, String uri, MessageNLS label) {
	super();
	this.type = type;
	this.service = service;
	this.uri = uri;
	this.label = label;
  }

  public JsonObjectBuilder getJsonObject() throws NotificationBuilderException {
	JsonObjectBuilder olink = Json.createObjectBuilder();
	// There are no null checks here: a null type, service or uri makes the JSON builder throw a
	// NullPointerException rather than a NotificationBuilderException.
	olink.add("type", type);
	JsonObjectBuilder obData = Json.createObjectBuilder();
	obData.add("service", service);
	obData.add("uri", uri);
	if (null != this.label) {
		JsonObjectBuilder obLabel = Json.createObjectBuilder();
		obLabel.add("nls", label.getJsonObject());
		obData.add("label", obLabel);
	}
	olink.add("data", obData);
	return olink;	
  }
}
