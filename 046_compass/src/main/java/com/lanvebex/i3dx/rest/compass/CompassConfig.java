/*
 * Registers CompassResource as the only service class under the /resources/compass application
 * path by overriding getServices from ModelerBase.
 */
package com.lanvebex.i3dx.rest.compass;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * JAX-RS configuration of the Web Services.
 * 
 */
@ApplicationPath("/resources/compass")
public class CompassConfig extends ModelerBase
{

    @Override
    public Class<?>[] getServices()
    {
        @SuppressWarnings("rawtypes")
        Class[] serviceList = new Class[1];
        serviceList[0] = CompassResource.class;

        return serviceList;
    }

}
