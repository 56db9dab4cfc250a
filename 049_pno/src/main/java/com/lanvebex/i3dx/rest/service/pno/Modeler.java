package com.lanvebex.i3dx.rest.service.pno;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Rest application registering the additional PnO services.
 * 
 * The classes returned by getServices() are published under /resources/pno.
 */

@ApplicationPath("/resources/pno")
public class Modeler extends ModelerBase
{

    /**
     * Only the classes listed here are exposed under /resources/pno; a new service class must be
     * added to this array to be reachable.
     */
    @Override
    public Class<?>[] getServices() {
        return new Class<?>[]{CollaborativeSpaceService.class,OwnershipService.class,PersonService.class};
    }
}
