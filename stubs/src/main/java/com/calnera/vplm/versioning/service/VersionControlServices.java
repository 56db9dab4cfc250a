/*
 * Stand-in for the kernel's VersionControlServices: repositories are created, content is checked into the staging
 * area of a branch, iterations are looked up, checked out and compared, in the in-memory versioning store
 * (see README: stubs/).
 */
package com.calnera.vplm.versioning.service;

import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.model.IterationContent;
import com.calnera.vplm.versioning.model.IterationContentDiff;
import com.calnera.vplm.versioning.model.StagingEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class VersionControlServices {

    private VersionControlServices() {
    }

    /** Creates a repository with its main branch; gives the staging entry of that branch. */
    public static StagingEntry initRepository(Context ctx, String name, String contentType, String mainBranchName) {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            VersioningStore.Repo r = new VersioningStore.Repo();
            r.name = name;
            r.contentType = contentType;
            VersioningStore.Branch b = new VersioningStore.Branch();
            b.name = mainBranchName;
            r.branches.put(b.id, b);
            r.mainBranchId = b.id;
            s.repos.put(r.id, r);
            VersioningStore.undo(ctx, () -> s.repos.remove(r.id));
            StagingEntry e = new StagingEntry(b.id, r.id);
            e.setCestamp(String.valueOf(b.stamp));
            return e;
        }
    }

    /** Applies each entry's deleted, added and updated content to the staging area of its branch. */
    public static void checkin(Context ctx, Collection<StagingEntry> entries) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            for (StagingEntry e : entries) {
                VersioningStore.Branch b = s.branch(e.getRepoId(), e.getBranchId());
                if (e.getCestamp() != null && !e.getCestamp().equals(String.valueOf(b.stamp))) {
                    throw new MatrixException("Branch '" + b.id + "' was changed since it was read (cestamp " + e.getCestamp() + ")");
                }
                VersioningStore.undo(ctx, VersioningStore.restorer(b));
                e.getDeletedContent().forEach(c -> b.staging.remove(c.getContentId()));
                e.getAddedContent().forEach(c -> b.staging.put(c.getContentId(), c.getPhysicalId()));
                e.getUpdatedContent().forEach(c -> b.staging.put(c.getContentId(), c.getPhysicalId()));
                b.stamp++;
                e.setCestamp(String.valueOf(b.stamp));
                e.setParentCommitId(b.head == null ? "" : b.head);
                e.setContent(VersioningStore.asList(b.staging));
            }
        }
    }

    public static Iteration getIterationFromCommitReference(Context ctx, CommitReference ref) {
        synchronized (VersioningStore.INSTANCE) {
            return VersioningStore.INSTANCE.resolve(ref);
        }
    }

    /** The iterations of the references that name one, in the order asked. */
    public static Map<CommitReference, Iteration> getIterationsFromCommitReference(Context ctx, List<CommitReference> refs) {
        Map<CommitReference, Iteration> result = new LinkedHashMap<>();
        synchronized (VersioningStore.INSTANCE) {
            for (CommitReference ref : refs) {
                Iteration it = VersioningStore.INSTANCE.resolve(ref);
                if (it != null) {
                    result.put(ref, it);
                }
            }
        }
        return result;
    }

    /** Loads the content of each iteration. */
    public static void checkout(Context ctx, Collection<? extends Iteration> iterations) throws MatrixException {
        synchronized (VersioningStore.INSTANCE) {
            for (Iteration it : iterations) {
                it.setContent(VersioningStore.asList(VersioningStore.INSTANCE.content(it)));
            }
        }
    }

    /** The content ids whose physical id differs between the two iterations. */
    public static List<IterationContentDiff> compare(Context ctx, Iteration source, Iteration target) throws MatrixException {
        if (source == null || target == null) {
            throw new MatrixException("Iteration to compare does not exist");
        }
        synchronized (VersioningStore.INSTANCE) {
            Map<String, String> a = VersioningStore.INSTANCE.content(source);
            Map<String, String> b = VersioningStore.INSTANCE.content(target);
            Set<String> ids = new LinkedHashSet<>(a.keySet());
            ids.addAll(b.keySet());
            List<IterationContentDiff> diffs = new ArrayList<>();
            for (String id : ids) {
                if (!java.util.Objects.equals(a.get(id), b.get(id))) {
                    diffs.add(new IterationContentDiff(id, a.get(id), b.get(id)));
                }
            }
            return diffs;
        }
    }

    /** The content id each physical id has in the repositories' staging areas or commits. */
    public static Map<String, String> getContentIdsFromPids(Context ctx, List<String> physicalIds) {
        Map<String, String> result = new LinkedHashMap<>();
        synchronized (VersioningStore.INSTANCE) {
            for (VersioningStore.Repo r : VersioningStore.INSTANCE.repos.values()) {
                List<Map<String, String>> contents = new ArrayList<>();
                r.branches.values().forEach(b -> contents.add(b.staging));
                r.commits.values().forEach(c -> contents.add(c.content));
                for (Map<String, String> content : contents) {
                    content.forEach((cid, pid) -> {
                        if (physicalIds.contains(pid)) {
                            result.putIfAbsent(pid, cid);
                        }
                    });
                }
            }
        }
        return result;
    }

    static List<IterationContent> content(Iteration it) throws MatrixException {
        return VersioningStore.asList(VersioningStore.INSTANCE.content(it));
    }
}
