/*
 * Wraps an event kind and its EventOptions into a JSON object of type and options, and refuses to
 * render until both are set.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class Event {
	public enum EventType{ 
		url,
		bus,
		UI;
	}

	private EventType type;
	private EventOptions eventOption;
	
	public Event(EventType type, EventOptions eventOption) {
		super();
		this.type = type;
		this.eventOption = eventOption;
	}
	
	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException{
		if (null == type || null == eventOption) {
			throw new NotificationBuilderException("type and eventOption are mandatory fields and must be set");
		}
		
		JsonObjectBuilder objEvent = Json.createObjectBuilder();
		// Unlike EmailContent, the enum name is kept as declared, so the written values are url,
		// bus or UI.
		objEvent.add("type", type.name());
		objEvent.add("options", eventOption.getJsonObject());
		return objEvent;		
	}
}
