/*
 * Stand-in for the PLM kernel itself: one in-memory database in this JVM (see README: stubs/).
 * It holds what the code writes through the matrix.db API or MQL text and answers reads from that.
 */
package matrix.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import matrix.util.MatrixException;

public final class Kernel {

    private static final Kernel INSTANCE = new Kernel();

    /** The session in use on this thread (signed in, or running an MQL command): whose accesses a select gives. */
    static final ThreadLocal<Context> SESSION = new ThreadLocal<>();

    /** The accesses of the logical accesses that an ownership grants ("Full" grants all). */
    static final Map<String, List<String>> LOGICAL_ACCESSES = Map.of("Read", List.of("read", "show"), "Author",
            List.of("read", "show", "modify", "checkout", "checkin", "lock", "unlock", "fromconnect", "toconnect",
                    "fromdisconnect", "todisconnect"));

    /** Persons by name: their password (empty for none) and whether they are system administrators. */
    final Map<String, PersonData> persons = new LinkedHashMap<>();
    final long startTime = System.currentTimeMillis();
    /** Business objects, connections and flat-table rows by id; programs by name. */
    final Map<String, Bus> objects = new LinkedHashMap<>();
    final Map<String, Conn> connections = new LinkedHashMap<>();
    final Map<String, Program> programs = new LinkedHashMap<>();
    /** Site names (add site / list site). */
    final Set<String> sites = new LinkedHashSet<>();
    /** Products by name (add product, list product), with their licences kept on the persons. */
    final Map<String, PersonProducts.Product> products = new LinkedHashMap<>();
    /** Sets of business objects by name, in their order (add set, expand ... into set, sort set). */
    final Map<String, List<Bus>> sets = new LinkedHashMap<>();
    final Map<String, Row> rows = new LinkedHashMap<>();
    final Map<String, PathItem> paths = new LinkedHashMap<>();

    /** What business objects, connections and rows share: an id and attribute values. */
    public abstract static class Item {
        public String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        public String type = "";
        public final Map<String, String> attributes = new LinkedHashMap<>();
        final long originated = System.currentTimeMillis();
        long modified = originated;
    }

    public static final class Bus extends Item {
        public String name = "", revision = "", policy = "", vault = "", owner = "", state = "", description = "";
        final Set<String> interfaces = new LinkedHashSet<>();
        /** The files checked in to the object (through the file server): name, format. */
        final Map<String, String> files = new LinkedHashMap<>();

        /** Gives an action that puts back the fields and attributes the object has now. */
        Runnable restorer() {
            String[] f = {type, name, revision, policy, vault, owner, state, description};
            Map<String, String> a = new LinkedHashMap<>(attributes);
            Set<String> i = new LinkedHashSet<>(interfaces);
            return () -> {
                type = f[0]; name = f[1]; revision = f[2]; policy = f[3]; vault = f[4]; owner = f[5]; state = f[6];
                description = f[7];
                attributes.clear();
                attributes.putAll(a);
                interfaces.clear();
                interfaces.addAll(i);
            };
        }

        /** Organization and project owning the object; the revision it was revised from. */
        String organization = "", project = "";
        Bus previousRevision;

        /** The object's ownership entries (com.calnera.apps.domain.DomainAccess keeps them): name, org, project,
         *  access, comment, ... */
        public final List<Map<String, String>> ownerships = new ArrayList<>();

        /** History lines as the kernel writes them: "history modify - user: U time: T state: S A: new was: old",
         *  "history connect R from|to TYPE NAME REV - user: U time: T". */
        final List<String> history = new ArrayList<>();
    }

    /** The history line of an attribute change (none when the object gets its first value). */
    void modified(Context ctx, Bus b, String attribute, String value, String old) {
        if (old != null) {
            history(ctx, b, "modify state: " + b.state + " " + attribute + ": " + value + " was: " + old);
        }
    }

