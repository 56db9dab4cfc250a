/*
 * Represents one relationship entry as a JSON object with optional "data", "meta" and "links"
 * members. The Builder collects the parts and build() passes them unchanged to the constructor.
 * toJsonBuilder() then decides which form "data" takes: an explicit null, a single resource, or an
 * array of resources.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.JsonObjectBuilder;

public class APIRelationship extends APIJsonObject {

	/**
	 * Exactly one of nullData, data and datas is reflected in the output, chosen in that order of
	 * priority.
	 */
	private final boolean nullData;
	private final APIResource data;
	private final APIResourceArray datas;
	private final JsonObjectBuilder meta;
	private final APILinks links;

	public APIRelationship(boolean nullData, APIResource data, APIResourceArray datas, JsonObjectBuilder meta, APILinks links) {
		this.nullData = nullData;
		this.data = data;
		this.datas = datas;
		this.meta = meta;
		this.links = links;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public JsonObjectBuilder toJsonBuilder() {
		JsonObjectBuilder job = super.toJsonBuilder();
		// An explicit JSON null is written only when nullData is true; otherwise "data" is omitted
		// entirely if both data and datas are null.
		if (nullData) {
			job.addNull("data");
		} else {
			// If both a single resource and an array were supplied, the single resource wins and
			// the array is ignored.
			if (data != null)
				job.add("data", data.toJsonBuilder());
			else if (datas != null)
				job.add("data", datas.toJsonBuilder());
		}
		if (meta != null)
			job.add("meta", meta);
		if (links != null)
			job.add("links", links.toJsonBuilder());
		return job;
	}

	public static class Builder extends APIJsonObjectBuilder {

		private boolean nullData;
		private APIResource data;
		private APIResourceArray datas;
		private JsonObjectBuilder meta;
		private APILinks links;

		Builder() {
		}

		public Builder data(APIResource data) {
			this.data = data;
			return this;
		}

		public Builder datas(APIResourceArray datas) {
			this.datas = datas;
			return this;
		}

		public Builder meta(JsonObjectBuilder meta) {
			this.meta = meta;
			return this;
		}

		public Builder links(APILinks links) {
			this.links = links;
			return this;
		}

		@Override
		public APIRelationship build() {
			return new APIRelationship(nullData, data, datas, meta, links);
		}
	}

}
