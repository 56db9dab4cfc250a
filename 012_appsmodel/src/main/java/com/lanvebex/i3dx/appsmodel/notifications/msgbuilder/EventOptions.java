package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.Set;

/**
 * One class covers three option shapes, chosen by optionType: 1 is a bus topic, 2 is a URL call, 3
 * is a title with attachments.
 */
public class EventOptions {

	private int optionType;
	
	private String url;
	private String service;
	private String uri;
	private String type;
	private JsonArray data;

	private String topic;
	
	private String title;
	private EventOptionsAttachments attachments;

	/**
	 * Only a value of 1, 2 or 3 lets getJsonObject succeed; this is the only constructor that can
	 * produce case 3.
	 */
	public EventOptions(int type) {
		this.optionType = type;
	}
	
	/**
	 * This constructor is use to build an Event option object through BUS 
	 * @param topic
	 */
	public EventOptions(String topic) {
		this.topic = topic;
		this.optionType = 1;
	}
	
	/**
	 * This constructor is use to build an Event option object through URL Call
	 * @param url
	 * @param service
	 * @param uri
	 * @param type
	 */
	public EventOptions(String url, String service, String uri, String type) {
		this.url = url;
		this.service = service;
		this.uri = uri;
		this.type = type;
		this.optionType = 2;
	}
	
	/**
	 * Use this to add String
	 * @param stringData
	 */
	public void addData(Set<String> stringData) {
		// Each call replaces any earlier data rather than appending to it; a Set gives no element
		// order.
		JsonArrayBuilder buildArray = Json.createArrayBuilder();
		for (String val : stringData) {
			buildArray.add(val);
		}
		this.data = buildArray.build();
	}
	
	/**
	 * Use this to add simple JSON ojects
	 * @param objMap
	 */
	public void addData(Map<String, String> objMap) {
		// The whole map becomes a single object inside a one-element array, for example {"a":"1"}
		// becomes [{"a":"1"}].
		var buildArray = Json.createArrayBuilder();
		var objBuilder = Json.createObjectBuilder();
		
		for (var entry : objMap.entrySet()) {
			objBuilder.add(entry.getKey(), entry.getValue());
		}
		
		buildArray.add(objBuilder);
		this.data = buildArray.build();
	}
	
	/**
	 * Use this to add complex JSON Array
	 * @param objData
	 */	
	public void addData(JsonArray objData) {
		this.data = objData;
	}
	
	/**
	 * Use this to add JSON Object type title 
	 * @param msg
	 * @param data
	 */
	public void addTitleObject(String msg, Map<String, String> data) {
		
		// With a non-empty map the title is a serialized JSON string such as
		// {"msg":"m","data":{"k":"v"}}; otherwise it is the plain msg.
		if (null != data && !data.isEmpty()) {
			var objTitle = Json.createObjectBuilder();
			objTitle.add("msg", msg);
			var objData = Json.createObjectBuilder();
			data.forEach((k, v) -> {
				objData.add(k, v);
			});
			objTitle.add("data", objData);
			this.title = objTitle.build().toString();
		}else {
			this.title = msg;
		}
	}
	
	/**
	 * Adds a label and a button attachment
	 * @param labelData
	 * @param label
	 * @param btnLabel
	 * @param service
	 * @param uri
	 * @param type
	 * @param btnData
	 */
	public void addAttachmentsForRemoveAccessModal(Set<Map.Entry<String, String>> labelData, String label, String btnLabel
			, String service, String uri, String type, Set<Map.Entry<String, String>> btnData) {
		
		// Replaces any earlier attachments, giving exactly two entries in order, label then
		// button.
		this.attachments = new EventOptionsAttachments();
		this.attachments.addLabelToAttachment(label, labelData);
		this.attachments.addButtonToAttachment(btnLabel, service, uri, type, btnData);
		
	}

	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException {
		JsonObjectBuilder built = null;
		switch (this.optionType) {
		case 1:
			if (null == this.topic) {
				throw new NotificationBuilderException("topic is a mandatory fields and must be set");
			}
			
			built = Json.createObjectBuilder();
			built.add("topic", this.topic);
			// Data is written only for bus options; data set on URL or title options is never
			// serialized.
			if (null != this.data) {
				built.add("data", this.data);
			}
			break;
		case 2:
			if (null == this.url || null == this.service || null == this.uri || null == this.type) {
				throw new NotificationBuilderException("url, service, uri and type are mandatory fields and must be set");
			}
			
			built = Json.createObjectBuilder();
			
			built.add("url", this.url);
			built.add("service", this.service);
			built.add("uri", this.uri);
			built.add("type", this.type);
			
			break;
		case 3:
			if (null == this.title || null == this.attachments) {
				throw new NotificationBuilderException("title and attachments fields are mandatory fields and must be set");
			}
			
			// The attachments array is built once here and the same result is written below.
			JsonArray attachmentsArray = this.attachments.getJsonArray().build();
			if (attachmentsArray.isEmpty()) {
				throw new NotificationBuilderException("title and attachments fields are mandatory fields and must be set");
			}
			
			built= Json.createObjectBuilder();
			built.add("title", this.title);
			built.add("attachments", attachmentsArray);
			break;
		default:
			throw new NotificationBuilderException("EventOptions was never instantiate");
		}
		
		
		return built;
	}

	
}
