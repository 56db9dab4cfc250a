/*
 * Wraps a JSON-P object builder holding a resource's attribute values. APIAttributesBuilder
 * collects name/value pairs through typed add overloads. Its build() hands its own
 * JsonObjectBuilder to the private constructor without copying it, and toJsonBuilder returns that
 * same instance.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.math.BigDecimal;
import java.math.BigInteger;

public class APIAttributes extends APIJsonObject {
  private APIAttributes(JsonObjectBuilder job) {
    super(job);
  }

  public static APIAttributesBuilder builder() {
    return new APIAttributesBuilder();
  }

  /**
   * Returns the wrapped builder itself, so changes made through the result show up in this
   * object's later output.
   */
  public JsonObjectBuilder toJsonBuilder() {
    return job;
  }

  public static class APIAttributesBuilder extends APIJsonObjectBuilder {
    /**
     * The builder passes this instance to build() by reference. Calls to add after build()
     * therefore still change the attributes already built.
     */
    private final JsonObjectBuilder builder = Json.createObjectBuilder();

    @Override
    public APIAttributes build() {
      return new APIAttributes(builder);
    }

    public APIAttributesBuilder add(String name, BigDecimal value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, BigInteger value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, JsonArrayBuilder value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, JsonObjectBuilder value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, JsonValue value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, String value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, boolean value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, double value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, int value) {
      builder.add(name, value);
      return this;
    }

    public APIAttributesBuilder add(String name, long value) {
      builder.add(name, value);
      return this;
    }

    /**
     * Needed for explicit JSON nulls, since the JSON-P add methods reject a null value with
     * NullPointerException.
     */
    public APIAttributesBuilder addNull(String name) {
      builder.addNull(name);
      return this;
    }
  }
}
