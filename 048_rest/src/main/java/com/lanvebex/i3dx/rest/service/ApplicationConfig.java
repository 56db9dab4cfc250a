/*
 * Registers the JAX-RS application under /resources/6w and exposes the tag and monitoring
 * resources that getServices lists.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/resources/6w")
public class ApplicationConfig extends ModelerBase {
	
    public Class<?>[] getServices() {
        Class<?>resources[] = new Class<?>[] {
        		TagsResource.class,
        		MonitoringPing.class
        };
        return resources;
    }
}
