package com.lanvebex.i3dx.rest.supportservices.util;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

/**
 * A utility class to perform various data formatting.
 * 
 */
public class DataFormatterUtil {

	/**
	 * Format an array with a "data" tag.
	 * 
	 * @param arrayBuilder
	 *            the array builder
	 * @return the arrayBuilder formated inside a Json Object with a data tag
	 */
	public static JsonObject toData(JsonArrayBuilder arrayBuilder) {
		// Wraps the array under a single "data" key. For example, [1,2] becomes {"data":[1,2]}.
		// The builder's contents are copied into the object at this point.
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("data", arrayBuilder);

		return builder.build();
	}

	/**
	 * Format an object with a "data" tag.
	 * 
	 * @param objectBuilder
	 *            the object builder
	 * @return the objectBuilder formated inside a Json Object with a data tag
	 */
	public static JsonObject toData(JsonObjectBuilder objectBuilder) {
		// Wraps the object the same way. For example, {"a":1} becomes {"data":{"a":1}}.
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("data", objectBuilder);

		return builder.build();
	}
}
