/*
 * Stand-in for the kernel's SessionServices: named sessions holding one commit reference per repository, in the
 * in-memory versioning store (see README: stubs/).
 */
package com.calnera.vplm.versioning.service;

import com.calnera.vplm.versioning.model.CommitReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class SessionServices {

    private SessionServices() {
    }

    public static void createSession(Context ctx, String name) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            if (getSessionIdFromName(ctx, name) != null) {
                throw new MatrixException("Session '" + name + "' already exists");
            }
            String id = VersioningStore.newId();
            s.sessionNames.put(id, name);
            s.sessions.put(id, new LinkedHashMap<>());
            VersioningStore.undo(ctx, () -> {
                s.sessionNames.remove(id);
                s.sessions.remove(id);
            });
        }
    }

    /** The id of the named session, or null. */
    public static String getSessionIdFromName(Context ctx, String name) {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            return s.sessionNames.entrySet().stream().filter(e -> e.getValue().equals(name)).map(Map.Entry::getKey).findFirst().orElse(null);
        }
    }

    public static List<CommitReference> loadSession(Context ctx, String name) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            return new ArrayList<>(entries(ctx, name).values());
        }
    }

    /** Sets the session's entry for the reference's repository. */
    public static void addEntryToSession(Context ctx, String sessionId, CommitReference ref) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            s.repo(ref.getRepoId());
            Map<String, CommitReference> entries = s.sessions.get(sessionId);
            if (entries == null) {
                throw new MatrixException("Session '" + sessionId + "' does not exist");
            }
            CommitReference old = entries.put(ref.getRepoId(), ref);
            VersioningStore.undo(ctx, () -> restore(entries, ref.getRepoId(), old));
        }
    }

    public static void deleteEntryFromSession(Context ctx, String name, String repoId) throws MatrixException {
        VersioningStore s = VersioningStore.INSTANCE;
        synchronized (s) {
            Map<String, CommitReference> entries = entries(ctx, name);
            CommitReference old = entries.remove(repoId);
            VersioningStore.undo(ctx, () -> restore(entries, repoId, old));
        }
    }

    private static void restore(Map<String, CommitReference> entries, String repoId, CommitReference old) {
        if (old == null) {
            entries.remove(repoId);
        } else {
            entries.put(repoId, old);
        }
    }

    private static Map<String, CommitReference> entries(Context ctx, String name) throws MatrixException {
        String id = getSessionIdFromName(ctx, name);
        if (id == null) {
            throw new MatrixException("Session '" + name + "' does not exist");
        }
        return VersioningStore.INSTANCE.sessions.get(id);
    }
}
