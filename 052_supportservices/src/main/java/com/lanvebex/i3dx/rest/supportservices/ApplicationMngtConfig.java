/*
 * Declares the support REST application, rooted at /resources/AppsMngtSupport, and supplies the
 * six resource classes it serves.
 */
package com.lanvebex.i3dx.rest.supportservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/AppsMngtSupport")
public class ApplicationMngtConfig extends ModelerBase {

    @Override
    public Class<?>[] getServices() {
        // A new array is built on each call, so a caller changing it does not affect later calls.
        return new Class<?>[]{
                Monitoring.class,
                Status.class,
                AuthorizationController.class,
                MembersController.class,
                PlatformsController.class,
                StatisticsController.class
        };    }

}
