/*
 * Publishes the JAX-RS application at /resources/pprimeVersioning and lists the three REST
 * resource classes it serves.
 */
package com.lanvebex.i3dx.versioning.service;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * J2EE application configuration class.
 *
 */
@ApplicationPath("/resources/pprimeVersioning")
public class ApplicationConfig extends ModelerBase {

    @Override
    public Class<?>[] getServices() {
    	return new Class[] { VersioningService.class, SessionService.class, SnapshotService.class };
    }
}
