/*
 * Serialises an ordered list of APIResource objects as a JSON array, and is used as the "data" of
 * a relationship that holds many resources. The Builder appends to an ArrayList and build() passes
 * that list to the constructor.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.JsonArrayBuilder;

import java.util.ArrayList;
import java.util.List;

public class APIResourceArray extends APIJsonArray {

	private final List<APIResource> resources;

	public APIResourceArray(List<APIResource> resources) {
		this.resources = resources;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public JsonArrayBuilder toJsonBuilder() {
		JsonArrayBuilder jab = super.toJsonBuilder();
		// Elements appear in the order add() was called; an empty list adds no elements.
		for (APIResource resource : resources)
			jab.add(resource.toJsonBuilder());
		return jab;
	}

	public static class Builder extends APIJsonArrayBuilder {

		private final List<APIResource> resources = new ArrayList<>();

		Builder() {
		}

		public Builder add(APIResource resource) {
			resources.add(resource);
			return this;
		}

		@Override
		public APIResourceArray build() {
			// The built array shares the builder's list, so later add() calls also change it.
			return new APIResourceArray(resources);
		}
	}

}
