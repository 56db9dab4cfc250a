/*
 * Stand-in for the kernel's access-rights API: gives the object and person look-ups (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

public final class ServicesBaseProvider {

    public static IServicesBase getServicesBaseServices() {
        return AccessRightsKernel.INSTANCE;
    }
}
