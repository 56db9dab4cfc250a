/*
 * Stand-in for the kernel's versioning repository store: repositories with branches, staging areas, commits and
 * dependencies, sessions and snapshots, kept in memory in this JVM (see README: stubs/).
 */
package com.calnera.vplm.versioning.service;

import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.model.IterationContent;
import com.calnera.vplm.versioning.model.StagingEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

public final class VersioningStore {

    static final VersioningStore INSTANCE = new VersioningStore();

    static final class Repo {
        final String id = newId();
        String name, contentType, mainBranchId;
        final Map<String, Branch> branches = new LinkedHashMap<>();
        final Map<String, Commit> commits = new LinkedHashMap<>();
        final Set<String> dependencies = new LinkedHashSet<>();
    }

    static final class Branch {
        final String id = newId();
        String name, intent, head;
        long stamp = 1;
        /** The staging content: content id -> physical id. */
        final Map<String, String> staging = new LinkedHashMap<>();
    }

    static final class Commit {
        final String id = newId();
        final List<String> parents = new ArrayList<>();
        final Map<String, String> content = new LinkedHashMap<>();
        String comment, author;
    }

    final Map<String, Repo> repos = new LinkedHashMap<>();
    /** Sessions by id: name and one commit reference per repository. */
    final Map<String, String> sessionNames = new LinkedHashMap<>();
    final Map<String, Map<String, CommitReference>> sessions = new LinkedHashMap<>();
    final Map<String, List<CommitReference>> snapshots = new LinkedHashMap<>();

    private VersioningStore() {
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /** Undoes a write of the store when the context's transaction is aborted. */
    static void undo(Context ctx, Runnable action) {
        Kernel.onAbort(ctx, () -> {
            synchronized (INSTANCE) {
                action.run();
            }
        });
    }

    /** An action that puts back the head, stamp and staging content the branch has now. */
    static Runnable restorer(Branch b) {
        String head = b.head;
        long stamp = b.stamp;
        Map<String, String> staging = new LinkedHashMap<>(b.staging);
        return () -> {
            b.head = head;
            b.stamp = stamp;
            b.staging.clear();
            b.staging.putAll(staging);
        };
    }

    Repo repo(String repoId) throws MatrixException {
        Repo r = repos.get(repoId);
        if (r == null) {
            throw new MatrixException("Repository '" + repoId + "' does not exist");
        }
        return r;
    }

    Branch branch(String repoId, String branchId) throws MatrixException {
        Branch b = repo(repoId).branches.get(branchId);
        if (b == null) {
            throw new MatrixException("Branch '" + branchId + "' does not exist in repository '" + repoId + "'");
        }
        return b;
    }

    /** The iteration a reference names (staging, head or a commit id), without content; null when there is none. */
    Iteration resolve(CommitReference ref) {
        Repo r = repos.get(ref.getRepoId());
        Branch b = r == null ? null : r.branches.get(ref.getBranchId());
        if (b == null) {
            return null;
        }
        if (ref.isStaging()) {
            StagingEntry e = new StagingEntry(b.id, r.id);
            e.setParentCommitId(b.head == null ? "" : b.head);
            e.setCestamp(String.valueOf(b.stamp));
            return e;
        }
        String commitId = CommitReference.HEAD.equals(ref.getIterationReference()) ? b.head : ref.getIterationReference();
        Commit c = commitId == null ? null : r.commits.get(commitId);
        if (c == null) {
            return null;
        }
        Iteration it = new Iteration(r.id, b.id, c.id);
        it.setParentCommitId(c.parents.isEmpty() ? "" : c.parents.get(0));
        it.setCestamp(String.valueOf(b.stamp));
        return it;
    }

    /** The content of an iteration: content id -> physical id. */
    Map<String, String> content(Iteration it) throws MatrixException {
        Branch b = branch(it.getRepoId(), it.getBranchId());
        if (CommitReference.STAGING.equals(it.getIterationId())) {
            return b.staging;
        }
        Commit c = repo(it.getRepoId()).commits.get(it.getIterationId());
        if (c == null) {
            throw new MatrixException("Iteration '" + it.getIterationId() + "' does not exist");
        }
        return c.content;
    }

    static List<IterationContent> asList(Map<String, String> content) {
        List<IterationContent> l = new ArrayList<>();
        content.forEach((cid, pid) -> l.add(new IterationContent(pid, cid)));
        return l;
    }

    /** Commits the staging content of a branch; a stale change stamp or parent is refused. */
    Commit commit(Context ctx, Branch b, Iteration it, String comment, String author, String... otherParents) throws MatrixException {
        if (it.getCestamp() != null && !it.getCestamp().equals(String.valueOf(b.stamp))) {
            throw new MatrixException("Branch '" + b.id + "' was changed since it was read (cestamp " + it.getCestamp() + ")");
        }
        String parent = it.getParentCommitId();
        if (parent != null && !parent.isEmpty() && !parent.equals(b.head)) {
            throw new MatrixException("Branch '" + b.id + "' head is not " + it.getParentCommitId());
        }
        undo(ctx, restorer(b));
        Commit c = new Commit();
        if (b.head != null) {
            c.parents.add(b.head);
        }
        c.parents.addAll(List.of(otherParents));
        c.content.putAll(b.staging);
        c.comment = comment;
        c.author = author;
        Repo r = repo(it.getRepoId());
        r.commits.put(c.id, c);
        undo(ctx, () -> r.commits.remove(c.id));
        b.head = c.id;
        b.stamp++;
        it.setIterationId(c.id);
        it.setParentCommitId(c.id);
        it.setCestamp(String.valueOf(b.stamp));
        return c;
    }
}
