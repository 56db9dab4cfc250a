/*
 * Stand-in for the PLM kernel's matrix.db.BusinessObject: a handle on a business object of the in-memory
 * kernel, named by id or by type, name, revision and vault (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject extends ErrorObject<BusinessObject> {

    protected String id;
    protected String type;
    protected String name;
    protected String revision;
    protected String vault;
    private final AttributeList pending = new AttributeList();

    public BusinessObject() {
    }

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
    protected Kernel.Bus data() throws MatrixException {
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
            vault = b.vault;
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
        if (vault == null && id != null && Kernel.get().object(id) != null) {
            vault = Kernel.get().object(id).vault;
        }
        return vault;
    }

    /** The object of that id, opened. */
    public static BusinessObject open(Context ctx, String id) throws MatrixException {
        BusinessObject bo = new BusinessObject(id);
        bo.open(ctx);
        return bo;
    }

    public void addBusinessInterface(Context ctx, BusinessInterface bi) throws MatrixException {
        Kernel.Bus b = data();
        Kernel.undo(ctx, b.restorer());
        synchronized (Kernel.get()) {
            b.interfaces.add(bi.getName());
        }
    }

    public void removeBusinessInterface(Context ctx, BusinessInterface bi) throws MatrixException {
        Kernel.Bus b = data();
        Kernel.undo(ctx, b.restorer());
        synchronized (Kernel.get()) {
            b.interfaces.remove(bi.getName());
        }
    }

    public void setOrganizationOwner(Context ctx, String organization) throws MatrixException {
        Kernel.Bus b = data();
        Kernel.undo(ctx, b.restorer());
        synchronized (Kernel.get()) {
            b.organization = organization;
        }
    }

    public void setProjectOwner(Context ctx, String project) throws MatrixException {
        Kernel.Bus b = data();
        Kernel.undo(ctx, b.restorer());
        synchronized (Kernel.get()) {
            b.project = project;
        }
    }

    /** Creates the object the parameters describe (type, name, revision, policy, vault, ids, attributes, interfaces). */
    public void create(Context ctx, CreateParametersBase<?> p) throws MatrixException {
        type = p.getType();
        name = p.getName() == null ? "" : p.getName();
        revision = p.getRevision() == null ? "" : p.getRevision();
        vault = p.getVault();
        create(ctx, p.getPolicy(), p.getDescription(), p.getAttributeList(), p.getOwner(), p.getOrganization(),
                p.getPhysicalId(), p.getLogicalId(), p.getInterfaceList());
        if (p.getProject() != null) {
            setProjectOwner(ctx, p.getProject());
        }
    }

    /** Creates the object and connects its composer to it with the compositional connection. */
    public void createAsComposee(Context ctx, ComposeeParameters p) throws MatrixException {
        create(ctx, p);
        new BusinessObject(p.getComposerId()).connect(ctx, new RelationshipType(p.getRelType()), true, this);
    }

    /** Connects this object to (from = true) or from the target, with the parameters' attributes. */
    public Relationship connect(Context ctx, ConnectParameters p) throws MatrixException {
        return connect(ctx, null, new RelationshipType(p.getRelType()), p.getFrom(), new BusinessObject(p.getTarget()),
                p.getInterfaceList(), p.getAttributeList(), p.getOwner(), p.getOrganization(), p.getProject(),
                p.getPhysicalId(), p.getLogicalId(), p.getMajorId());
    }

    public void setOwner(Context ctx, String owner) throws MatrixException {
        Kernel.get().set(ctx, data(), "owner", owner);
    }

    public Person getOwner(Context ctx) throws MatrixException {
        return new Person(data().owner);
    }

    /** The accesses of the session's user on the object (see Kernel.access). */
    public Access getAccessMask(Context ctx) throws MatrixException {
        return Kernel.get().access(ctx, data());
    }

    public String getPhysicalId(Context ctx) throws MatrixException {
        return Kernel.get().existing(id).id;
    }

    public String getName(Context ctx) throws MatrixException {
        return Kernel.get().existing(id).name;
    }

    public String getDescription() {
        Kernel.Bus b = Kernel.get().object(id);
        return b == null ? "" : b.description;
    }

    public String getDescription(Context ctx) throws MatrixException {
        return data().description;
    }

    public void setDescription(Context ctx, String description) throws MatrixException {
        Kernel.get().set(ctx, data(), "description", description);
    }

    public Attribute getAttributeValues(Context ctx, String attribute) throws MatrixException {
        return new Attribute(new AttributeType(attribute), data().attributes.getOrDefault(attribute, ""));
    }

    /** The interfaces the object carries. */
    public BusinessInterfaceList getBusinessInterfaces(Context ctx) throws MatrixException {
        BusinessInterfaceList l = new BusinessInterfaceList();
        data().interfaces.forEach(n -> l.add(new BusinessInterface(n, (Vault) null)));
        return l;
    }

    /** Whether the session's user has that access (its bit) on the object. */
    public boolean checkAccess(Context ctx, short access) throws MatrixException {
        return Kernel.get().access(ctx, data()).has(access);
    }

    public void setAttributeValues(Context ctx, AttributeList attributes) throws MatrixException {
        for (Attribute a : attributes) {
            setAttributeValue(ctx, a.getName(), a.getValue());
        }
    }

    /** Expands as the given parameters say (direction, relationship pattern and where). */
    public ExpansionIterator getExpansionIterator(Context ctx, ExpandParams params) throws MatrixException {
        return params.setId(getObjectId()).exec(ctx);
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
            b.modified = System.currentTimeMillis();
        }
        pending.clear();
    }

    /** Moves the object to the next state of its policy (the stand-in knows the states of a few policies). */
    public void promote(Context ctx) throws MatrixException {
        move(ctx, 1);
    }

    public void demote(Context ctx) throws MatrixException {
        move(ctx, -1);
    }

    private void move(Context ctx, int step) throws MatrixException {
        Kernel.Bus b = data();
        List<String> states = Kernel.POLICY_STATES.getOrDefault(b.policy, List.of());
        int at = states.indexOf(b.state);
        if (at < 0 || at + step < 0 || at + step >= states.size()) {
            throw new MatrixException("Cannot " + (step > 0 ? "promote " : "demote ") + this + ": policy '" + b.policy
                    + "' has no state " + (step > 0 ? "after '" : "before '") + b.state + "' in the kernel stand-in");
        }
        Kernel.get().set(ctx, b, "current", states.get(at + step));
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

    /** Removes the connections of that type between this object (from side when isFrom) and the other. */
    public void disconnect(Context ctx, RelationshipType type, boolean isFrom, BusinessObject other)
            throws MatrixException {
        Kernel k = Kernel.get();
        Kernel.Bus o = other.data();
        for (Kernel.Conn r : k.rels(data(), type.getName(), isFrom)) {
            if ((isFrom ? r.to : r.from) == o) {
                k.disconnect(ctx, r);
            }
        }
    }

    /** Expands depth first, as the kernel gives it: each connection is followed by what lies beyond it, over
     *  relationships matching relPattern to objects matching typePattern (and derived types); an object met again on
     *  another path is given again, one already on the path (a cycle) is not; recurse 0 is all levels; an object
     *  failing objectWhere is not given but is walked through. */
    public ExpansionIterator getExpansionIterator(Context ctx, String relPattern, String typePattern,
            StringList objectSelects, StringList relSelects, boolean getTo, boolean getFrom, short recurse,
            String objectWhere, String relWhere, short limit, boolean checkHidden, boolean preventDuplicates,
            short pageSize) throws MatrixException {
        Kernel k = Kernel.get();
        List<RelationshipWithSelect> out = new ArrayList<>();
        String types = Kernel.withDerivedTypes(typePattern);
        List<Kernel.Bus> path = new ArrayList<>(List.of(data()));
        Deque<Iterator<Kernel.Conn>> todo = new ArrayDeque<>();
        todo.push(links(k, data(), relPattern, getTo, getFrom));
        while (!todo.isEmpty()) {
            if (!todo.peek().hasNext()) {
                todo.pop();
                path.remove(path.size() - 1);
                continue;
            }
            Kernel.Conn r = todo.peek().next();
            Kernel.Bus b = path.get(path.size() - 1);
            Kernel.Bus t = r.from == b ? r.to : r.from;
            if (!Kernel.matches(types, t.type, false) || path.contains(t)) {
                continue;
            }
            if (k.holds(t, objectWhere)) {
                RelationshipWithSelect s = new RelationshipWithSelect(r, relSelects);
                s.origin = new BusinessObject(b.id);
                s.target = new BusinessObjectWithSelect(t, objectSelects);
                s.level = (short) path.size();
                out.add(s);
            }
            if (recurse <= 0 || path.size() < recurse) {
                path.add(t);
                todo.push(links(k, t, relPattern, getTo, getFrom));
            }
        }
        return new ExpansionIterator(out);
    }

    /** The connections of the pattern that start at the object (getFrom), then those that end at it (getTo). */
    private static Iterator<Kernel.Conn> links(Kernel k, Kernel.Bus b, String relPattern, boolean getTo, boolean getFrom) {
        List<Kernel.Conn> rels = new ArrayList<>();
        if (getFrom) {
            rels.addAll(k.rels(b, relPattern, true));
        }
        if (getTo) {
            rels.addAll(k.rels(b, relPattern, false));
        }
        return rels.iterator();
    }

    /**
     * Walks the connections of the object level by level: getFrom follows connections that start at
     * an object, getTo those that end at it. Patterns and where clauses filter relationships and the
     * objects reached; a level of 0 or less walks until nothing new is reached.
     */
    public ExpansionIterator getExpansionIterator(Context ctx, String relPattern, String typePattern,
            StringList busSelects, StringList relSelects, boolean getTo, boolean getFrom, short recurseToLevel,
            String objectWhere, String relWhere, short limit, boolean includeStart, boolean preventDuplicates,
            short pageSize, boolean includeEnd, StringList fixedPoints, boolean substitute, String endObjectWhere,
            boolean checkHidden) throws MatrixException {
        Kernel k = Kernel.get();
        java.util.List<RelationshipWithSelect> out = new java.util.ArrayList<>();
        synchronized (k) {
            MQLRun.Where ow = objectWhere == null || objectWhere.isEmpty() ? null : new MQLRun.Where(objectWhere);
            MQLRun.Where rw = relWhere == null || relWhere.isEmpty() ? null : new MQLRun.Where(relWhere);
            java.util.List<Kernel.Bus> current = java.util.List.of(data());
            java.util.Set<Kernel.Conn> seen = new java.util.HashSet<>();
            for (short level = 1; !current.isEmpty() && (recurseToLevel <= 0 || level <= recurseToLevel); level++) {
                java.util.List<Kernel.Bus> next = new java.util.ArrayList<>();
                for (Kernel.Bus b : current) {
                    for (Kernel.Conn c : k.connections.values()) {
                        Kernel.Bus other = getFrom && c.from == b ? c.to : getTo && c.to == b ? c.from : null;
                        if (other == null || !MQLRun.Where.globList(relPattern, c.type)
                                || !MQLRun.Where.globList(typePattern, other.type) || (rw != null && !rw.test(c))
                                || (ow != null && !ow.test(other)) || (limit > 0 && out.size() >= limit)
                                || !seen.add(c)) {
                            continue;
                        }
                        RelationshipWithSelect r = new RelationshipWithSelect(c, relSelects);
                        r.origin = new BusinessObject(b.id);
                        r.target = new BusinessObjectWithSelect(other, busSelects);
                        r.level = level;
                        out.add(r);
                        next.add(other);
                    }
                }
                current = next;
            }
        }
        return new ExpansionIterator(out);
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


    /** True when the handle names an object the kernel holds. */
    public boolean isOpen() {
        return id != null && Kernel.get().objects.containsKey(id);
    }

    /** Creates the object with these attributes and interfaces; visuals and portal settings are not kept. */
    public void create(Context ctx, String policy, Visuals visuals, AttributeList attributes, String portal,
            String visualsName, BusinessInterfaceList interfaces) throws MatrixException {
        create(ctx, policy);
        Kernel.Bus b = data();
        synchronized (Kernel.get()) {
            attributes.forEach(a -> b.attributes.put(a.getName(), a.getValue()));
            interfaces.forEach(i -> b.interfaces.add(i.getName()));
        }
    }

    /** Connects this object (from side when to is true) and the other, with these connection attributes. */
    public Relationship connect(Context ctx, Visuals visuals, RelationshipType type, boolean to, BusinessObject other,
            BusinessInterfaceList interfaces, AttributeList attributes, String physicalId, String passProperty,
            String property) throws MatrixException {
        Relationship r = connect(ctx, type, to, other);
        for (Attribute a : attributes) {
            Kernel.get().set(ctx, r.data(), a.getName(), a.getValue());
        }
        return r;
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, String[] ids,
            StringList selects, boolean substitute) throws MatrixException {
        return getSelectBusinessObjectData(ctx, ids, selects);
    }


    /** Creates the object with the given physical id, attributes and interfaces. */
    public void create(Context ctx, String policy, String description, AttributeList attributes, String owner,
            String organization, String physicalId, String logicalId, BusinessInterfaceList interfaces)
            throws MatrixException {
        create(ctx, policy);
        Kernel k = Kernel.get();
        synchronized (k) {
            Kernel.Bus b = k.objects.remove(id);
            b.id = physicalId == null ? b.id : physicalId;
            k.objects.put(b.id, b);
            b.description = description == null ? "" : description;
            b.owner = owner == null ? b.owner : owner;
            if (attributes != null) {
                attributes.forEach(a -> b.attributes.put(a.getName(), a.getValue()));
            }
            if (interfaces != null) {
                interfaces.forEach(i -> b.interfaces.add(i.getName()));
            }
            id = b.id;
        }
    }

    /** Connects this object to (to = true) or from the other one; the connection gets the given
     *  physical id, attributes and ownership. */
    public Relationship connect(Context ctx, String policy, RelationshipType type, boolean to, BusinessObject other,
            BusinessInterfaceList interfaces, AttributeList attributes, String owner, String organization,
            String project, String physicalId, String logicalId, String majorId) throws MatrixException {
        Relationship r = connect(ctx, type, to, other);
        Kernel k = Kernel.get();
        synchronized (k) {
            Kernel.Conn c = k.connections.remove(r.id);
            c.id = physicalId == null ? c.id : physicalId;
            k.connections.put(c.id, c);
            c.owner = owner == null ? "" : owner;
            c.organization = organization == null ? "" : organization;
            c.project = project == null ? "" : project;
            if (attributes != null) {
                attributes.forEach(a -> c.attributes.put(a.getName(), a.getValue()));
            }
            return new Relationship(c.id);
        }
    }

    public ExpansionWithSelect expandSelect(Context ctx, String relPattern, String typePattern, StringList objectSelects,
            StringList relSelects, boolean getTo, boolean getFrom, short recurse, String objectWhere, String relWhere)
            throws MatrixException {
        return new ExpansionWithSelect(data(), relPattern, typePattern, objectSelects, relSelects, getTo, getFrom,
                objectWhere, relWhere);
    }

    public ExpansionWithSelect expandSelect(Context ctx, String relPattern, String typePattern, StringList objectSelects,
            StringList relSelects, boolean getTo, boolean getFrom, short recurse, String objectWhere, String relWhere,
            boolean getRelData) throws MatrixException {
        return expandSelect(ctx, relPattern, typePattern, objectSelects, relSelects, getTo, getFrom, recurse,
                objectWhere, relWhere);
    }


    /** The selects of each object named by id; an object that does not exist gives empty selects. */
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, StringList ids, StringList selects,
            boolean substitute) throws MatrixException {
        return getSelectBusinessObjectData(ctx, ids.toArray(new String[0]), selects);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, String[] ids, StringList selects)
            throws MatrixException {
        BusinessObjectWithSelectList l = new BusinessObjectWithSelectList();
        for (String id : ids) {
            Kernel.Bus b = Kernel.get().objects.get(id);
            l.add(b == null ? new BusinessObjectWithSelect(id) : new BusinessObjectWithSelect(b, selects));
        }
        return l;
    }

    /** Deletes objects ("B" + id, or a plain id) and connections ("R" + id). */
    public static void remove(Context ctx, String[] ids) throws MatrixException {
        Kernel k = Kernel.get();
        for (String id : ids) {
            if (id.startsWith("R") && k.connections.containsKey(id.substring(1))) {
                new Relationship(id.substring(1)).remove(ctx);
            } else {
                new BusinessObject(id.startsWith("B") && k.objects.containsKey(id.substring(1)) ? id.substring(1) : id)
                        .remove(ctx);
            }
        }
    }
}
