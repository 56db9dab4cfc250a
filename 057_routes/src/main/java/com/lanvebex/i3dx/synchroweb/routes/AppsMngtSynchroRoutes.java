/*
 * Registers a JAX-RS application under /resources/AppsMngtSynchro whose getServices exposes one
 * resource class, SyncroRoute.
 */
package com.lanvebex.i3dx.synchroweb.routes;

import com.lanvebex.i3dx.synchroweb.routes.api.v1.SyncroRoute;
import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/AppsMngtSynchro")
public class AppsMngtSynchroRoutes extends ModelerBase {
    
    @Override
    public Class<?> []getServices()
    {
        return new Class[] { SyncroRoute.class };
    }
}
