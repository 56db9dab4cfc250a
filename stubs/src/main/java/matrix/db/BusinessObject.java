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

    public Person getOwner(Context ctx) throws MatrixException {
        return new Person(data().owner);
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
    /** The kernel's relationship clone modes: DEFAULT carries all connections, PARTIAL the listed types, NONE only the given ones. */
    public enum CloneReviseRelMode { DEFAULT, PARTIAL, NONE }

    public enum CloneReviseTypeMode { DEFAULT, PARTIAL_BO_TYPE, PARTIAL_REL_TYPE }

    /** One object of a batch clone or revise. */
    public static class CloneReviseInput {
        final String pid;
        final CloneParameters clone;
        final ReviseParameters revise;
        final String compositionalType;

        public CloneReviseInput(String pid, CloneParameters clone, ComposeeProperty property) {
            this(pid, clone, property, null);
        }

        public CloneReviseInput(String pid, CloneParameters clone, ComposeeProperty property, String compositionalType) {
            this.pid = pid;
            this.clone = clone;
            this.revise = null;
            this.compositionalType = compositionalType;
        }

        public CloneReviseInput(String pid, ReviseParameters revise, ComposeeProperty property) {
            this.pid = pid;
            this.clone = null;
            this.revise = revise;
            this.compositionalType = null;
        }
    }

    /** One connection of a batch clone or revise. */
    public static class CloneReviseRelInput {
        final String pid;
        final CloneRelParameters clone;
        final ReviseRelParameters revise;

        public CloneReviseRelInput(String pid, CloneRelParameters clone, ComposeeProperty property) {
            this.pid = pid;
            this.clone = clone;
            this.revise = null;
        }

        public CloneReviseRelInput(String pid, ReviseRelParameters revise, ComposeeProperty property) {
            this.pid = pid;
            this.clone = null;
            this.revise = revise;
        }
    }

    public static java.util.Map<String, String> clone(Context ctx, BatchCloneReviseInputs inputs) throws MatrixException {
        return CloneRevise.clone(ctx, inputs);
    }

    public static java.util.Map<String, String> revise(Context ctx, CloneReviseInput[] inputs, CloneReviseRelInput[] relInputs) throws MatrixException {
        return CloneRevise.revise(ctx, inputs, relInputs);
    }

    /** Revises the objects and completes the new revisions with all their connections. */
    public static java.util.Map<String, String> revise(Context ctx, CloneReviseInput[] inputs) throws MatrixException {
        return CloneRevise.revise(ctx, inputs, null);
    }

    /** Clones each object and connects the composer to the clone with the input's compositional type. */
    public static java.util.Map<String, String> cloneUnderComposer(Context ctx, CloneReviseInput[] inputs, String composerId) throws MatrixException {
        return CloneRevise.cloneUnderComposer(ctx, inputs, composerId);
    }

    /** Sets the modification stamp (the "modified" select) when the value is a stamp. */
    public void setUpdateStamp(Context ctx, String stamp) throws MatrixException {
        Kernel.Bus b = data();
        if (stamp != null && stamp.matches("\\d+")) {
            b.modified = Long.parseLong(stamp);
        }
    }

    /** Moves the object to the given state. */
    public void current(Context ctx, String state) throws MatrixException {
        Kernel.Bus b = data();
        Kernel.undo(ctx, b.restorer());
        b.state = state;
    }

    public Organization getOrganizationOwner(Context ctx) throws MatrixException {
        return new Organization(data().organization);
    }

    public Role getProjectOwner(Context ctx) throws MatrixException {
        return new Role(data().project);
    }

    /** The last revision of the object's revision sequence (the object itself when nothing was revised from it). */
    public BusinessObject getLastRevision(Context ctx) throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            Kernel.Bus b = data();
            for (boolean moved = true; moved;) {
                moved = false;
                for (Kernel.Bus o : k.objects.values()) {
                    if (o.previousRevision == b) {
                        b = o;
                        moved = true;
                        break;
                    }
                }
            }
            return new BusinessObject(b.id);
        }
    }
}