    /** Adds a history line to an object (taken back on abort). */
    void history(Context ctx, Bus b, String event) {
        String line = "history " + event + " - user: " + (ctx == null ? "" : ctx.getUser()) + " time: "
                + new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US).format(new java.util.Date());
        b.history.add(line);
        undo(ctx, () -> b.history.remove(line));
    }

    public static final class Conn extends Item {
        final Set<String> interfaces = new LinkedHashSet<>();
        public Bus from, to;
        String owner = "", organization = "", project = "";
    }

    /** A path: an ordered chain of element ids, owned by one object. */
    static final class PathItem extends Item {
        String owner = "";
        final List<String> elements = new ArrayList<>();
    }

    /** A flat-table row: type is the table name, attributes its columns; level is master, detail or "",
     *  master the id of a detail row's master row. */
    static final class Row extends Item {
        String level = "", master = "";

        /** Its key in rows: master and detail rows are apart, so a detail may share its master's id. */
        String key() {
            return level.equals("detail") ? id + "/detail" : id;
        }
    }

    static final class Program {
        String name, code = "", kind = "mql";
        final Map<String, String> properties = new LinkedHashMap<>();
    }
    int openTransactions;

    static final class PersonData {
        String password = "";
        boolean systemAdmin;
        /** Set by {@code mod person P type inactive}; an inactive person cannot sign in. */
        boolean inactive;
        /** The person's licences: product, online instance and casual hours (see PersonProducts). */
        final List<String[]> onlineInstances = new ArrayList<>();
    }

    /** An open transaction: the undo actions of its writes, run in reverse order on abort. */
    public static final class Transaction {
        private final Deque<Runnable> undo = new ArrayDeque<>();
        boolean update;

        public void onAbort(Runnable action) {
            undo.push(action);
        }

        void undo() {
            synchronized (INSTANCE) {
                while (!undo.isEmpty()) {
                    undo.pop().run();
                }
            }
        }
    }

    private Kernel() {
        PersonData creator = new PersonData();
        creator.systemAdmin = true;
        persons.put("creator", creator);
    }

    public static Kernel get() {
        return INSTANCE;
    }

    synchronized void signIn(String user, String password, boolean vouched) throws MatrixException {
        PersonData p = user == null ? null : persons.get(user);
        if (p == null) {
            throw new MatrixException("Authentication failed: no person '" + user + "'");
        }
        if (!vouched && !p.password.isEmpty() && !p.password.equals(password == null ? "" : password)) {
            throw new MatrixException("Authentication failed for '" + user + "'");
        }
        if (p.inactive) {
            throw new MatrixException("Authentication failed: person '" + user + "' is inactive");
        }
    }

    synchronized Transaction begin(boolean update) {
        Transaction t = new Transaction();
        t.update = update;
        return t;
    }

    /** Adds or updates a person. */
    public synchronized void putPerson(String name, String password, boolean systemAdmin) {
        PersonData p = persons.computeIfAbsent(name, n -> new PersonData());
        p.password = password == null ? "" : password;
        p.systemAdmin = systemAdmin;
    }

    synchronized PersonData person(String name) {
        return persons.get(name);
    }

    /** Records how to undo a write when the session's transaction is aborted. */
    static void undo(Context ctx, Runnable action) {
        if (ctx != null && ctx.transaction != null) {
            ctx.transaction.onAbort(action);
        }
    }

    synchronized Bus bus(String type, String name, String revision) {
        for (Bus b : objects.values()) {
            if (b.type.equals(type) && b.name.equals(name) && b.revision.equals(revision)) {
                return b;
            }
        }
        return null;
    }

    synchronized Bus addBus(Context ctx, String type, String name, String revision) throws MatrixException {
        if (bus(type, name, revision) != null) {
            throw new MatrixException("Business Object '" + type + " " + name + " " + revision + "' already exists");
        }
        Bus b = new Bus();
        b.type = type;
        b.name = name;
        b.revision = revision;
        b.owner = ctx == null || ctx.getUser() == null ? "" : ctx.getUser();
        b.vault = ctx == null || ctx.getVault() == null ? "" : ctx.getVault();
        objects.put(b.id, b);
        undo(ctx, () -> objects.remove(b.id));
        return b;
    }

    public synchronized void deleteBus(Context ctx, Bus b) {
        objects.remove(b.id);
        List<Conn> gone = new ArrayList<>();
        connections.values().removeIf(c -> (c.from == b || c.to == b) && gone.add(c));
        undo(ctx, () -> {
            objects.put(b.id, b);
            gone.forEach(c -> connections.put(c.id, c));
        });
    }

    /** Keeps the files that the file server checks in to their objects (taken back on abort). */
    public synchronized void checkin(Context ctx, List<BusinessObjectProxy> files) throws MatrixException {
        for (BusinessObjectProxy p : files) {
            Bus b = p.object().data();
            String old = b.files.put(p.getFileName(), p.getFormat());
            undo(ctx, () -> b.files.compute(p.getFileName(), (n, f) -> old));
        }
    }

    public synchronized Conn connect(Context ctx, String type, Bus from, Bus to) {
        Conn c = new Conn();
        c.type = type;
        c.from = from;
        c.to = to;
        connections.put(c.id, c);
        undo(ctx, () -> connections.remove(c.id));
        history(ctx, from, "connect " + type + " to " + to.type + " " + to.name + " " + to.revision);
        history(ctx, to, "connect " + type + " from " + from.type + " " + from.name + " " + from.revision);
        return c;
    }

    public synchronized void disconnect(Context ctx, Conn c) {
        connections.remove(c.id);
        undo(ctx, () -> connections.put(c.id, c));
    }

    /** Sets one attribute value of an item (plain or as "attribute[Name]") or a basic of a business
     *  object (owner, current, policy, vault, description), undone on abort. */
    public synchronized void set(Context ctx, Item item, String attribute, String value) {
        if (item instanceof Bus b && BASICS.contains(attribute)) {
            undo(ctx, b.restorer());
            String v = value == null ? "" : value;
            switch (attribute) {
            case "owner": b.owner = v; break;
            case "current": b.state = v; break;
            case "policy": b.policy = v; break;
            case "vault": b.vault = v; break;
            default: b.description = v;
            }
            b.modified = System.currentTimeMillis();
            return;
        }
        String name = attribute.startsWith("attribute[") && attribute.endsWith("]")
                ? attribute.substring(10, attribute.length() - 1) : attribute;
        String old = item.attributes.put(name, value);
        item.modified = System.currentTimeMillis();
        if (item instanceof Bus b) {
            modified(ctx, b, name, value, old);
        }
        undo(ctx, () -> {
            if (old == null) {
                item.attributes.remove(name);
            } else {
                item.attributes.put(name, old);
            }
        });
    }

    synchronized Row addRow(Context ctx, String table, Map<String, String> columns) {
        Row r = new Row();
        r.type = table;
        r.attributes.putAll(columns);
        return addRow(ctx, r);
    }

    synchronized Row addRow(Context ctx, Row r) {
        rows.put(r.key(), r);
        undo(ctx, () -> rows.remove(r.key()));
        return r;
    }

    synchronized void deleteRow(Context ctx, Row r) {
        rows.remove(r.key());
        undo(ctx, () -> rows.put(r.key(), r));
    }

    /** Runs one MQL command; a token $n stands for the n-th argument, taken as one word. */
    public synchronized String execute(Context ctx, String command, String... args) throws MatrixException {
        return MQLInterpreter.run(this, ctx, MQLInterpreter.tokens(command, args));
    }

    // ---- Java-side access for the framework stand-ins (people, organizations, access rights) ----

    static final Set<String> BASICS = Set.of("owner", "current", "policy", "vault", "description");

    /** Creates a business object owned by the context user, in the first state of its policy. */
    public synchronized Bus createObject(Context ctx, String type, String name, String revision, String policy,
            String vault) throws MatrixException {
        Bus b = addBus(ctx, type, name, revision);
        b.policy = policy == null ? "" : policy;
        b.vault = vault == null ? "" : vault;
        b.state = POLICY_STATES.getOrDefault(b.policy, List.of("")).get(0);
        return b;
    }

    /** The object of that id, or null. */
    public synchronized Bus object(String id) {
        return id == null ? null : objects.get(id);
    }

    public synchronized Bus existing(String id) throws MatrixException {
        Bus b = object(id);
        if (b == null) {
            throw new MatrixException("Business Object '" + id + "' does not exist");
        }
        return b;
    }

    /** Connections of a type pattern leaving (from) or reaching (!from) the object. */
    public synchronized List<Conn> rels(Bus b, String typePattern, boolean from) {
        List<Conn> out = new ArrayList<>();
        for (Conn c : connections.values()) {
            if ((from ? c.from : c.to) == b && matches(typePattern, c.type, false)) {
                out.add(c);
            }
        }
        return out;
    }

    /** Objects whose type, name and revision match the patterns and whose where clause holds. */
    public synchronized List<Bus> find(String typePattern, String namePattern, String revisionPattern, String where)
            throws MatrixException {
        List<Bus> out = new ArrayList<>();
        for (Bus b : objects.values()) {
            if (matches(typePattern, b.type, false) && matches(namePattern, b.name, false)
                    && matches(revisionPattern, b.revision, false) && holds(b, where)) {
                out.add(b);
            }
        }
        return out;
    }

    /** True when the value matches one of the comma-separated patterns (* and ? wildcards); null or "" is any. */
    public static boolean matches(String patterns, String value, boolean ignoreCase) {
        if (patterns == null || patterns.isEmpty()) {
            return true;
        }
        return MQLRun.Where.globList(ignoreCase ? patterns.toLowerCase() : patterns,
                value == null ? "" : ignoreCase ? value.toLowerCase() : value);
    }

    /** True when the MQL where clause holds for the object; "" holds always. */
    public synchronized boolean holds(Bus b, String where) throws MatrixException {
        return where == null || where.isBlank() || new MQLRun.Where(where).test(b);
    }

    /** The values of an MQL select expression on an object. */
    public synchronized List<String> select(Bus b, String expr) {
        return MQLRun.Select.values(this, b, expr);
    }

    /** The values of a select as a selection gives them: an attribute gives one value for each thing reached, empty when it has none. */
    public synchronized List<String> selectEach(Bus b, String expr) {
        return MQLRun.Select.each(this, b, expr);
    }

    /** States of the policies, first to last. */
    static final Map<String, List<String>> POLICY_STATES = Map.of(
            "Person", List.of("Inactive", "Active"), "Organization", List.of("Inactive", "Active"));

    /** Type derivation of the schema (type to parent type); names as PropertyUtil gives them. */
    static final Map<String, String> TYPE_PARENTS = new LinkedHashMap<>(
            Map.of("Company", "Organization", "BusinessUnit", "Organization", "Department", "Organization", "Project", "PnOProject"));

    /** The type patterns followed by every type derived from one of them. */
    public static String withDerivedTypes(String patterns) {
        StringBuilder b = new StringBuilder(patterns == null ? "*" : patterns);
        for (String t : TYPE_PARENTS.keySet()) {
            for (String p = TYPE_PARENTS.get(t); p != null; p = TYPE_PARENTS.get(p)) {
                if (matches(patterns, p, false)) {
                    b.append(',').append(t);
                    break;
                }
            }
        }
        return b.toString();
    }

    /** Lists kept on admin objects by MQL "modify KIND NAME add LIST VALUE" (person products, command users). */
    final Map<String, Set<String>> adminLists = new LinkedHashMap<>();

    public synchronized Set<String> adminList(String kind, String name, String list) {
        return java.util.Collections.unmodifiableSet(adminLists.getOrDefault(kind + "|" + name + "|" + list, Set.of()));
    }

    /** Adds a person without password; an existing one is refused, an abort takes it back. */
    public synchronized void addPerson(Context ctx, String name) throws MatrixException {
        if (persons.containsKey(name)) {
            throw new MatrixException("Person '" + name + "' already exists");
        }
        persons.put(name, new PersonData());
        undo(ctx, () -> persons.remove(name));
    }

    // ---- Installation: the MQL file that the setting kernel.init (or KERNEL_INIT) names runs at start ----

    static {
        String file = System.getProperty("kernel.init", System.getenv("KERNEL_INIT"));
        if (file != null && !file.isEmpty()) {
            INSTANCE.runFile(file);
        }
    }

    /** The context of the install file: what it adds is installed, not added by a session. */
    Context installer;

    /** Runs each command of an MQL file (commands end with ';' outside quotes) as creator. */
    synchronized void runFile(String file) {
        Context creator = new Context("", "creator", "");
        installer = creator;
        StringBuilder command = new StringBuilder();
        char quote = 0;
        try {
            for (char c : java.nio.file.Files.readString(java.nio.file.Paths.get(file)).toCharArray()) {
                if (quote == 0 && c == ';') {
                    if (!command.toString().isBlank()) {
                        execute(creator, command.toString());
                    }
                    command.setLength(0);
                    continue;
                }
                if (c == '"' || c == '\'') {
                    quote = quote == 0 ? c : (quote == c ? 0 : quote);
                }
                command.append(c);
            }
            if (!command.toString().isBlank()) {
                execute(creator, command.toString());
            }
        } catch (java.io.IOException | MatrixException e) {
            throw new IllegalStateException("kernel.init " + file + ": " + e.getMessage(), e);
        }
    }

    /** Records, for stand-ins outside this package, how to undo a write when the session's transaction is aborted. */
    public static void onAbort(Context ctx, Runnable action) {
        undo(ctx, action);
    }

    /** Tenants (the companies a cloud install serves) by name, and whether each is active. */
    final Map<String, Boolean> tenants = new LinkedHashMap<>();

    public synchronized void putTenant(String name, boolean active) {
        tenants.put(name, active);
    }

    /** What the session's user may do on the object: its owner everything, the holders of its ownership entries
     *  what each grants, everyone else read. */
    public synchronized Access access(Context ctx, Bus b) {
        String user = ctx == null ? null : ctx.getUser();
        if (user != null && user.equals(b.owner)) {
            return new Access(true);
        }
        // the session's security context ctx::Role.Organization.Project
        String[] sc = ctx == null || ctx.getRole() == null ? new String[0] : ctx.getRole().replaceFirst("^ctx::", "").split("\\.");
        String org = sc.length == 3 ? sc[1] : "";
        String project = sc.length == 3 ? sc[2] : "";
        Set<String> granted = new LinkedHashSet<>(LOGICAL_ACCESSES.get("Read"));
        for (Map<String, String> e : b.ownerships) {
            String name = e.get("name");
            // an organization (and collaborative space) entry holds for a context of theirs; a named one for the
            // person NAME_PRJ, for a context of that collaborative space and for the members of that group
            boolean holder = !e.get("org").isEmpty()
                    ? e.get("org").equals(org) && (e.get("project").isEmpty() || e.get("project").equals(project))
                    : !name.isEmpty() && (name.equals(user + "_PRJ") || name.equals(project) || connections.values().stream()
                            .anyMatch(c -> c.type.equals("Group Member") && c.from.type.equals("Group Proxy")
                                    && c.from.name.equals(name) && c.to.type.equals("Person") && c.to.name.equals(user)));
            if (holder && e.get("access").equals("Full")) {
                return new Access(true);
            }
            if (holder) {
                granted.addAll(LOGICAL_ACCESSES.getOrDefault(e.get("access"), List.of()));
            }
        }
        return new Access(granted);
    }

    /** Sessions by the id Context.Session.getSessionId handed out (kill trans session finds them here). */
    final Map<String, java.lang.ref.WeakReference<Context>> sessions = new java.util.concurrent.ConcurrentHashMap<>();
}
