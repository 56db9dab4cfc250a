/*
 * Stand-in for the PLM kernel's matrix.db.BusinessObject: a handle on a business object of the in-memory
 * kernel, named by id or by type, name, revision and vault (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject extends ErrorObject {

    protected String id;
    protected String type;
    protected String name;
    protected String revision;
    protected String vault;
    private String description;
    private final AttributeList pending = new AttributeList();

    public BusinessObject(String id) {
        this.id = id;
    }

    public BusinessObject(String type, String name, String revision, String vault) {
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.vault = vault;
    }

    /** The kernel's object, found by id or by type, name and revision. */
    Kernel.Bus data() throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            Kernel.Bus b = id != null ? k.objects.get(id) : k.bus(type, name, revision);
            if (b == null) {
                throw new MatrixException("Business Object '" + (id != null ? id : type + " " + name + " " + revision)
                        + "' does not exist");
            }
            id = b.id;
            type = b.type;
            name = b.name;
            revision = b.revision;
            return b;
        }
    }

    public void open(Context ctx) throws MatrixException {
        data();
    }

    public void close(Context ctx) {
    }

    public boolean exists(Context ctx) throws MatrixException {
        try {
            data();
            return true;
        } catch (MatrixException e) {
            return false;
        }
    }

    public void create(Context ctx, String policy) throws MatrixException {
        Kernel.Bus b = Kernel.get().addBus(ctx, type, name, revision);
        b.policy = policy == null ? "" : policy;
        if (vault != null) {
            b.vault = vault;
        }
        id = b.id;
    }

    public void remove(Context ctx) throws MatrixException {
        Kernel.get().deleteBus(ctx, data());
    }

    public String getObjectId() {
        return id;
    }

    public String getObjectId(Context ctx) throws MatrixException {
        return data().id;
    }

    public String getTypeName() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    public String getVault() {
        return vault;
    }

    public String getOwner(Context ctx) throws MatrixException {
        return data().owner;
    }

    public String getDescription(Context ctx) throws MatrixException {
        return data().description;
    }

    public void setDescription(Context ctx, String description) {
        this.description = description;
    }

    public Attribute getAttributeValues(Context ctx, String attribute) throws MatrixException {
        return new Attribute(new AttributeType(attribute), data().attributes.getOrDefault(attribute, ""));
    }

    public AttributeList getAttributeValues(Context ctx) throws MatrixException {
        AttributeList l = new AttributeList();
        data().attributes.forEach((n, v) -> l.add(new Attribute(new AttributeType(n), v)));
        return l;
    }

    public void setAttributeValue(Context ctx, String attribute, String value) throws MatrixException {
        Kernel k = Kernel.get();
        Kernel.Bus b = data();
        Kernel.undo(ctx, b.restorer());
        synchronized (k) {
            b.attributes.put(attribute, value);
        }
    }

    /** Keeps attribute values until {@link #update(Context)} writes them. */
    public void setAttributes(Context ctx, AttributeList attributes) {
        pending.addAll(attributes);
    }

    public void update(Context ctx) throws MatrixException {
        Kernel.Bus b = data();
        Kernel.undo(ctx, b.restorer());
        synchronized (Kernel.get()) {
            pending.forEach(a -> b.attributes.put(a.getName(), a.getValue()));
            if (description != null) {
                b.description = description;
            }
            b.modified = System.currentTimeMillis();
        }
        pending.clear();
        description = null;
    }

    /** Runs one MQL select on the object. */
    public BusinessObjectWithSelect select(Context ctx, StringList selects) throws MatrixException {
        return new BusinessObjectWithSelect(data(), selects);
    }

    public BusinessObjectWithSelect select(Context ctx, StringList selects, boolean substitute) throws MatrixException {
        return select(ctx, selects);
    }

    public Relationship connect(Context ctx, RelationshipType type, boolean to, BusinessObject other)
            throws MatrixException {
        Kernel.Bus a = data();
        Kernel.Bus b = other.data();
        return new Relationship(Kernel.get().connect(ctx, type.getName(), to ? a : b, to ? b : a).id);
    }

    @Override
    public String toString() {
        return type + " " + name + " " + revision;
    }
}
