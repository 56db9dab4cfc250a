/*
 * Registers the two tagger REST resource classes under the /resources/People application path by
 * returning them from getServices.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/People")
public class TaggerRestModeler extends ModelerBase {
    @Override
    public Class<?>[] getServices() {
        Class<?>[] classes = {TaggerWebServices.class, TaggerWarmUpWebServices.class};
        return classes;
    }
}
