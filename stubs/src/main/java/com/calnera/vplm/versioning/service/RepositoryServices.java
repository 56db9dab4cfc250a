/*
 * Stand-in for the kernel's RepositoryServices: dependencies between repositories in the in-memory versioning
 * store (see README: stubs/).
 */
package com.calnera.vplm.versioning.service;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class RepositoryServices {

    private RepositoryServices() {
    }

    public static void addRepoDependency(Context ctx, String repoId, String dependencyRepoId) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            s.repo(dependencyRepoId);
            Set<String> deps = s.repo(repoId).dependencies;
            if (deps.add(dependencyRepoId)) {
                VersioningStore.undo(ctx, () -> deps.remove(dependencyRepoId));
            }
        }
    }

    /** Each repository with its direct dependencies. */
    public static Map<String, Set<String>> getRepoDependencies(Context ctx, Collection<String> repoIds) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        Map<String, Set<String>> result = new LinkedHashMap<>();
        synchronized (s) {
            for (String id : repoIds) {
                result.put(id, new LinkedHashSet<>(s.repo(id).dependencies));
            }
        }
        return result;
    }

    /** Each repository and each repository it depends on, directly or not, with its direct dependencies. */
    public static Map<String, Set<String>> getAllRepoDependencies(Context ctx, Collection<String> repoIds) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        Map<String, Set<String>> result = new LinkedHashMap<>();
        synchronized (s) {
            Deque<String> todo = new ArrayDeque<>(repoIds);
            while (!todo.isEmpty()) {
                String id = todo.pop();
                if (!result.containsKey(id)) {
                    Set<String> deps = new LinkedHashSet<>(s.repo(id).dependencies);
                    result.put(id, deps);
                    todo.addAll(deps);
                }
            }
        }
        return result;
    }
}
