/*
 * Pairs a content kind with its Options and renders both as one JSON object holding type and
 * options, where type is the enum name in lower case.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class EmailContent {

	public enum ContentType {
		TEXT, IMAGE, IMAGE_TEXT, LINK;
	}

	  private ContentType type;
	  private Options options;
	  
	  public EmailContent(ContentType type, Options options) {
		this.type = type;
		this.options = options;
	}
	  
	public ContentType getType() {
		return type;
	}
	public void setType(ContentType type) {
		this.type = type;
	}
	public Options getOptions() {
		return options;
	}
	public void setOptions(Options options) {
		this.options = options;
	}
	
	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException{
		JsonObjectBuilder obcontent = Json.createObjectBuilder();
		// The enum name is lower-cased, so IMAGE_TEXT is written as image_text; a null type fails
		// here with a NullPointerException.
		obcontent.add("type", type.name().toLowerCase());
		obcontent.add("options", options.getJsonObject());
		return obcontent;
	}
}
