/*
 * Stand-in for the kernel's RepositoryLifecycleServices: commit, branch and merge in the in-memory versioning
 * store (see README: stubs/).
 */
package com.calnera.vplm.versioning.service;

import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.model.StagingEntry;

import java.util.Collection;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class RepositoryLifecycleServices {

    private RepositoryLifecycleServices() {
    }

    /** Commits the staging area of each iteration's branch; each iteration then names the new commit. */
    public static void commit(Context ctx, Collection<? extends Iteration> iterations, String comment, boolean flag) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            for (Iteration it : iterations) {
                if (!CommitReference.STAGING.equals(it.getIterationId())) {
                    throw new MatrixException("Only a staging iteration can be committed, not '" + it.getIterationId() + "'");
                }
                s.commit(ctx, s.branch(it.getRepoId(), it.getBranchId()), it, comment, ctx == null ? null : ctx.getUser());
            }
        }
    }

    /** Creates a branch from an iteration: its head is the iteration's commit and its staging area the iteration's content. */
    public static StagingEntry branch(Context ctx, Iteration iteration, String name, String intent, boolean flag) throws MatrixException {
        if (iteration == null) {
            throw new MatrixException("Iteration to branch from does not exist");
        }
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            VersioningStore.Repo r = s.repo(iteration.getRepoId());
            VersioningStore.Branch b = new VersioningStore.Branch();
            b.name = name;
            b.intent = intent;
            b.staging.putAll(s.content(iteration));
            b.head = CommitReference.STAGING.equals(iteration.getIterationId()) ? s.branch(r.id, iteration.getBranchId()).head : iteration.getIterationId();
            r.branches.put(b.id, b);
            VersioningStore.undo(ctx, () -> r.branches.remove(b.id));
            StagingEntry e = new StagingEntry(b.id, r.id);
            e.setParentCommitId(b.head);
            e.setCestamp(String.valueOf(b.stamp));
            return e;
        }
    }

    /** Merges a commit into the target branch: its content goes over the target's staging area, then both are committed together. */
    public static void merge(Context ctx, Iteration source, StagingEntry target, String comment, boolean flag) throws MatrixException {
        if (source == null) {
            throw new MatrixException("Iteration to merge does not exist");
        }
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            VersioningStore.Branch b = s.branch(target.getRepoId(), target.getBranchId());
            VersioningStore.undo(ctx, VersioningStore.restorer(b));
            b.staging.putAll(s.content(source));
            s.commit(ctx, b, target, comment, ctx == null ? null : ctx.getUser(), source.getIterationId());
        }
    }
}
