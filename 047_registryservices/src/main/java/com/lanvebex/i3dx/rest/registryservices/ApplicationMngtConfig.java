/*
 * Registers the registry REST application under the AppsMngtRegistry path and hands the base class
 * a single service class, RegistryController.
 */
package com.lanvebex.i3dx.rest.registryservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/** AppsMngtRegistry application exposing the platform registry REST APIs.
 *
 */
@ApplicationPath("/resources/AppsMngtRegistry")
public class ApplicationMngtConfig extends ModelerBase{
	
    @Override
    public Class<?>[] getServices() {
        return new Class<?>[] {RegistryController.class};
    }
}
