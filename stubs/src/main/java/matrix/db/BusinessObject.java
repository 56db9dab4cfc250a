/*
 * Stand-in for the PLM kernel's matrix.db.BusinessObject: a handle on an object of the in-memory
 * kernel by its id (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

    protected String objectId;

    public BusinessObject() {
    }

    public BusinessObject(String id) {
        this.objectId = id;
    }

    public String getObjectId() {
        return objectId;
    }

    protected Kernel.Bus bus() throws MatrixException {
        if (objectId == null) {
            throw new MatrixException("Business object not created");
        }
        return Kernel.get().existing(objectId);
    }

    public void open(Context ctx) throws MatrixException {
        bus();
    }

    public void close(Context ctx) {
    }

    public void update(Context ctx) throws MatrixException {
        bus();
    }

    public String getVault() throws MatrixException {
        return bus().fields.get("vault");
    }

    public void setOwner(Context ctx, String owner) throws MatrixException {
        Kernel.get().set(ctx, bus(), "owner", owner);
    }

    public void setDescription(Context ctx, String description) throws MatrixException {
        Kernel.get().set(ctx, bus(), "description", description);
    }

    public void setAttributeValue(Context ctx, String name, String value) throws MatrixException {
        Kernel.get().set(ctx, bus(), "attribute[" + name + "]", value);
    }

    /** Moves the object to the next state of its policy. */
    public void promote(Context ctx) throws MatrixException {
        Kernel.Bus b = bus();
        List<String> states = Kernel.POLICY_STATES.getOrDefault(b.fields.get("policy"), List.of());
        int at = states.indexOf(b.fields.get("current"));
        if (at < 0 || at + 1 >= states.size()) {
            throw new MatrixException("Business object '" + b.name + "' cannot be promoted from '" + b.fields.get("current") + "'");
        }
        Kernel.get().set(ctx, b, "current", states.get(at + 1));
    }

    public BusinessObjectWithSelect select(Context ctx, StringList selects) throws MatrixException {
        return new BusinessObjectWithSelect(bus(), selects);
    }

    /** Removes the connections of that type between this object (from side when isFrom) and the other. */
    public void disconnect(Context ctx, RelationshipType type, boolean isFrom, BusinessObject other)
            throws MatrixException {
        Kernel k = Kernel.get();
        Kernel.Bus o = other.bus();
        for (Kernel.Rel r : k.rels(bus(), type.getName(), isFrom)) {
            if ((isFrom ? r.to : r.from) == o) {
                k.disconnect(ctx, r);
            }
        }
    }

    /** Expands over relationships matching relPattern to objects matching typePattern; recurse 0 is all levels. */
    public ExpansionIterator getExpansionIterator(Context ctx, String relPattern, String typePattern,
            StringList objectSelects, StringList relSelects, boolean getTo, boolean getFrom, short recurse,
            String objectWhere, String relWhere, short limit, boolean checkHidden, boolean preventDuplicates,
            short pageSize) throws MatrixException {
        Kernel k = Kernel.get();
        List<RelationshipWithSelect> out = new ArrayList<>();
        Set<Kernel.Bus> seen = new HashSet<>();
        List<Kernel.Bus> level = List.of(bus());
        String types = Kernel.withDerivedTypes(typePattern);
        for (int depth = 1; !level.isEmpty() && (recurse <= 0 || depth <= recurse); depth++) {
            List<Kernel.Bus> next = new ArrayList<>();
            for (Kernel.Bus b : level) {
                List<Kernel.Rel> rels = new ArrayList<>();
                if (getFrom) {
                    rels.addAll(k.rels(b, relPattern, true));
                }
                if (getTo) {
                    rels.addAll(k.rels(b, relPattern, false));
                }
                for (Kernel.Rel r : rels) {
                    Kernel.Bus t = r.from == b ? r.to : r.from;
                    if (Kernel.matches(types, t.type, false) && seen.add(t)) {
                        next.add(t);
                        if (k.holds(t, objectWhere)) {
                            out.add(new RelationshipWithSelect(r, new BusinessObjectWithSelect(t, objectSelects)));
                        }
                    }
                }
            }
            level = next;
        }
        return new ExpansionIterator(out);
    }
}
