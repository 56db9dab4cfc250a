/*
 * Declares a JAX-RS application rooted at /resources/MonitorServer2 whose only listed service
 * class is MonitorServer.
 */
package com.lanvebex.i3dx.rest.monitorservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Modeler class to register the rest services
 *
 */
@ApplicationPath("/resources/MonitorServer2")
public class MonitorServerRestModeler extends ModelerBase {
	
	@Override
	public Class<?>[] getServices() {
		// Each call returns a new array.
		return new Class<?>[] {MonitorServer.class};
	}

}
