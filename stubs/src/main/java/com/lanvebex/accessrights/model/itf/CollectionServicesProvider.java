/*
 * Stand-in for the kernel's access-rights API: gives the collection services (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

public final class CollectionServicesProvider {

    public static ICollectionNavigationServices getCollectionNavigationServices() {
        return AccessRightsKernel.INSTANCE;
    }

    public static ICollectionAuthoringServices getCollectionAuthoringServices() {
        return AccessRightsKernel.INSTANCE;
    }
}
