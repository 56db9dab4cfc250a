/*
 * Registers the JAX-RS application at /resources/People, exposing the two service classes listed
 * by getServices.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath( "/resources/People" )
public class TaggerRestModeler extends ModelerBase
{
    @Override
    public Class<?>[] getServices() {
        return new Class<?>[]{ 
                TaggerWebServices.class, 
                TaggerWarmUpWebServices.class
        };
    }
}
