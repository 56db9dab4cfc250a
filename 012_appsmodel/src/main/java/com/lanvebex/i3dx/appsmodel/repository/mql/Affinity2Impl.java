/*
 * Keeps name/value affinities as one JSON object stored in the single payload attribute of an
 * "Affinity2" business object. The insertion-ordered map is the working copy. Building from a
 * backing object, or calling hydrate, parses the payload into the map. Each setAffinity or
 * unsetAffinity rewrites the whole payload from the map, so the attribute matches the map after
 * each such change. Notification counts are a nested JSON text held as the value of the
 * "notification" affinity: setNotification builds that text and getNotification parses it back
 * into integers.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Affinity2Impl extends BusinessObject implements Affinity {

	public static final String BO_TYPE = "Affinity2";
	public static final String ATTR_PAYLOAD = "Affinity2 Data";
	private static final Logger logger = LoggerFactory.getLogger(Affinity2Impl.class);
	/**
	 * Source from which updatePayload rebuilds the attribute; getAffinities and dump iterate it in
	 * the order keys were first added.
	 */
	private Map<String, String> affinities = new LinkedHashMap<>();

	public Affinity2Impl(IBusinessObject object) {
		super(object);
		// parsePayload reads this object's own attribute, so the backing value is set here before
		// parsing.
		setAttribute(ATTR_PAYLOAD, object.getAttribute(ATTR_PAYLOAD));
		parsePayload();
	}

	public Affinity2Impl(String name) {
		super(Affinity2Impl.BO_TYPE, name, "-");
		// Declares the payload attribute, so getAttributes lists it; the repository's fetchAll
		// uses those keys to choose what to select.
		setAttribute(ATTR_PAYLOAD);
	}

	public Affinity2Impl(Person person) {
		// The name is derived from the person, e.g. a person named "user1" gives
		// "user1_Affinities".
		this(person.getName() + "_Affinities");
	}

	@Override
	public Map<String, String> getAffinities() {
		return Collections.unmodifiableMap(affinities);
	}

	@Override
	public void setAffinities(Map<String, String> affinities) {
		// Entries are merged into the current map one by one, not replacing it, and the payload is
		// rebuilt once per entry.
		affinities.forEach(this::setAffinity);
	}

	@Override
	public void hydrate(IBusinessObject backing) {
		super.hydrate(backing);
		// Resets the record of updated attributes after loading, then clears the map before
		// reparsing.
		this.resetUpdatedAttributes();
		this.affinities.clear();
		this.parsePayload();
	}

	private void parsePayload() {
		String payload = this.getAttribute(ATTR_PAYLOAD);
		// A null or empty payload leaves the map unchanged.
		if ((payload == null) || payload.isEmpty()) {
			return;
		}
		try (JsonReader jsonReader = Json.createReader(new StringReader(payload))) {
			JsonObject object = jsonReader.readObject();
			// Keys are added to the current map; hydrate clears it first, so keys missing from the
			// new payload are dropped.
			object.forEach(this::convertJsonAffinityToMap);
		} catch (Exception e) {
			// Malformed JSON, or JSON that is not an object, is logged and not rethrown;
			// readObject fails before any key is added, so after hydrate the map stays empty.
			logger.error("parsePayload", e);
		}
	}

	private void convertJsonAffinityToMap(String key, JsonValue value) {
		// String values are unwrapped; other JSON values keep their JSON text, e.g. the number 3
		// becomes "3" and {"a":1} becomes the text {"a":1}.
		this.affinities.put(key, value instanceof JsonString ? ((JsonString) value).getString() : value.toString());
	}

	@Override
	public String getAffinity(String name) {
		String value = this.affinities.get(name);
		// A missing key yields "" here, while getAffinity2 returns null, so callers can tell
		// absent from empty.
		return value != null ? value : "";
	}

	@Override
	public String getAffinity2(String name) {
		return this.affinities.get(name);
	}

	@Override
	public void setAffinity(String name, String value) {
		this.affinities.put(name, value);
		updatePayload();
	}

	/**
	 * Expects text like {"notification":{"mail":"2"}}, which yields {mail=2}. Each value is read
	 * with getString and then Integer.valueOf, so counts must be numeric JSON strings. A
	 * non-string value throws ClassCastException and a non-numeric string throws
	 * NumberFormatException; neither is caught here.
	 */
	public Map<String, Integer> parseNotification(String attributes) {

		PCS pcs = new PCS("parsing-notification");
		Map<String, Integer> results = new HashMap<>();
		if (attributes != null && !attributes.isEmpty()) {

			jakarta.json.JsonObject jsonObject;

			try (JsonReader reader = Json.createReader(new StringReader(attributes))) {
				// Only a JsonException from parsing is caught, and it returns the empty map. If
				// the "notification" key is absent, the result is null and the map stays empty.
				jsonObject = reader.readObject().getJsonObject("notification");
			} catch (JsonException e) {
				return results;
			}

			if (jsonObject != null) {
				for (Map.Entry<String, JsonValue> atrJsonArray : jsonObject.entrySet()) {
					if (atrJsonArray.getValue() != null) {
						if (!atrJsonArray.getValue().toString().isEmpty()) {
							int n = Integer.valueOf(jsonObject.getString(atrJsonArray.getKey()));
							results.put(atrJsonArray.getKey(), n);
						}
					}
				}
			}
			pcs.lap("Finish-parse-notification");
			return results;

		}
		return results;
	}

	@Override
	public String setNotification(Map<String, Integer> affinities) {
		JsonObjectBuilder notificationBuilder;
		JsonObjectBuilder objBuilder = Json.createObjectBuilder();
		notificationBuilder = Json.createObjectBuilder();

		for (Map.Entry<String, Integer> affinity : affinities.entrySet()) {
			// Counts are written as JSON strings to match the getString read in parseNotification,
			// e.g. {mail=2} gives {"notification":{"mail":"2"}}.
			notificationBuilder.add(affinity.getKey(), affinity.getValue().toString());
		}

		objBuilder.add("notification", notificationBuilder);
		JsonObject notificationJo = objBuilder.build();
		// The text is only returned; getNotification reads it from the "notification" affinity, so
		// it must be stored there with setAffinity.
		return notificationJo.toString();
	}

	@Override
	public void clearAffinities() {
		affinities.clear();
		// Clears both the map and the attribute directly, without rebuilding the payload.
		clearAttribute(ATTR_PAYLOAD);

	}

	@Override
	public void unsetAffinity(String name) {
		this.affinities.remove(name);
		updatePayload();
	}

	private void updatePayload() {
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		// Each map entry becomes a JSON string member, and the whole attribute is replaced.
		affinities.forEach(jsonBuilder::add);
		JsonObject jsonObject = jsonBuilder.build();
		setAttribute(ATTR_PAYLOAD, jsonObject.toString());
	}

	@Override
	public Map<String, Integer> getNotification() {
		// An unset key gives "", which parseNotification turns into an empty map.
		String notificationAttribute = getAffinity("notification");
		return parseNotification(notificationAttribute);
	}
	
	@Override
	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("Affinity{\n");
		// Indents each line of the parent's dump by one tab.
		sb.append(super.dump().replaceAll("\n", "\n\t")).append("\n");

		for (Map.Entry<String, String> entry : this.affinities.entrySet()) {
			sb.append("affinity[").append(entry.getKey()).append("] = ").append(entry.getValue()).append("\n");
		}
		sb.append("\n}");
		return sb.toString();
	}
}
