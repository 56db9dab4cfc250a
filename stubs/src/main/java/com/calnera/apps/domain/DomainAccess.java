/*
 * Stand-in for the PLM framework's object ownership (com.calnera.apps.domain.DomainAccess): each
 * object's ownership entries (an organization and collaborative space, or without organization a
 * person's NAME_PRJ, a collaborative space or a group, with a logical access; or another object it
 * inherits from; each with a comment) are kept on the kernel's object, undone on abort
 * (see README: stubs/).
 */
package com.calnera.apps.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnera.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

public class DomainAccess {

    /** The logical accesses an ownership can grant, with their display names. */
    private static final Map<String, String> LOGICAL = Map.of("Read", "Read", "Author", "Author", "Full", "Full");

    private static List<Map<String, String>> of(String objectId) throws MatrixException {
        return Kernel.get().existing(objectId).ownerships;
    }

    private static void add(Context ctx, String objectId, Map<String, String> entry) throws MatrixException {
        List<Map<String, String>> l = of(objectId);
        l.add(entry);
        Kernel.onAbort(ctx, () -> l.remove(entry));
    }

    private static void remove(Context ctx, String objectId, String key, String value, String comment)
            throws MatrixException {
        List<Map<String, String>> l = of(objectId);
        for (Map<String, String> e : new ArrayList<>(l)) {
            if (value.equals(e.get(key)) && comment.equals(e.get("comment"))) {
                l.remove(e);
                Kernel.onAbort(ctx, () -> l.add(e));
            }
        }
    }

    private static String title(String name) throws MatrixException {
        List<Kernel.Bus> b = Kernel.get().find("*", name, "*", "");
        return b.isEmpty() ? name : b.get(0).attributes.getOrDefault("Title", name);
    }

    public static void createObjectOwnership(Context ctx, String objectId, String org, String project,
            String access, String comment, boolean checkAccess) throws MatrixException {
        if (!LOGICAL.containsKey(access)) {
            throw new MatrixException("Access '" + access + "' is not a logical access");
        }
        Map<String, String> e = new LinkedHashMap<>();
        // without an organization, the project names the owner: its name, and the type of the object so named
        String owner = org == null || org.isEmpty() ? (project == null ? "" : project) : "";
        List<Kernel.Bus> named = owner.isEmpty() ? List.of() : Kernel.get().find("*", owner, "*", "");
        e.put("name", owner);
        e.put("TYPE", named.isEmpty() ? "" : named.get(0).type);
        e.put("org", org == null ? "" : org);
        e.put("project", project == null ? "" : project);
        e.put("orgTitle", title(e.get("org")));
        e.put("projectTitle", title(e.get("project")));
        e.put("access", access);
        e.put("comment", comment);
        add(ctx, objectId, e);
    }

    /** The object inherits the access of the other object. */
    public static void createObjectOwnership(Context ctx, String objectId, String fromId, String comment,
            boolean checkAccess) throws MatrixException {
        Kernel.Bus from = Kernel.get().existing(fromId);
        Map<String, String> e = new LinkedHashMap<>();
        e.put("name", "");
        e.put("org", "");
        e.put("project", "");
        e.put("access", "");
        e.put("comment", comment);
        e.put("inheritedId", from.id);
        e.put("inheritedName", from.name);
        e.put("inheritedAccess", "Read");
        add(ctx, objectId, e);
    }

    public static boolean hasObjectOwnership(Context ctx, String objectId, String fromId, String comment)
            throws MatrixException {
        return of(objectId).stream().anyMatch(e -> fromId.equals(e.get("inheritedId")) && comment.equals(e.get("comment")));
    }

    public static void deleteObjectOwnership(Context ctx, String objectId, String fromId, String comment)
            throws MatrixException {
        remove(ctx, objectId, "inheritedId", fromId, comment);
    }

    public static void deleteObjectOwnership(Context ctx, String objectId, String org, String project,
            String comment) throws MatrixException {
        remove(ctx, objectId, "project", project == null ? "" : project, comment);
    }

    public static MapList getAccessSummaryList(Context ctx, String objectId) throws MatrixException {
        MapList out = new MapList();
        of(objectId).forEach(e -> out.add(new LinkedHashMap<>(e)));
        return out;
    }

    public static Map<String, String> getObjectLogicalAccessRangeNLS(Context ctx, String objectId)
            throws MatrixException {
        Kernel.get().existing(objectId);
        return new java.util.TreeMap<>(LOGICAL);
    }
}
