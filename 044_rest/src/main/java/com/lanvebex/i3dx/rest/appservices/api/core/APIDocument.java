/*
 * Assembles a top-level API response object from optional parts and serializes it on demand.
 * Builder records each part, and build() passes them unchanged to the constructor. toJsonBuilder
 * writes them into the object builder created by the implicit APIJsonObject constructor. The
 * primary member is chosen by precedence, so at most one of data, errors or error appears. meta,
 * links, included and jsonapi are each added whenever set.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.JsonObjectBuilder;

public class APIDocument extends APIJsonObject {
  /**
   * When true the document emits "data": null, and data, datas, errors and error are ignored.
   */
  private final   boolean            nullData;
  private final   APIResource        data;
  /**
   * Collection form of data, serialized under the same "data" key as a single resource.
   */
  private final   APIResourceArray   datas;
  private final   APIErrorArray      errors;
  private final   APIError      	   error;	
  private final   JsonObjectBuilder  meta;
  private final   APILinks           links;
  private final   APIResourceArray   included;
  private final   APIJsonApi         jsonapi;

  public APIDocument(
    boolean           nullData,
    APIResource       data,
    APIResourceArray  datas,
    APIErrorArray     errors,
    APIError     	  error,
    JsonObjectBuilder meta,
    APILinks          links,
    APIResourceArray  included,
    APIJsonApi        jsonapi
  ) {
    this.nullData = nullData;
    this.data     = data;
    this.datas    = datas;
    this.errors   = errors;
    this.error = error;
    this.meta     = meta;
    this.links    = links;
    this.included = included;
    this.jsonapi  = jsonapi;
  }

  public static Builder builder() {
    return new Builder();
  }

  public JsonObjectBuilder toJsonBuilder() {
    JsonObjectBuilder builder = super.toJsonBuilder();

    // Precedence is nullData, then data, datas, errors, error, and only the first one set is
    // written. For example, a document given both data and errors emits only "data". One given
    // both errors and error emits only "errors".
    if (nullData)
      builder.addNull("data");
    else if (data != null)
      builder.add("data", data.toJsonBuilder());
    else if (datas != null)
      builder.add("data", datas.toJsonBuilder());
    else if (errors != null)
      builder.add("errors", errors.toJsonBuilder());
    else if (error != null) 
    	builder.add("error", error.toJsonBuilder());

    if (meta     != null)
      builder.add("meta", meta);

    if (links    != null)
      builder.add("links", links.toJsonBuilder());

    if (included != null)
      builder.add("included", included.toJsonBuilder());

    if (jsonapi  != null)
      builder.add("jsonapi", jsonapi.toJsonBuilder());

    return builder;
  }

  public static class Builder extends APIJsonObjectBuilder {
    private       boolean            nullData;
    private       APIResource        data;
    private       APIResourceArray   datas;
    private       APIErrorArray      errors;
    private     APIError 	         error;
    private       JsonObjectBuilder  meta;
    private       APILinks           links;
    private       APIResourceArray   included;
    private       APIJsonApi         jsonapi;

    Builder() {
    }

    /**
     * Once set there is no way to clear it, and it overrides every other primary part in the
     * output.
     */
    public Builder nullData() {
      this.nullData = true;
      return this;
    }

    public Builder data(APIResource data) {
      this.data = data;
      return this;
    }

    public Builder datas(APIResourceArray datas) {
      this.datas = datas;
      return this;
    }

    public Builder errors(APIErrorArray errors) {
      this.errors = errors;
      return this;
    }
    
    public Builder error(APIError error) {
        this.error = error;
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

    public Builder included(APIResourceArray included) {
      this.included = included;
      return this;
    }

    /**
     * This links overload is the only setter for the jsonapi part. Overload resolution picks it by
     * the APIJsonApi argument type.
     */
    public Builder links(APIJsonApi jsonapi) {
      this.jsonapi = jsonapi;
      return this;
    }

    @Override
    public APIDocument build() {
      return new APIDocument(
        nullData,
        data,
        datas,
        errors,
        error,
        meta,
        links,
        included,
        jsonapi
      );
    }
  }
}
