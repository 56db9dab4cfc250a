/*
 * Stores affinities on an "Affinity" business object as a multivalue attribute whose values are
 * "key=value" texts, mirrored in an insertion-ordered map. The backing constructor and hydrate
 * split each value at its first '=' into the map. setAffinity and unsetAffinity edit the map and
 * remove or write the matching attribute value, so both views change together. Names that are
 * null, empty or contain '=' are ignored by those two methods. Notification counts are a JSON text
 * held under the "notification" affinity, built by setNotification and read by getNotification.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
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
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AffinityImpl extends BusinessObject implements Affinity {
	public static final String BO_TYPE = "Affinity";
	public static final String ATTR_AFFINITY = "Affinity List";
	public static final String ATTR_NOTIFICATION = "Notification";

	private Map<String, String> affinities = new LinkedHashMap<>();

	@Override
	public Map<String, String> getAffinities() {
		return Collections.unmodifiableMap(affinities);
	}

	@Override
	public String getAffinity(String name) {
		String value = this.affinities.get(name);
		return value != null ? value : "";
	}

	@Override
	public void setAffinity(String name, String value) {
		// A name with '=' could not be split back correctly: "a=b" with value "c" would be stored
		// as "a=b=c" and reread as key "a", value "b=c".
		if (name == null || name.isEmpty() || name.contains("=")) {
			return;
		}
		if (this.affinities.containsKey(name)) {
			// The attribute holds whole pairs, not keys, so the old pair is rebuilt from the map
			// and removed by its exact text.
			String oldEntry = name + "=" + this.affinities.get(name);

			Attribute oldValuesAttr = this.getAttributes().getAttributes().get(ATTR_AFFINITY);
			// If the attribute is absent, only the map changes.
			if (oldValuesAttr != null) {
				oldValuesAttr.removeValue(oldEntry);
			}
		}
		this.affinities.put(name, value);
		String newEntry = name + "=" + value;
		// The new pair is written to the multivalue attribute only after the old pair has been
		// removed above.
		this.setAttributeMultivalue(ATTR_AFFINITY, newEntry);
	}

	/**
	 * Same format as Affinity2Impl: {"notification":{"mail":"2"}} yields {mail=2}. A non-string
	 * value or a non-numeric string throws from getString or Integer.valueOf.
	 */
	public Map<String, Integer> parseNotification(String attributes) throws Exception {

		PCS pcs = new PCS("parsing-notification");
		Map<String, Integer> results = new HashMap<>();
		if (attributes != null && !attributes.isEmpty()) {

			JsonObject jsonObject;

			try (JsonReader reader = Json.createReader(new StringReader(attributes))) {
				// Only a JsonException from parsing returns the empty map; an absent
				// "notification" key also gives an empty result.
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
	public Map<String, Integer> getNotification() throws Exception {
		String notificationAttribute = this.getAffinity("notification");
		return parseNotification(notificationAttribute);
	}

	@Override
	public String setNotification(Map<String, Integer> affinities) {

		JsonObjectBuilder notificationBuilder;
		JsonObjectBuilder objBuilder = Json.createObjectBuilder();
		notificationBuilder = Json.createObjectBuilder();

		for (Map.Entry<String, Integer> affinity : affinities.entrySet()) {
			// Counts are stored as JSON strings, matching the getString read in parseNotification.
			notificationBuilder.add(affinity.getKey(), affinity.getValue().toString());
		}

		objBuilder.add("notification", notificationBuilder);
		JsonObject notificationJo = objBuilder.build();
		return notificationJo.toString();
	}

	@Override
	public void setAffinities(Map<String, String> affinities) {
		// Entries with rejected names are skipped silently; the others are merged into the current
		// map.
		for (Map.Entry<String, String> entry : affinities.entrySet()) {
			this.setAffinity(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clearAffinities() {
		this.affinities.clear();
		// Clears both the map and the multivalue attribute.
		clearAttribute(ATTR_AFFINITY);

	}

	@Override
	public void unsetAffinity(String name) {
		if (name == null || name.isEmpty() || name.contains("=")) {
			return;
		}
		// The map is the only place the old value can be found, so the pair text is built before
		// removal.
		if (this.affinities.containsKey(name)) {
			String oldEntry = name + "=" + this.affinities.get(name);
			Attribute oldValuesAttr = this.getAttributes().getAttributes().get(ATTR_AFFINITY);
			if (oldValuesAttr != null) {
				oldValuesAttr.removeValue(oldEntry);
			}
		}
		// No rebuild step is needed, because the attribute value was removed directly above.
		this.affinities.remove(name);

	}

	public AffinityImpl(String name) {
		super(AffinityImpl.BO_TYPE, name, "-");
		// Declares the multivalue attribute, so a blank instance lists it among the attributes
		// that fetchAll selects.
		setAttributeMultivalue(ATTR_AFFINITY);
	}

	public AffinityImpl(IBusinessObject backing) {
		super(backing);
		setAttributeMultivalue(ATTR_AFFINITY);
		parseAffinities();
		// The record of updated attributes is reset last, after the attribute is declared and
		// parsed.
		this.resetUpdatedAttributes();
	}

	public AffinityImpl(Person person) {
		this(person.getName() + "_Affinities");
	}

	@Override
	public void hydrate(IBusinessObject backing) {
		super.hydrate(backing);
		parseAffinities();
		this.resetUpdatedAttributes();
	}

	private void parseAffinities() {
		// Cleared first, so keys missing from a reloaded attribute are dropped.
		this.affinities.clear();
		for (String affinity : this.getAttributeMultivalue(ATTR_AFFINITY)) {
			if (affinity != null && !affinity.isEmpty()) {
				parseAffinity(affinity);
			}
		}
	}

	private void parseAffinity(String affinity) {
		// Splits at the first '=': "color=red=dark" gives key "color" and value "red=dark", "flag"
		// gives value "", and "=x" has an empty key and is skipped.
		int cursor = affinity.indexOf('=');
		if (cursor < 0) {
			this.affinities.put(affinity, "");
		} else {
			String key = affinity.substring(0, cursor);
			String value = "";
			// cursor is a valid index, so "flag=" yields an empty value here.
			if (affinity.length() >= cursor + 1) {
				value = affinity.substring(cursor + 1);
			}
			if (key != null && !key.isEmpty()) {
				this.affinities.put(key, value);
			}
		}
	}

	@Override
	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("Affinity{\n");
		sb.append(super.dump().replaceAll("\n", "\n\t")).append("\n");

		for (Map.Entry<String, String> entry : this.affinities.entrySet()) {
			sb.append("affinity[").append(entry.getKey()).append("] = ").append(entry.getValue()).append("\n");
		}
		sb.append("\n}");
		return sb.toString();
	}

	@Override
	public String getAffinity2(String name) {
		// Returns null for a missing key, unlike getAffinity.
		return this.affinities.get(name);
	}
}
