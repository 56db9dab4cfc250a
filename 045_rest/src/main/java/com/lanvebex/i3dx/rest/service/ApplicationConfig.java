/*
 * Registers the REST services published under the /resources/6w application path by returning the
 * tags resource and the monitoring ping resource classes from getServices.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/6w")
public class ApplicationConfig extends ModelerBase {

    /**
     * @see com.lanvebex.platform.restServices.ModelerBase#getServices()
     */
    @Override
    public Class<?>[] getServices() {
        return new Class<?>[] {

                TagsResource.class, MonitoringPing.class };
    }
}
