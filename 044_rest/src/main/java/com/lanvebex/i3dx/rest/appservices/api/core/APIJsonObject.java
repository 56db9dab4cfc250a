/*
 * Base for object-shaped response parts. Its JSON-P object builder is either filled by a
 * subclass's toJsonBuilder or, as in APIAttributes, supplied through the constructor.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

public class APIJsonObject {
  protected final JsonObjectBuilder job;

  public APIJsonObject() {
    this.job = Json.createObjectBuilder();
  }

  public APIJsonObject(JsonObjectBuilder job) {
    this.job = job;
  }

  /**
   * Final, so serialization always runs the subclass toJsonBuilder. APIUtil.errorBuilder uses it
   * to turn a document into the response entity string.
   */
  public final String toJson() {
    return toJsonBuilder().build().toString();
  }

  public final JsonObject toJsonObject() {
    return toJsonBuilder().build();
  }

  public JsonObjectBuilder toJsonBuilder() {
    return job;
  }
}
