/*
 * Default builder returning an empty object wrapper. Each part's Builder overrides build to return
 * its own type.
 */
package com.lanvebex.i3dx.rest.appservices.api.core;

public class APIJsonObjectBuilder {

  public APIJsonObject build() {
    return new APIJsonObject();
  }
}
