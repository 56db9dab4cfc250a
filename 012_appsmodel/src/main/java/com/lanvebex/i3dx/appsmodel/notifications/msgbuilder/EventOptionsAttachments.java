/*
 * Collects attachment objects for an event into one JSON array in the order they are added.
 * Callers append labels and buttons with the add methods and then read the array through
 * getJsonArray, which fails while nothing has been added.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import java.util.Map;
import java.util.Set;

public class EventOptionsAttachments {

	public enum AttachmentType {
		textbox, select, button, label;
	}

	/**
	 * Created by the constructor and appended to by both add methods, so a label added before a
	 * button sits at index 0 and the button at index 1.
	 */
	private JsonArrayBuilder attchmentObject;
	
	/**
	 * Adds a label attachment
	 * @param label
	 * @param labelData
	 */
	public void addLabelToAttachment(String label, Set<Map.Entry<String, String>> labelData) {
		var buTextbox = Json.createObjectBuilder();
		buTextbox.add("type", AttachmentType.label.name());
		buTextbox.add("text", label);
		buTextbox.add("reference", "lblDeny");
		// The data object is written only when entries exist; a null or empty set leaves the label
		// with type, text and reference.
		if (null != labelData && !labelData.isEmpty()) {
			var buData = Json.createObjectBuilder();
			for (var entry : labelData) {
				buData.add(entry.getKey(), entry.getValue());
			}
			buTextbox.add("data",  buData);
		}

		this.attchmentObject.add(buTextbox);
	}
	
	/**
	 * Adds a button attachment whose event calls a URL
	 * @param btnLabel
	 * @param service
	 * @param uri
	 * @param type
	 * @param btnData
	 */
	public void addButtonToAttachment(String btnLabel, String service, String uri, String type, Set<Map.Entry<String, String>> btnData) {
		
		var buButtonAttachment = Json.createObjectBuilder();
		buButtonAttachment.add("type", AttachmentType.button.name());
		
		var buAccessModal = Json.createObjectBuilder();
		buAccessModal.add("label", btnLabel);
		
		var buEventModal = Json.createObjectBuilder();
		buEventModal.add("type", Event.EventType.url.name());
		
		var buOptions = Json.createObjectBuilder();
		var buData = Json.createObjectBuilder();
		// Unlike labels, a button always gets a data object, which is empty when btnData is null
		// or empty.
		if (null != btnData && !btnData.isEmpty()) {
			for (var row : btnData) {
				buData.add(row.getKey(), row.getValue());
			}
		}
		buOptions.add("data", buData);
		
		var buService = Json.createObjectBuilder();
		buService.add("service", service);
		buService.add("uri", uri);
		buService.add("type",type);
		buService.add("options", buOptions);
		buEventModal.add("options", buService);
		
		// Resulting nesting: options holds the label and an event of type url, whose options hold
		// service, uri, type and an options object carrying data.
		buAccessModal.add("event", buEventModal);
		buButtonAttachment.add("options", buAccessModal);
		
		this.attchmentObject.add(buButtonAttachment);
	}
	
	public EventOptionsAttachments() {
		super();
		this.attchmentObject = Json.createArrayBuilder();
	}
	
	public JsonArrayBuilder getJsonArray() throws NotificationBuilderException {
		// build() resets the builder, so the built array is copied back into a new builder.
		var built = null == this.attchmentObject ? null : this.attchmentObject.build();
		if (null == built || built.isEmpty()) {
			throw new NotificationBuilderException(
					"attchmentObject must be set, and must have at least one attached object");
		}
		this.attchmentObject = Json.createArrayBuilder(built);

		return this.attchmentObject;
	}

}
