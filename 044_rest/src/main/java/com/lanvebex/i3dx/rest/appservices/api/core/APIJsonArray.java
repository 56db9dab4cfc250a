/*
 * Base for array-shaped response parts. It holds a JSON-P array builder and serializes through
 * toJsonBuilder, which subclasses override to fill the array.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

public class APIJsonArray {
  protected final JsonArrayBuilder jab;

  public APIJsonArray() {
    this.jab = Json.createArrayBuilder();
  }

  public APIJsonArray(JsonArrayBuilder jab) {
    this.jab = jab;
  }

  /**
   * Final, so every serialization goes through the overriding toJsonBuilder. The result is the
   * JSON text of the built array.
   */
  public final String toJson() {
    return toJsonBuilder().build().toString();
  }

  public final JsonArray toJsonArray() {
    return toJsonBuilder().build();
  }

  public JsonArrayBuilder toJsonBuilder() {
    return jab;
  }
}
