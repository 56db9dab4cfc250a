/*
 * Represents one error entry and renders only the fields that are set. Builder gathers the values,
 * build() passes them to the constructor, and toJsonBuilder adds each non-null field. A plain
 * error from APIUtil therefore carries id, status, title and detail, plus code or meta when given.
 * A compact one carries at most code and message.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

import jakarta.json.JsonObjectBuilder;

public class APIError extends APIJsonObject {
  private final String            id;
  private final APILinks          links;
  /**
   * HTTP status kept as text, e.g. "404", as written by APIUtil.errorBuilder.
   */
  private final String            status;
  private final String            code;
  private final String            title;
  private final String            detail;
  /**
   * Used by the compact single-error form in place of title and detail.
   */
  private final String            message;
  private final JsonObjectBuilder meta;

  public APIError(
    String            id,
    APILinks          links,
    String            status,
    String            code,
    String            title,
    String            detail,
    String			  message,
    JsonObjectBuilder meta
  ) {
    this.id     = id;
    this.links  = links;
    this.status = status;
    this.code   = code;
    this.title  = title;
    this.detail = detail;
    this.meta   = meta;
    this.message = message;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Fields are written in a fixed order with message last. A null field is skipped rather than
   * written as JSON null, so an error with nothing set serializes to {}.
   */
  public JsonObjectBuilder toJsonBuilder() {
    JsonObjectBuilder builder = super.toJsonBuilder();

    if (id     != null)
      builder.add("id",     id);

    if (links  != null)
      builder.add("links",  links.toJsonBuilder());

    if (status != null)
      builder.add("status", status);

    if (code   != null)
      builder.add("code",   code);

    if (title  != null)
      builder.add("title",  title);

    if (detail != null)
      builder.add("detail", detail);

    if (meta   != null)
      builder.add("meta",   meta);
    
    if (message  != null)
        builder.add("message",  message);

    return builder;
  }

  public static class Builder extends APIJsonObjectBuilder {
    private String            id;
    private APILinks          links;
    private String            status;
    private String            code;
    private String            title;
    private String            detail;
    private String			  message;
    private JsonObjectBuilder meta;

    Builder() {
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    /**
     * This id overload is the only setter for links. Overload resolution picks it when given an
     * APILinks argument.
     */
    public Builder id(APILinks links) {
      this.links = links;
      return this;
    }

    public Builder status(String status) {
      this.status = status;
      return this;
    }

    public Builder code(String code) {
      this.code = code;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder detail(String detail) {
      this.detail = detail;
      return this;
    }
    
    public Builder message(String message) {
        this.message = message;
        return this;
      }    

    public Builder meta(JsonObjectBuilder meta) {
      this.meta = meta;
      return this;
    }

    @Override
    public APIError build() {
      return new APIError(
        id,
        links,
        status,
        code,
        title,
        detail,
        message,
        meta
      );
    }
  }
}
