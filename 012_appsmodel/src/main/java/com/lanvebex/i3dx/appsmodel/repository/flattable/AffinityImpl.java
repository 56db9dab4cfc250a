/*
 * Represents a user's preferences as a PREFERENCES business object whose PAYLOAD attribute holds a
 * JSON object of entries. The entries live in an insertion-ordered map. Constructing from a
 * business object or hydrating parses PAYLOAD into that map. Each setAffinity, each setAffinities
 * entry and unsetAffinity rebuild PAYLOAD from the whole map. getNotification reads integer counts
 * from the entry named notification, and setNotification returns text of the shape it expects.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;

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

public class AffinityImpl extends BusinessObject implements Affinity {


	public static final String ATTR_USER_NAME = "USER_NAME";
	public static final String ATTR_PAYLOAD = "PAYLOAD";
	private static final Logger logger = LoggerFactory.getLogger(AffinityImpl.class);
	/**
	 * An instance field, not static; every constructor and hydrate set this value as the type.
	 */
	public final String BO_TYPE = "PREFERENCES";

	/**
	 * Insertion order is kept, so PAYLOAD lists entries in the order they were first put.
	 */
	private Map <String, String> affinities = new LinkedHashMap<>();

	/**
	 * Copies only USER_NAME and PAYLOAD; the source's id and dates are not taken, unlike in
	 * hydrate.
	 */
	public AffinityImpl(IBusinessObject businessObject) {
		super();
		setType(BO_TYPE);
		setAttribute(ATTR_USER_NAME, businessObject.getAttribute(ATTR_USER_NAME));
		setAttribute(ATTR_PAYLOAD, businessObject.getAttribute(ATTR_PAYLOAD));

		parsePayload();
	}

	public AffinityImpl(String personName) {
		super();
		setType(BO_TYPE);
		setAttribute(ATTR_USER_NAME, personName);
		setAttribute(ATTR_PAYLOAD);
	}

	/**
	 * The stored USER_NAME is the person's name with _Affinities appended, e.g. a person named p
	 * gives p_Affinities.
	 */
	public AffinityImpl(Person person) {
		this(person.getName()+"_Affinities");
	}

	@Override
	public String getName() {
		return getAttribute(ATTR_USER_NAME);
	}

	@Override
	public Map<String, String> getAffinities() {
		return Collections.unmodifiableMap(affinities);
	}

	/**
	 * Merges into the current entries rather than replacing them, and rewrites PAYLOAD once per
	 * entry.
	 */
	@Override
	public void setAffinities(Map<String, String> affinities) {
		affinities.forEach(this::setAffinity);
	}

	@Override
	public void hydrate(IBusinessObject businessObject) {
		setType(BO_TYPE);
		if(businessObject.hasId()) {
			setId(businessObject.getId());
		}
		if(businessObject.hasCreationDate()) {
			setCreated(businessObject.getCreated());
		}
		if(businessObject.hasModificationDate()) {
			setModified(businessObject.getModified());
		}
		getAttributes().hydrate(businessObject.getAttributes());
		resetUpdatedAttributes();
		
		// Parsed entries are added to the map without clearing it, so keys already held but absent
		// from the stored payload remain.
		parsePayload();
	}
	
	private void parsePayload() {
		String payload = getAttribute(ATTR_PAYLOAD);
		if(payload!=null && !payload.isEmpty()) {
			// Any error, such as a payload that is not a JSON object, is only logged; entries read
			// before the failure are kept.
			try (JsonReader jsonReader = Json.createReader(new StringReader(payload))) {
				JsonObject jsonObj = jsonReader.readObject();
				jsonObj.forEach(this::convertJsonAffinityToMap);
	        } catch (Exception e) {
	        	logger.error("parsePayload", e);
        	}
		}
	}

	private void convertJsonAffinityToMap(String name, JsonValue value) {
		// A value that is not a JSON string is kept as its JSON text.
		affinities.put(name, value instanceof JsonString ? ((JsonString)value).getString() : value.toString());
	}

	@Override
	public String getAffinity(String key) {
		String v = affinities.get(key);
		// A missing key yields an empty string, whereas getAffinity2 returns null for it.
		return v!=null ? v : "";
	}

	@Override
	public void setAffinity(String key, String value) {
		// value must be non-null, because updatePayload adds it to a JSON object builder, which
		// rejects null.
		affinities.put(key, value);
		updatePayload();
	}

	/**
	 * Expects payload to be a JSON object whose notification member is an object of numbers.
	 * Unreadable JSON or a missing member gives an empty map. Each value is read with getInt, so
	 * it must be a JSON number.
	 */
	private Map<String, Integer> parseNotification(String payload) {
		Map<String, Integer> notif = new HashMap<>();
		if(payload!=null && !payload.isEmpty()) {
			JsonObject  jsonObj;
			try (JsonReader jsonReader = Json.createReader(new StringReader(payload))) {
				jsonObj = jsonReader.readObject();
				jsonObj = jsonObj.getJsonObject("notification");
			} catch (JsonException e) {
	        	return notif;
        	}
			if(jsonObj != null){
				for(Map.Entry<String, JsonValue> e: jsonObj.entrySet()) {
					if(e.getValue()!=null && !e.getValue().toString().isEmpty()) {
						notif.put(e.getKey(), jsonObj.getInt(e.getKey()));
					}
				}
			}
		}
		return notif;
	}

	@Override
	public String setNotification(Map<String, Integer> notification) {
		JsonObjectBuilder object = Json.createObjectBuilder();
		JsonObjectBuilder notify = Json.createObjectBuilder();
		notification.forEach(notify::add);
		object.add("notification", notify);
		return object.build().toString();
	}

	@Override
	public void clearAffinities() {
		affinities.clear();
		// PAYLOAD is cleared rather than set to an empty JSON object.
		clearAttribute(ATTR_PAYLOAD);
	}

	@Override
	public void unsetAffinity(String key) {
		affinities.remove(key);
		updatePayload();
	}


	private void updatePayload() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		affinities.forEach(builder::add);
		setAttribute(ATTR_PAYLOAD, builder.build().toString());
	}

	@Override
	public Map<String, Integer> getNotification() {
		String p = getAffinity("notification");
		return parseNotification(p);
	}

	@Override
	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("Affinity").append("{").append("\n");
		// Each line of the parent dump is indented by a tab under the Affinity heading.
		sb.append(super.dump().replaceAll("\n", "\n\t")).append("\n");
		for(Map.Entry<String,String> a : affinities.entrySet()) {
			sb.append("affinity").append("[").append(a.getKey()).append("]").append(" = ").append(a.getValue()).append("\n");		
		}
		sb.append("\n").append("}");
		return sb.toString();
	}

	@Override
	public String getAffinity2(String key) {
		return affinities.get(key);
	}

}
