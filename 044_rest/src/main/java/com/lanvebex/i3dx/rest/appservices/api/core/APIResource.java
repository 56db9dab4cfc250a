/*
 * Models one resource as a JSON object that always carries "type" and "id" and may carry
 * "attributes", "relationships", "links" and "meta". The builder takes type and id when it is
 * created, and optional parts are set through chained calls. toJsonBuilder() nests each part's own
 * toJsonBuilder() output, so a resource's relationships can in turn contain further resources.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.JsonObjectBuilder;

public class APIResource extends APIJsonObject {

	private final String type;
	private final String id;
	private final APIAttributes attributes;
	private final APIRelationships relationships;
	private final APILinks links;
	private final JsonObjectBuilder meta;

	public APIResource(String type, String id, APIAttributes attributes, APIRelationships relationships, APILinks links,
			JsonObjectBuilder meta) {
		this.type = type;
		this.id = id;
		this.attributes = attributes;
		this.relationships = relationships;
		this.links = links;
		this.meta = meta;
	}

	/**
	 * Type and id are the only required inputs, which is why they are taken here instead of
	 * through setters.
	 */
	public static Builder builder(String type, String id) {
		return new Builder(type, id);
	}

	@Override
	public JsonObjectBuilder toJsonBuilder() {
		JsonObjectBuilder job = super.toJsonBuilder();
		// JsonObjectBuilder.add rejects a null String, so a resource built with a null type or id
		// throws NullPointerException when serialised rather than when built.
		job.add("type", type);
		job.add("id", id);
		// Each optional part is written only when it is set; for example a resource with only
		// links serialises as {"type":..,"id":..,"links":{...}}.
		if (attributes != null)
			job.add("attributes", attributes.toJsonBuilder());
		if (relationships != null)
			job.add("relationships", relationships.toJsonBuilder());
		if (links != null)
			job.add("links", links.toJsonBuilder());
		if (meta != null)
			job.add("meta", meta);
		return job;
	}

	/**
	 * Type and id are final, so they cannot change after builder(type, id) creates the builder.
	 */
	public static class Builder extends APIJsonObjectBuilder {

		private final String type;
		private final String id;

		private APIAttributes attributes;
		private APIRelationships relationships;
		private APILinks links;
		private JsonObjectBuilder meta;

		Builder(String type, String id) {
			this.type = type;
			this.id = id;
		}

		public Builder attributes(APIAttributes attributes) {
			this.attributes = attributes;
			return this;
		}

		public Builder relationships(APIRelationships relationships) {
			this.relationships = relationships;
			return this;
		}

		public Builder links(APILinks links) {
			this.links = links;
			return this;
		}

		public Builder meta(JsonObjectBuilder meta) {
			this.meta = meta;
			return this;
		}

		@Override
		public APIResource build() {
			return new APIResource(type, id, attributes, relationships, links, meta);
		}

	}

}
