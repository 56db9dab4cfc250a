/*
 * Stand-in for the kernel's versioning IterationCriteria: an iteration reference (SYSTAG:HEAD, SYSTAG:STAGING or a
 * commit id) applied to the main branch of a repository (see README: stubs/).
 */
package com.calnera.vplm.versioning.iterationCriteria;

import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.service.VersionControlServices;
import com.calnera.vplm.versioning.service.VersioningStoreAccess;

import java.util.Optional;

import matrix.db.Context;

public class IterationCriteria {

    private final String reference;

    IterationCriteria(String reference) {
        this.reference = reference;
    }

    /** The reference the criteria gives on the repository's main branch, when that iteration exists. */
    public Optional<CommitReference> applyRef(Context ctx, String repoId) {
        String branchId = VersioningStoreAccess.mainBranchId(repoId);
        if (branchId == null) {
            return Optional.empty();
        }
        CommitReference ref = new CommitReference(repoId, branchId, reference);
        return Optional.ofNullable(VersionControlServices.getIterationFromCommitReference(ctx, ref))
                .map(it -> ref.isStaging() ? ref : new CommitReference(repoId, branchId, it.getIterationId()));
    }
}
