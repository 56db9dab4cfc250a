/*
 * Turns a map from relationship name to APIRelationship into a JSON object with one member per
 * entry. The Builder fills a HashMap and build() passes that map to the constructor.
 * toJsonBuilder() then serialises each value under its key.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;

public class APIRelationships extends APIJsonObject {

	private final Map<String, APIRelationship> relationships;

	public APIRelationships(Map<String, APIRelationship> relationships) {
		this.relationships = relationships;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public JsonObjectBuilder toJsonBuilder() {
		JsonObjectBuilder job = super.toJsonBuilder();
		// The iteration order of the HashMap decides member order, so the order in the output need
		// not match insertion order.
		for (Map.Entry<String, APIRelationship> e : relationships.entrySet())
			job.add(e.getKey(), e.getValue().toJsonBuilder());
		return job;
	}

	public static class Builder extends APIJsonObjectBuilder {

		private final Map<String, APIRelationship> relationships = new HashMap<>();

		Builder() {
		}

		/**
		 * Adding the same key twice keeps only the later relationship.
		 */
		public Builder relationship(String key, APIRelationship relationship) {
			relationships.put(key, relationship);
			return this;
		}

		@Override
		public APIRelationships build() {
			// The built object holds the builder's own map, so later relationship() calls also
			// change it.
			return new APIRelationships(relationships);
		}
	}

}
