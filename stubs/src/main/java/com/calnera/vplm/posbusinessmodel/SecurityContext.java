/*
 * Stand-in for the PLM people model's security context: a "Security Context" business object named
 * Role.Organization.Project, linked to its role, organization and project by "Security Context Role",
 * "Security Context Organization" and "Security Context Project" connections; persons are assigned
 * to it by an "Assigned Security Context" connection from their Person object. The preferred security
 * context of each person is kept in this JVM (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import java.util.List;

import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class SecurityContext extends DomainObject implements PeopleConstants {

    /** The preferred security context of each person. */
    private static final java.util.Map<String, String> PREFERRED = new java.util.concurrent.ConcurrentHashMap<>();

    public SecurityContext() {
    }

    public SecurityContext(String id) {
        super(id);
    }

    public void assignPersons(Context ctx, StringList personNames) throws MatrixException {
        for (String name : personNames) {
            java.util.List<Kernel.Bus> p = Kernel.get().find(TYPE_PERSON, name, "*", "");
            if (p.isEmpty()) {
                throw new MatrixException("Person '" + name + "' does not exist");
            }
            addFromObjects(ctx, RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT, new Person(p.get(0).id));
        }
    }

    public void unassignPersons(Context ctx, StringList personNames) throws MatrixException {
        for (Kernel.Conn c : Kernel.get().rels(data(), RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT, false)) {
            if (personNames.contains(c.from.name)) {
                Kernel.get().disconnect(ctx, c);
            }
        }
    }

    /** Creates Role.Organization.Project, linked to the existing role, organization and project. */
    public void create(Context ctx, String role, String organization, String project, String policy, String vault,
            String description) throws MatrixException {
        Kernel k = Kernel.get();
        Kernel.Bus r = one(TYPE_BUSINESS_ROLE, role), o = one(TYPE_ORGANIZATION + ",Company,BusinessUnit,Department,Plant", organization),
                p = one(TYPE_PROJECT, project);
        createObject(ctx, TYPE_SECURITY_CONTEXT, role + "." + organization + "." + project, "", policy, vault);
        k.connect(ctx, RELATIONSHIP_SECURITY_CONTEXT_ROLE, data(), r);
        k.connect(ctx, RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION, data(), o);
        k.connect(ctx, RELATIONSHIP_SECURITY_CONTEXT_PROJECT, data(), p);
    }

    private static Kernel.Bus one(String type, String name) throws MatrixException {
        List<Kernel.Bus> found = Kernel.get().find(type, name, "*", "");
        if (found.isEmpty()) {
            throw new MatrixException("'" + type + "' '" + name + "' does not exist");
        }
        return found.get(0);
    }

    public static boolean doesSecurityContextExists(Context ctx, String name) throws MatrixException {
        return !Kernel.get().find(TYPE_SECURITY_CONTEXT, name, "*", "").isEmpty();
    }

    public static SecurityContext getSecurityContext(Context ctx, String name) throws MatrixException {
        return new SecurityContext(one(TYPE_SECURITY_CONTEXT, name).id);
    }

    /** Security contexts of the name pattern: maps of "id", "name" and the selects. */
    public static MapList getSecurityContexts(Context ctx, String pattern, StringList selects, String where)
            throws MatrixException {
        return findObjects(ctx, TYPE_SECURITY_CONTEXT, pattern, "*", "*", "*", where, false, withIdName(selects));
    }

    /** The person's security contexts of the name pattern. */
    public static MapList getSecurityContexts(Context ctx, Person person, String pattern, StringList selects,
            String where) throws MatrixException {
        MapList out = new MapList();
        Kernel k = Kernel.get();
        for (Kernel.Conn c : k.rels(k.existing(person.getObjectId()), RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT, true)) {
            if (Kernel.matches(pattern, c.to.name, false)) {
                out.addAll(findObjects(ctx, TYPE_SECURITY_CONTEXT, c.to.name, "*", "*", "*", where, false,
                        withIdName(selects)));
            }
        }
        return out;
    }

    private static StringList withIdName(StringList selects) {
        StringList all = selects == null ? new StringList() : new StringList(selects);
        all.add(0, SELECT_NAME);
        all.add(0, SELECT_ID);
        return all;
    }

    public static void addSecurityContexts(Context ctx, Person person, StringList names) throws MatrixException {
        Kernel k = Kernel.get();
        for (String name : names) {
            Kernel.Bus sc = one(TYPE_SECURITY_CONTEXT, name);
            if (k.rels(sc, RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT, false).stream()
                    .noneMatch(c -> c.from.id.equals(person.getObjectId()))) {
                k.connect(ctx, RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT, k.existing(person.getObjectId()), sc);
            }
        }
    }

    public static void removeSecurityContexts(Context ctx, Person person, StringList names) throws MatrixException {
        Kernel k = Kernel.get();
        for (Kernel.Conn c : k.rels(k.existing(person.getObjectId()), RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT, true)) {
            if (names.contains(c.to.name)) {
                k.disconnect(ctx, c);
            }
        }
    }

    public static String getPreferredSecurityContext(Context ctx, String user) throws MatrixException {
        return PREFERRED.getOrDefault(user, "");
    }

    /** Keeps the person's preferred security context, which must exist. */
    public static void setPreferredSecurityContext(Context ctx, String user, String name) throws MatrixException {
        one(TYPE_SECURITY_CONTEXT, name);
        String old = PREFERRED.put(user, name);
        Kernel.onAbort(ctx, () -> { if (old == null) PREFERRED.remove(user); else PREFERRED.put(user, old); });
    }

    public BusinessRole getRole(Context ctx) throws FrameworkException {
        String id = getInfo(ctx, "from[" + RELATIONSHIP_SECURITY_CONTEXT_ROLE + "].to.id");
        return id.isEmpty() ? null : new BusinessRole(id);
    }

    public String getRoleName(Context ctx) throws FrameworkException {
        return getInfo(ctx, "from[" + RELATIONSHIP_SECURITY_CONTEXT_ROLE + "].to.name");
    }

    public String getOrganizationName(Context ctx) throws FrameworkException {
        return getInfo(ctx, "from[" + RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.name");
    }

    public String getProjectName(Context ctx) throws FrameworkException {
        return getInfo(ctx, "from[" + RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "].to.name");
    }
}
