/*
 * Stand-in for the kernel's access-rights API: gives the grant services (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

public final class AccessRightsServicesProvider {

    public static IAccessRightsNavigationServices getAccessRightsNavigationServices() {
        return AccessRightsKernel.INSTANCE;
    }

    public static IAccessRightsAuthoringServices getAccessRightsAuthoringServices() {
        return AccessRightsKernel.INSTANCE;
    }
}
