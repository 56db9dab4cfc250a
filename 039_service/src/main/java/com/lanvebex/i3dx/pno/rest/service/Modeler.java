package com.lanvebex.i3dx.pno.rest.service;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * The REST classes below are served under this base path.
 */
@ApplicationPath("/resources/modeler/access")
public class Modeler extends ModelerBase {

  /**
   * Add the Services classes that exported to Modeler.
   */
  @Override
  public Class<?>[] getServices() {
    // Only the classes listed here are exposed as REST endpoints.
    return new Class[] {CollectionService.class, SharingService.class};
  }
}
