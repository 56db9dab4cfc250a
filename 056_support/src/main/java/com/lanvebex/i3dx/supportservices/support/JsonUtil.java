/*
 * Converts a map of synchronization results into a Jakarta JSON object builder. String and Integer
 * values are added as JSON strings and numbers under their keys, and Map values become JSON arrays
 * of their entry values; other value types are ignored.
 */
package com.lanvebex.i3dx.supportservices.support;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil {

	private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

	/**
	 * Entries holding null or any other type, such as Long or Double, pass none of the three
	 * checks and are left out. Output field order follows the map's iteration order.
	 */
	public static JsonObjectBuilder JsonSynchroUsers(Map<String, Object> syncUserDone) throws MatrixException {

		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();

		Iterator<Entry<String, Object>> iterator = syncUserDone.entrySet().iterator();

		while (iterator.hasNext()) {

			Entry<String, Object> obj = iterator.next();
			logger.debug("Type of Object in the map : {}", obj.getValue());

			if (obj.getValue() instanceof String) {
				logger.debug("The Object is an instance of String : {}", obj.getValue());
				String value = (String) obj.getValue();
				jsonObjBuilder.add(obj.getKey(), value);
			}

			if (obj.getValue() instanceof Integer) {
				logger.debug("The Object is an instance of Integer : {}", obj.getValue());
				Integer value = (Integer) obj.getValue();
				jsonObjBuilder.add(obj.getKey(), value);
			}

			// A Map value becomes a JSON array, so its keys are lost and the map's entries must
			// already hold JsonValue instances as values or the cast throws ClassCastException.
			if (obj.getValue() instanceof Map) {
				logger.debug("The Object is an instance of Map : {}", obj.getValue());
				JsonArrayBuilder jsonArrBuilder = Json.createArrayBuilder();

				// The cast to Map<Object, Object> is unchecked and succeeds for any Map, so type
				// errors surface only at the JsonValue cast.
				Iterator<Entry<Object, Object>> it = ((Map<Object, Object>) obj.getValue()).entrySet().iterator();

				while (it.hasNext()) {

					jsonArrBuilder.add((JsonValue) it.next().getValue());
				}
				jsonObjBuilder.add(obj.getKey(), jsonArrBuilder);

			}

		}

		return jsonObjBuilder;
	}

}
