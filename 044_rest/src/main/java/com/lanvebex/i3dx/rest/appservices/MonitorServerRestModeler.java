/*
 * Registers MonitorServer as the only service class of the JAX-RS application mounted at
 * /resources/MonitorServer.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Modeler which references the different RestService class.
 */
@ApplicationPath("/resources/MonitorServer")
public class MonitorServerRestModeler extends ModelerBase
{

    @Override
    public Class<?>[] getServices() {
        return new Class<?>[] {
                MonitorServer.class
        };
    }
}
