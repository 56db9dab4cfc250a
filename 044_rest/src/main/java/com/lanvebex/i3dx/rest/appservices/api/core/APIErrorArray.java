/*
 * Holds a list of APIError entries and renders them as a JSON array in insertion order. Builder
 * appends to its own list, and build() passes that list by reference, so the built array and the
 * builder share it.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.JsonArrayBuilder;

import java.util.ArrayList;
import java.util.List;

public class APIErrorArray extends APIJsonArray {
  private final List<APIError> errors;

  public APIErrorArray(List<APIError> errors) {
    this.errors = errors;
  }

  public static Builder builder() {
    return new Builder();
  }

  public JsonArrayBuilder toJsonBuilder() {
    JsonArrayBuilder builder = super.toJsonBuilder();

    // An empty list yields []. A null list passed to the public constructor throws
    // NullPointerException here.
    for (APIError e : errors) {
      builder.add(e.toJsonBuilder());
    }

    return builder;
  }

  public static class Builder extends APIJsonArrayBuilder {
    private final List<APIError> errors = new ArrayList<>();

    Builder() {
    }

    public Builder add(APIError e) {
      this.errors.add(e);
      return this;
    }

    @Override
    public APIErrorArray build() {
      return new APIErrorArray(errors);
    }
  }
}
