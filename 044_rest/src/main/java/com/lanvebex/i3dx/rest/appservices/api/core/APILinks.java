/*
 * Builds a JSON object of named links, where each entry maps a relation name to either a plain
 * href string or a nested object holding "href" and "meta". The Builder writes every entry
 * straight into one JsonObjectBuilder, and build() wraps that same builder in an APILinks. The URL
 * and URI overloads convert with toString() and delegate to the String form, so all paths end in
 * link or linkWithMeta. Other API objects take the result through toJsonBuilder() and add it under
 * their own "links" key.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.net.URI;
import java.net.URL;

public class APILinks extends APIJsonObject {

	public APILinks(JsonObjectBuilder job) {
		super(job);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns the builder that was passed to the constructor rather than assembling new output, so
	 * every call yields the same underlying builder.
	 */
	@Override
	public JsonObjectBuilder toJsonBuilder() {
		return job;
	}

	public static class Builder extends APIJsonObjectBuilder {
		/**
		 * The Builder is the only writer to this builder, and build() hands this same instance to
		 * the APILinks it creates, so any link added after build() also shows up in that APILinks.
		 */
		private final JsonObjectBuilder job = Json.createObjectBuilder();

		Builder() {
		}

		/**
		 * JsonObjectBuilder.add replaces an existing mapping, so calling link("self", "/a") and
		 * then link("self", "/b") leaves "self":"/b"; a null relType or href makes add throw
		 * NullPointerException.
		 */
		public Builder link(String relType, String href) {
			job.add(relType, href);
			return this;
		}

		/**
		 * A null href throws NullPointerException at toString() before anything is added.
		 */
		public Builder link(String relType, URL href) {
			return link(relType, href.toString());
		}

		public Builder link(String relType, URI href) {
			return link(relType, href.toString());
		}

		/**
		 * The named helpers only fix the relation key; for example self("/items/1") writes
		 * "self":"/items/1".
		 */
		public Builder self(String href) {
			return link("self", href);
		}

		public Builder self(URL href) {
			return self(href.toString());
		}

		public Builder self(URI href) {
			return self(href.toString());
		}

		public Builder related(String href) {
			return link("related", href);
		}

		public Builder related(URL href) {
			return related(href.toString());
		}

		public Builder related(URI href) {
			return related(href.toString());
		}

		public Builder first(String href) {
			return link("first", href);
		}

		public Builder first(URL href) {
			return first(href.toString());
		}

		public Builder first(URI href) {
			return first(href.toString());
		}

		public Builder last(String href) {
			return link("last", href);
		}

		public Builder last(URL href) {
			return last(href.toString());
		}

		public Builder last(URI href) {
			return last(href.toString());
		}

		public Builder prev(String href) {
			return link("prev", href);
		}

		public Builder prev(URL href) {
			return prev(href.toString());
		}

		public Builder prev(URI href) {
			return prev(href.toString());
		}

		public Builder next(String href) {
			return link("next", href);
		}

		public Builder next(URL href) {
			return next(href.toString());
		}

		public Builder next(URI href) {
			return next(href.toString());
		}

		public Builder about(String href) {
			return link("about", href);
		}

		public Builder about(URL href) {
			return about(href.toString());
		}

		public Builder about(URI href) {
			return about(href.toString());
		}

		/**
		 * Produces the object form, for example linkWithMeta("next", "/p/3", m) writes
		 * "next":{"href":"/p/3","meta":{...}}. It uses the same key space as link, so it replaces
		 * a plain entry with the same name.
		 */
		public Builder linkWithMeta(String relType, String href, JsonObjectBuilder meta) {
			job.add(relType, Json.createObjectBuilder().add("href", href).add("meta", meta));
			return this;
		}

		/**
		 * These meta overloads mirror the plain helpers but route through linkWithMeta, so the
		 * value becomes a nested object instead of a string.
		 */
		public Builder self(String href, JsonObjectBuilder meta) {
			return linkWithMeta("self", href, meta);
		}

		public Builder self(URL href, JsonObjectBuilder meta) {
			return self(href.toString(), meta);
		}

		public Builder self(URI href, JsonObjectBuilder meta) {
			return self(href.toString(), meta);
		}

		public Builder related(String href, JsonObjectBuilder meta) {
			return linkWithMeta("related", href, meta);
		}

		public Builder related(URL href, JsonObjectBuilder meta) {
			return related(href.toString(), meta);
		}

		public Builder related(URI href, JsonObjectBuilder meta) {
			return related(href.toString(), meta);
		}

		public Builder first(String href, JsonObjectBuilder meta) {
			return linkWithMeta("first", href, meta);
		}

		public Builder first(URL href, JsonObjectBuilder meta) {
			return first(href.toString(), meta);
		}

		public Builder first(URI href, JsonObjectBuilder meta) {
			return first(href.toString(), meta);
		}

		public Builder last(String href, JsonObjectBuilder meta) {
			return linkWithMeta("last", href, meta);
		}

		public Builder last(URL href, JsonObjectBuilder meta) {
			return last(href.toString(), meta);
		}

		public Builder last(URI href, JsonObjectBuilder meta) {
			return last(href.toString(), meta);
		}

		public Builder prev(String href, JsonObjectBuilder meta) {
			return linkWithMeta("prev", href, meta);
		}

		public Builder prev(URL href, JsonObjectBuilder meta) {
			return prev(href.toString(), meta);
		}

		public Builder prev(URI href, JsonObjectBuilder meta) {
			return prev(href.toString(), meta);
		}

		public Builder next(String href, JsonObjectBuilder meta) {
			return linkWithMeta("next", href, meta);
		}

		public Builder next(URL href, JsonObjectBuilder meta) {
			return next(href.toString(), meta);
		}

		public Builder next(URI href, JsonObjectBuilder meta) {
			return next(href.toString(), meta);
		}

		public Builder about(String href, JsonObjectBuilder meta) {
			return linkWithMeta("about", href, meta);
		}

		public Builder about(URL href, JsonObjectBuilder meta) {
			return about(href.toString(), meta);
		}

		public Builder about(URI href, JsonObjectBuilder meta) {
			return about(href.toString(), meta);
		}

		/**
		 * Passes the live builder, not a copy.
		 */
		@Override
		public APILinks build() {
			return new APILinks(job);
		}
	}

}
