/*
 * Declares a JAX-RS application rooted at /resources/modeler/pno, listing through getServices the
 * four resource classes it serves.
 */
package com.lanvebex.i3dx.rest.service.pno.api;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/modeler/pno")
public class Modeler extends ModelerBase {

	@Override
	public Class<?>[] getServices() {
		return new Class[] { CollaborativeSpaceService.class, PersonService.class, OrganizationService.class,
				GroupServices.class };
	}
}
