/*
 * Stand-in for the kernel's versioning CommitReference: a repository, a branch and an iteration reference
 * (a commit id, SYSTAG:HEAD or SYSTAG:STAGING) (see README: stubs/).
 */
package com.calnera.vplm.versioning.model;

import java.util.Objects;

public class CommitReference {

    public static final String STAGING = "SYSTAG:STAGING";
    public static final String HEAD = "SYSTAG:HEAD";

    private final String repoId, branchId, iterationReference;

    public CommitReference(String repoId, String branchId, String iterationReference) {
        this.repoId = repoId;
        this.branchId = branchId;
        this.iterationReference = iterationReference;
    }

    public String getRepoId() { return repoId; }
    public String getBranchId() { return branchId; }
    public String getIterationReference() { return iterationReference; }

    public boolean isStaging() {
        return STAGING.equals(iterationReference);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CommitReference r && Objects.equals(repoId, r.repoId) && Objects.equals(branchId, r.branchId)
                && Objects.equals(iterationReference, r.iterationReference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoId, branchId, iterationReference);
    }

    @Override
    public String toString() {
        return repoId + "/" + branchId + "/" + iterationReference;
    }
}
