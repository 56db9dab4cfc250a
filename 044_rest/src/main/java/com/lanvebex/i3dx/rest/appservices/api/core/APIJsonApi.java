/*
 * Describes a document's "jsonapi" member, with an optional version string and meta object, each
 * written only when non-null.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.JsonObjectBuilder;

public class APIJsonApi extends APIJsonObject {
  private final String            version;
  private final JsonObjectBuilder meta;

  public APIJsonApi(
    String            version,
    JsonObjectBuilder meta
  ) {
    this.version  = version;
    this.meta     = meta;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Called by APIDocument.toJsonBuilder only when the document's jsonapi part is set.
   */
  public JsonObjectBuilder toJsonBuilder() {
    JsonObjectBuilder builder = super.toJsonBuilder();

    if (version  != null)
      builder.add("version",  version);

    if (meta     != null)
      builder.add("meta",     meta);

    return builder;
  }

  public static class Builder extends APIJsonObjectBuilder {
    private String            version;
    private JsonObjectBuilder meta;

    Builder() {
    }

    /**
     * This id method is the only setter for version, and the value is written under the "version"
     * key.
     */
    public Builder id(String version) {
      this.version = version;
      return this;
    }

    public Builder meta(JsonObjectBuilder meta) {
      this.meta = meta;
      return this;
    }

    @Override
    public APIJsonApi build() {
      return new APIJsonApi(
        version,
        meta
      );
    }
  }
}
