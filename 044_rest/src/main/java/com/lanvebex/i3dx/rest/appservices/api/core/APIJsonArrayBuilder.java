/*
 * Default builder returning an empty array wrapper. Subclass builders override build with a
 * narrower return type.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

public class APIJsonArrayBuilder {

  public APIJsonArray build() {
    return new APIJsonArray();
  }
}
