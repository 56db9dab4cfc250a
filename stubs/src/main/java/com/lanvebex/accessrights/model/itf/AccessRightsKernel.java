/*
 * Stand-in for the kernel's access-rights engine behind com.lanvebex.accessrights.model.itf (see README:
 * stubs/). It keeps everything in the in-memory kernel: a collection is a "Collection" object (attribute
 * Title, owner), its content "Collection Content" connections, a grant an "Access Grant" connection from
 * the object to the Person object (attribute Access), a content grant a "Content Access Grant" connection
 * from the collection. Owners hold every right; writing needs edit, sharing needs delegate.
 */
package com.lanvebex.accessrights.model.itf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.db.Kernel.Bus;
import matrix.db.Kernel.Conn;
import matrix.util.MatrixException;

final class AccessRightsKernel implements IServicesBase, ICollectionNavigationServices, ICollectionAuthoringServices,
        IAccessRightsNavigationServices, IAccessRightsAuthoringServices {

    static final AccessRightsKernel INSTANCE = new AccessRightsKernel();
    private static final String COLLECTION = "Collection";
    private static final String CONTENT = "Collection Content";
    private static final String GRANT = "Access Grant";
    private static final String CONTENT_GRANT = "Content Access Grant";
    private static final String ACCESS = "Access";

    private final Kernel k = Kernel.get();

    // ---- persons and queries

    private Bus person(String name) throws MatrixException {
        List<Bus> found = k.find("Person", name, "*", "");
        return found.stream().filter(b -> b.name.equals(name)).findFirst().orElse(null);
    }

    @Override
    public String getPersonPhysicalID(Context ctx, String personName) throws MatrixException {
        Bus p = person(personName);
        if (p == null) {
            throw new MatrixException("Person '" + personName + "' does not exist");
        }
        return p.id;
    }

    @Override
    public String getPersonName(Context ctx, String personPid) throws MatrixException {
        return personObject(personPid).name;
    }

    private Bus personObject(String pid) throws MatrixException {
        Bus p = k.existing(pid);
        if (!p.type.equals("Person")) {
            throw new MatrixException("'" + pid + "' is not a Person");
        }
        return p;
    }

    @Override
    public List<Map<String, String>> queryBusinessObject(Context ctx, String type, String namePattern, String where,
            String revisionPattern, List<String> selects, short limit) throws MatrixException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Bus b : k.find(type, namePattern, revisionPattern, where)) {
            if (limit > 0 && rows.size() >= limit) {
                break;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (String s : selects) {
                List<String> v = k.select(b, s);
                row.put(s, v.isEmpty() ? "" : v.get(0));
            }
            rows.add(row);
        }
        return rows;
    }

    // ---- rights

    private EAccessRight grant(Bus on, String relType, Bus person) {
        for (Conn r : k.rels(on, relType, true)) {
            if (r.to == person) {
                return EAccessRight.valueOf(r.attributes.get(ACCESS));
            }
        }
        return null;
    }

    /** Owner passes; others need a grant at least as strong as the one asked. */
    private void check(Context ctx, Bus on, EAccessRight needed) throws MatrixException {
        if (on.owner.equals(ctx.getUser())) {
            return;
        }
        Bus me = person(ctx.getUser());
        EAccessRight held = me == null ? null : grant(on, GRANT, me);
        if (held == null || held.ordinal() < needed.ordinal()) {
            throw new MatrixException("No " + needed + " access for '" + ctx.getUser() + "' on '" + on.id + "'");
        }
    }

    private Bus collection(String pid) throws MatrixException {
        Bus c = k.existing(pid);
        if (!c.type.equals(COLLECTION)) {
            throw new MatrixException("'" + pid + "' is not a collection");
        }
        return c;
    }

    // ---- collections

    @Override
    public List<String> getMyCollections(Context ctx) throws MatrixException {
        List<String> out = new ArrayList<>();
        for (Bus c : k.find(COLLECTION, "*", "*", "")) {
            if (c.owner.equals(ctx.getUser())) {
                out.add(c.id);
            }
        }
        return out;
    }

    @Override
    public String getCollectionPID(Context ctx, String pid) {
        Bus c = k.object(pid);
        return c != null && c.type.equals(COLLECTION) ? c.id : null;
    }

    @Override
    public String getCollectionTitle(Context ctx, String pid) throws MatrixException {
        return collection(pid).attributes.getOrDefault("Title", "");
    }

    @Override
    public String getCollectionOwner(Context ctx, String pid) throws MatrixException {
        return collection(pid).owner;
    }

    @Override
    public List<String> getCollectionContent(Context ctx, String pid) throws MatrixException {
        List<String> out = new ArrayList<>();
        for (Conn r : k.rels(collection(pid), CONTENT, true)) {
            out.add(r.to.id);
        }
        return out;
    }

    @Override
    public String createCollection(Context ctx, String title) throws MatrixException {
        Bus c = k.createObject(ctx, COLLECTION, UUID.randomUUID().toString(), "-", COLLECTION, "vplm");
        k.set(ctx, c, "attribute[Title]", title);
        return c.id;
    }

    @Override
    public void deleteCollection(Context ctx, String pid) throws MatrixException {
        Bus c = collection(pid);
        check(ctx, c, EAccessRight.delegate);
        k.deleteBus(ctx, c);
    }

    @Override
    public void modifyCollectionTitle(Context ctx, String pid, String title) throws MatrixException {
        Bus c = collection(pid);
        check(ctx, c, EAccessRight.edit);
        k.set(ctx, c, "attribute[Title]", title);
    }

    @Override
    public void modifyCollectionOwner(Context ctx, String pid, String ownerName) throws MatrixException {
        Bus c = collection(pid);
        check(ctx, c, EAccessRight.delegate);
        getPersonPhysicalID(ctx, ownerName);
        k.set(ctx, c, "owner", ownerName);
    }

    @Override
    public void addObjectsToCollection(Context ctx, String pid, List<String> objectPids) throws MatrixException {
        Bus c = collection(pid);
        check(ctx, c, EAccessRight.edit);
        List<String> held = getCollectionContent(ctx, pid);
        for (String o : objectPids) {
            if (!held.contains(o)) {
                k.connect(ctx, CONTENT, c, k.existing(o));
                held.add(o);
            }
        }
    }

    @Override
    public void removeObjectsFromCollection(Context ctx, String pid, List<String> objectPids) throws MatrixException {
        Bus c = collection(pid);
        check(ctx, c, EAccessRight.edit);
        for (Conn r : k.rels(c, CONTENT, true)) {
            if (objectPids.contains(r.to.id)) {
                k.disconnect(ctx, r);
            }
        }
    }

    // ---- grants

    private Map<String, EAccessRight> sharedWithMe(Context ctx, String relType, boolean collections)
            throws MatrixException {
        Map<String, EAccessRight> out = new LinkedHashMap<>();
        Bus me = person(ctx.getUser());
        if (me != null) {
            for (Conn r : k.rels(me, relType, false)) {
                if (r.from.type.equals(COLLECTION) == collections) {
                    out.put(r.from.id, EAccessRight.valueOf(r.attributes.get(ACCESS)));
                }
            }
        }
        return out;
    }

    private Map<String, EAccessRight> granted(Bus on, String relType) {
        Map<String, EAccessRight> out = new LinkedHashMap<>();
        for (Conn r : k.rels(on, relType, true)) {
            out.put(r.to.id, EAccessRight.valueOf(r.attributes.get(ACCESS)));
        }
        return out;
    }

    private void share(Context ctx, Bus on, String relType, List<String> personPids, EAccessRight right)
            throws MatrixException {
        check(ctx, on, EAccessRight.delegate);
        unshare(ctx, on, relType, personPids);
        for (String p : personPids) {
            Conn r = k.connect(ctx, relType, on, personObject(p));
            r.attributes.put(ACCESS, right.name());
        }
    }

    private void unshare(Context ctx, Bus on, String relType, List<String> personPids) throws MatrixException {
        check(ctx, on, EAccessRight.delegate);
        for (Conn r : k.rels(on, relType, true)) {
            if (personPids.contains(r.to.id)) {
                k.disconnect(ctx, r);
            }
        }
    }

    @Override
    public Map<String, EAccessRight> getCollectionsSharedWithMe(Context ctx) throws MatrixException {
        return sharedWithMe(ctx, GRANT, true);
    }

    @Override
    public Map<String, EAccessRight> getCollectionsContentSharedWithMe(Context ctx) throws MatrixException {
        return sharedWithMe(ctx, CONTENT_GRANT, true);
    }

    @Override
    public Map<String, EAccessRight> getObjectsSharedWithMe(Context ctx) throws MatrixException {
        return sharedWithMe(ctx, GRANT, false);
    }

    @Override
    public Map<String, EAccessRight> getUsersGrantedOnCollection(Context ctx, String pid) throws MatrixException {
        return granted(collection(pid), GRANT);
    }

    @Override
    public Map<String, EAccessRight> getUsersGrantedOnCollectionContent(Context ctx, String pid)
            throws MatrixException {
        return granted(collection(pid), CONTENT_GRANT);
    }

    @Override
    public Map<String, EAccessRight> getUsersGrantedOnObject(Context ctx, String pid) throws MatrixException {
        return granted(k.existing(pid), GRANT);
    }

    @Override
    public void shareObject(Context ctx, String pid, List<String> personPids, EAccessRight right)
            throws MatrixException {
        share(ctx, k.existing(pid), GRANT, personPids, right);
    }

    @Override
    public void unshareObject(Context ctx, String pid, List<String> personPids) throws MatrixException {
        unshare(ctx, k.existing(pid), GRANT, personPids);
    }

    @Override
    public void shareCollection(Context ctx, String pid, List<String> personPids, EAccessRight right)
            throws MatrixException {
        share(ctx, collection(pid), GRANT, personPids, right);
    }

    @Override
    public void unshareCollection(Context ctx, String pid, List<String> personPids) throws MatrixException {
        unshare(ctx, collection(pid), GRANT, personPids);
    }

    @Override
    public void shareCollectionContent(Context ctx, String pid, List<String> personPids, EAccessRight right)
            throws MatrixException {
        share(ctx, collection(pid), CONTENT_GRANT, personPids, right);
    }

    @Override
    public void unshareCollectionContent(Context ctx, String pid, List<String> personPids) throws MatrixException {
        unshare(ctx, collection(pid), CONTENT_GRANT, personPids);
    }
}
