/*
 * Stand-in for the kernel's versioning TaggingServices: snapshots are named lists of the head commits of
 * repositories' branches, in the in-memory versioning store (see README: stubs/).
 */
package com.calnera.vplm.versioning.service;

import com.calnera.vplm.versioning.model.CommitReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class TaggingServices {

    private TaggingServices() {
    }

    /** Adds to the snapshot the head commit of the branch (by name or id) of each repository. */
    public static void createSnapshot(Context ctx, String name, String iterationCriteria, String branchCriteria, Set<String> repoCriteria)
            throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            List<CommitReference> refs = new ArrayList<>();
            for (String repoId : repoCriteria) {
                VersioningStore.Branch b = s.repo(repoId).branches.values().stream()
                        .filter(x -> x.id.equals(branchCriteria) || x.name.equals(branchCriteria)).findFirst()
                        .orElseThrow(() -> new MatrixException("No branch '" + branchCriteria + "' in repository '" + repoId + "'"));
                if (b.head == null) {
                    throw new MatrixException("Branch '" + branchCriteria + "' of repository '" + repoId + "' has no commit");
                }
                refs.add(new CommitReference(repoId, b.id, b.head));
            }
            boolean created = !s.snapshots.containsKey(name);
            List<CommitReference> snapshot = s.snapshots.computeIfAbsent(name, n -> new ArrayList<>());
            int size = snapshot.size();
            snapshot.addAll(refs);
            VersioningStore.undo(ctx, () -> {
                snapshot.subList(size, snapshot.size()).clear();
                if (created) {
                    s.snapshots.remove(name);
                }
            });
        }
    }

    public static List<CommitReference> getSnapshot(Context ctx, String name) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            List<CommitReference> refs = s.snapshots.get(name);
            if (refs == null) {
                throw new MatrixException("Snapshot '" + name + "' does not exist");
            }
            return new ArrayList<>(refs);
        }
    }
}
