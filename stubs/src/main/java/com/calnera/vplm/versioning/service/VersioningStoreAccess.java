/*
 * Stand-in helper: what the versioning stand-in's other packages read from the in-memory store (see README: stubs/).
 */
package com.calnera.vplm.versioning.service;

public final class VersioningStoreAccess {

    private VersioningStoreAccess() {
    }

    /** The main branch id of a repository, or null when there is no such repository. */
    public static String mainBranchId(String repoId) {
        synchronized (VersioningStore.INSTANCE) {
            VersioningStore.Repo r = VersioningStore.INSTANCE.repos.get(repoId);
            return r == null ? null : r.mainBranchId;
        }
    }
}
