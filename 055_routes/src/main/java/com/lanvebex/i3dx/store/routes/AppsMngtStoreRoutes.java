/*
 * Binds the REST application to the /resources/ordering base path and offers IndexRoute as its
 * only service class.
 */
package com.lanvebex.i3dx.store.routes;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/ordering")
public class AppsMngtStoreRoutes extends ModelerBase {

	public AppsMngtStoreRoutes() {
		super();
	}

	@Override
	public Class<?>[] getServices() {
		return new Class<?>[] { IndexRoute.class };
	}
}
