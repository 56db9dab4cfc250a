/*
 * Stand-in for the PLM people model's organization helpers (com.calnera.vplm.posbusinessmodel.People).
 * A selectable pattern "to[R].id" names the link of a child: R goes from the parent to the child
 * (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public abstract class People extends DomainObject implements PeopleConstants {

    public People() {
    }

    private static String relOf(String pattern) throws MatrixException {
        if (!pattern.startsWith("to[") || pattern.indexOf(']') < 0) {
            throw new MatrixException("Invalid child selectable '" + pattern + "'");
        }
        return pattern.substring(3, pattern.indexOf(']'));
    }

    private static List<Kernel.Bus> children(DomainObject parent, String pattern, String type, String names)
            throws MatrixException {
        Kernel k = Kernel.get();
        List<Kernel.Bus> out = new java.util.ArrayList<>();
        for (Kernel.Conn r : k.rels(k.existing(parent.getObjectId()), relOf(pattern), true)) {
            if (Kernel.matches(type, r.to.type, false) && Kernel.matches(names, r.to.name, false)) {
                out.add(r.to);
            }
        }
        return out;
    }

    public static void addChildObjects(Context ctx, DomainObject parent, String pattern, String type,
            StringList names, Map<?, ?> relAttributes) throws MatrixException {
        Kernel k = Kernel.get();
        for (String name : names) {
            List<Kernel.Bus> found = k.find(type, name, "*", "");
            if (found.isEmpty()) {
                throw new MatrixException("'" + type + "' '" + name + "' does not exist");
            }
            if (children(parent, pattern, type, name).isEmpty()) {
                k.connect(ctx, relOf(pattern), k.existing(parent.getObjectId()), found.get(0));
            }
        }
    }

    public static void removeChildObjects(Context ctx, DomainObject parent, String pattern, String type,
            StringList names) throws MatrixException {
        Kernel k = Kernel.get();
        for (Kernel.Conn r : k.rels(k.existing(parent.getObjectId()), relOf(pattern), true)) {
            if (Kernel.matches(type, r.to.type, false) && names.contains(r.to.name)) {
                k.disconnect(ctx, r);
            }
        }
    }

    /** The children of the type whose name matches, one map of selects each; limit 0 is none. */
    public static MapList getChildObjects(Context ctx, DomainObject parent, String pattern, String type,
            String names, int limit, StringList selects, String where) throws MatrixException {
        Kernel k = Kernel.get();
        MapList out = new MapList();
        for (Kernel.Bus b : children(parent, pattern, type, names)) {
            if ((limit <= 0 || out.size() < limit) && k.holds(b, where)) {
                Map<String, String> row = new LinkedHashMap<>();
                for (String s : selects) {
                    List<String> v = k.select(b, s);
                    row.put(s, v.isEmpty() ? "" : v.get(0));
                }
                out.add(row);
            }
        }
        return out;
    }
}
