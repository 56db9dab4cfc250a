/*
 * Stand-in for the PLM framework's DomainObject: business objects of the in-memory kernel with the
 * framework's helpers (see README: stubs/).
 */
package com.calnera.apps.domain;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainObject extends BusinessObject implements DomainConstants {

    public DomainObject() {
    }

    public DomainObject(String id) {
        super(id);
    }

    /** Creates the object and makes this handle point at it. */
    public void createObject(Context ctx, String type, String name, String revision, String policy, String vault)
            throws MatrixException {
        id = Kernel.get().createObject(ctx, type, name, revision, policy, vault).id;
    }

    /** Creates the object and connects it with the other one, which is the from side when isFrom. */
    public void createAndConnect(Context ctx, String type, String name, String revision, String policy,
            String vault, String relationship, DomainObject other, boolean isFrom) throws MatrixException {
        createObject(ctx, type, name, revision, policy, vault);
        Kernel k = Kernel.get();
        if (isFrom) {
            k.connect(ctx, relationship, other.data(), data());
        } else {
            k.connect(ctx, relationship, data(), other.data());
        }
    }

    /** The first value of the select, "" when it has none. */
    public String getInfo(Context ctx, String select) throws FrameworkException {
        try {
            List<String> v = Kernel.get().select(data(), select);
            return v.isEmpty() ? "" : v.get(0);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public void setAttributeValues(Context ctx, Map<?, ?> values) throws FrameworkException {
        try {
            if (values != null) {
                for (Map.Entry<?, ?> e : values.entrySet()) {
                    setAttributeValue(ctx, String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        } catch (MatrixException e) {
            throw e instanceof FrameworkException f ? f : new FrameworkException(e);
        }
    }

    /** Connects each given object to this one with the relationship (they are the from side). */
    public void addFromObjects(Context ctx, String relationship, DomainObject... from) throws MatrixException {
        for (DomainObject o : from) {
            Kernel.get().connect(ctx, relationship, o.data(), data());
        }
    }

    /** Deletes the object. */
    public void deleteObject(Context ctx) throws FrameworkException {
        try {
            remove(ctx);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public String getId() {
        return getObjectId();
    }

    /** Renames the object. */
    public void setName(Context ctx, String name) throws MatrixException {
        Kernel.Bus b = data();
        String old = b.name;
        b.name = name;
        Kernel.onAbort(ctx, () -> b.name = old);
    }

    public void setAttributeValues(Context ctx, matrix.db.AttributeList values) throws MatrixException {
        for (matrix.db.Attribute a : values) {
            setAttributeValue(ctx, a.getName(), a.getValue());
        }
    }

    /** Connects the object of that id to this one (it is the from side). */
    public void addFromObject(Context ctx, matrix.db.RelationshipType relationship, String fromId) throws MatrixException {
        Kernel.get().connect(ctx, relationship.getName(), Kernel.get().existing(fromId), data());
    }

    /** The one object of that type and name, as the given handle. */
    protected static <T extends DomainObject> T byName(T handle, String type, String name) throws FrameworkException {
        try {
            List<Kernel.Bus> found = Kernel.get().find(type, name, "*", "");
            if (found.isEmpty()) {
                throw new FrameworkException("'" + type + "' '" + name + "' does not exist");
            }
            handle.id = found.get(0).id;
            return handle;
        } catch (MatrixException e) {
            throw e instanceof FrameworkException f ? f : new FrameworkException(e);
        }
    }

    /** Objects reached through connections of the pattern, leaving (from) or reaching (to) this
     *  one, down to the level (0 is all): one map of "level" and the selects each. */
    public MapList getRelatedObjects(Context ctx, String relPattern, String typePattern, StringList selects,
            StringList relSelects, boolean to, boolean from, short level, String where, String relWhere)
            throws MatrixException {
        Kernel k = Kernel.get();
        MapList out = new MapList();
        java.util.Set<Kernel.Bus> seen = new java.util.HashSet<>();
        List<Kernel.Bus> current = List.of(data());
        for (int l = 1; !current.isEmpty() && (level <= 0 || l <= level); l++) {
            List<Kernel.Bus> next = new java.util.ArrayList<>();
            for (Kernel.Bus b : current) {
                List<Kernel.Conn> rels = new java.util.ArrayList<>();
                if (to) rels.addAll(k.rels(b, relPattern, false));
                if (from) rels.addAll(k.rels(b, relPattern, true));
                for (Kernel.Conn c : rels) {
                    Kernel.Bus o = c.to == b ? c.from : c.to;
                    if (Kernel.matches(typePattern, o.type, false) && k.holds(o, where) && seen.add(o)) {
                        Map<String, String> row = new LinkedHashMap<>();
                        row.put("level", String.valueOf(l));
                        for (String s : selects) {
                            put(row, s, k.selectEach(o, s));
                        }
                        out.add(row);
                        next.add(o);
                    }
                }
            }
            current = next;
        }
        return out;
    }

    /** A select's values in a row as the kernel gives them: joined by the BEL character, no entry when there is none. */
    private static void put(Map<String, String> row, String select, List<String> values) {
        if (!values.isEmpty()) {
            row.put(select, String.join("\u0007", values));
        }
    }

    /** The image holder connected to this object, or null. */
    public Image getImageObject(Context ctx) throws FrameworkException {
        String id = getInfo(ctx, "from[" + RELATIONSHIP_IMAGE_HOLDER + "].to.id");
        return id.isEmpty() ? null : new Image(id);
    }

    /** Objects matching the patterns and where clause (types expanded to derived ones when asked), one map of selects each. */
    public static MapList findObjects(Context ctx, String type, String name, String revision, String owner,
            String vault, String where, boolean expandType, StringList selects) throws FrameworkException {
        Kernel k = Kernel.get();
        MapList out = new MapList();
        List<Kernel.Bus> found;
        try {
            found = k.find(expandType ? Kernel.withDerivedTypes(type) : type, name, revision, where);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
        for (Kernel.Bus b : found) {
            if (Kernel.matches(owner, b.owner, false) && Kernel.matches(vault, b.vault, false)) {
                Map<String, String> row = new LinkedHashMap<>();
                for (String s : selects) {
                    put(row, s, k.selectEach(b, s));
                }
                out.add(row);
            }
        }
        return out;
    }
}
