/*
 * Stand-in for the PLM kernel's matrix.db.Relationship: a handle on a connection of the in-memory kernel
 * (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship extends ErrorObject<Relationship> {

    protected final String id;
    /** For a connection reached by an expansion: the object expanded from, and how far from the start. */
    BusinessObject origin;
    short level;
    private final AttributeList pending = new AttributeList();

    public Relationship(String id) {
        this.id = id;
    }

    Kernel.Conn data() throws MatrixException {
        Kernel.Conn c = Kernel.get().connections.get(id);
        if (c == null) {
            throw new MatrixException("Connection '" + id + "' does not exist");
        }
        return c;
    }

    public BusinessObject getOrigin() {
        return origin;
    }

    public short getLevel() {
        return level;
    }

    public String getName() {
        return id;
    }

    public String getTypeName(Context ctx) throws MatrixException {
        return data().type;
    }

    /**
     * Here open only checks that the connection exists, throwing MatrixException when it does not;
     * nothing is held open, so close has nothing to release.
     */
    public void open(Context ctx) throws MatrixException {
        data();
    }

    public void close(Context ctx) {
    }

    public BusinessObject getFrom() throws MatrixException {
        return new BusinessObject(data().from.id);
    }

    public BusinessObject getTo() throws MatrixException {
        return new BusinessObject(data().to.id);
    }

    /** With or without the attributes that have no value: the stand-in keeps only set values. */
    public AttributeList getAttributeValues(Context ctx, boolean includeEmpty) throws MatrixException {
        return getAttributeValues(ctx);
    }

    public BusinessInterfaceList getBusinessInterfaces(Context ctx) throws MatrixException {
        BusinessInterfaceList l = new BusinessInterfaceList();
        data().interfaces.forEach(n -> l.add(new BusinessInterface(n, (Vault) null)));
        return l;
    }

    public void addBusinessInterface(Context ctx, BusinessInterface bi) throws MatrixException {
        Kernel.Conn c = data();
        synchronized (Kernel.get()) {
            c.interfaces.add(bi.getName());
        }
        Kernel.undo(ctx, () -> c.interfaces.remove(bi.getName()));
    }

    public void removeBusinessInterface(Context ctx, BusinessInterface bi) throws MatrixException {
        Kernel.Conn c = data();
        synchronized (Kernel.get()) {
            c.interfaces.remove(bi.getName());
        }
        Kernel.undo(ctx, () -> c.interfaces.add(bi.getName()));
    }

    public String getPhysicalId(Context ctx) throws MatrixException {
        return data().id;
    }

    public void setAttributeValues(Context ctx, AttributeList attributes) throws MatrixException {
        setAttributes(ctx, attributes);
        update(ctx);
    }

    public AttributeList getAttributeValues(Context ctx) throws MatrixException {
        AttributeList l = new AttributeList();
        data().attributes.forEach((n, v) -> l.add(new Attribute(new AttributeType(n), v)));
        return l;
    }

    public void setAttributes(Context ctx, AttributeList attributes) {
        pending.addAll(attributes);
    }

    public void update(Context ctx) throws MatrixException {
        Kernel.Conn c = data();
        for (Attribute a : pending) {
            Kernel.get().set(ctx, c, a.getName(), a.getValue());
        }
        pending.clear();
    }

    public void remove(Context ctx) throws MatrixException {
        Kernel.get().disconnect(ctx, data());
    }

    /** The value of one select. */
    public String select(Context ctx, String select) throws MatrixException {
        return select(ctx, new StringList(select)).getSelectData(select);
    }

    public static RelationshipWithSelectList getSelectRelationshipData(Context ctx, StringList ids, StringList selects,
            boolean substitute) throws MatrixException {
        return getSelectRelationshipData(ctx, ids.toArray(new String[0]), selects, substitute);
    }

    public RelationshipWithSelect select(Context ctx, StringList selects) throws MatrixException {
        return new RelationshipWithSelect(data(), selects);
    }

    @Override
    public String toString() {
        return id;
    }

    /** Sets the modification stamp when the value is a stamp. */
    public void setUpdateStamp(Context ctx, String stamp) throws MatrixException {
        Kernel.Conn c = data();
        if (stamp != null && stamp.matches("\\d+")) {
            c.modified = Long.parseLong(stamp);
        }
    }

    public Ownership getOwnership(Context ctx) throws MatrixException {
        Kernel.Conn c = data();
        return new Ownership(c.owner, c.organization, c.project);
    }

    public static RelationshipWithSelectList getSelectRelationshipData(Context ctx, String[] ids, StringList selects,
            boolean substitute) throws MatrixException {
        return getSelectRelationshipData(ctx, ids, selects);
    }

    /** The selects of each connection named by id; ids of no connection give no entry. */
    public static RelationshipWithSelectList getSelectRelationshipData(Context ctx, String[] ids, StringList selects)
            throws MatrixException {
        RelationshipWithSelectList l = new RelationshipWithSelectList();
        for (String id : ids) {
            Kernel.Conn c = Kernel.get().connections.get(id);
            if (c != null) {
                l.add(new RelationshipWithSelect(c, selects));
            }
        }
        return l;
    }
}
