/*
 * Stand-in for the PLM kernel itself: one in-memory database in this JVM (see README: stubs/).
 * It holds what the code writes through the matrix.db API or MQL text and answers reads from that.
 */
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;

public final class Kernel {

    private static final Kernel INSTANCE = new Kernel();

    /** Persons by name: their password (empty for none) and whether they are system administrators. */
    final Map<String, PersonData> persons = new LinkedHashMap<>();
    final long startTime = System.currentTimeMillis();
    int openTransactions;

    static final class PersonData {
        String password = "";
        boolean systemAdmin;
    }

    /** An open transaction: the undo actions of its writes, run in reverse order on abort. */
    public static final class Transaction {
        private final Deque<Runnable> undo = new ArrayDeque<>();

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

    synchronized void signIn(String user, String password) throws MatrixException {
        PersonData p = user == null ? null : persons.get(user);
        if (p == null) {
            throw new MatrixException("Authentication failed: no person '" + user + "'");
        }
        if (!p.password.isEmpty() && !p.password.equals(password == null ? "" : password)) {
            throw new MatrixException("Authentication failed for '" + user + "'");
        }
    }

    synchronized Transaction begin(boolean update) {
        return new Transaction();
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

    /** Runs one MQL command; a token $n stands for the n-th argument, taken as one word. */
    public synchronized String execute(Context ctx, String command, String... args) throws MatrixException {
        return MQLInterpreter.run(this, ctx, MQLInterpreter.tokens(command, args));
    }

    // ---- Business objects and connections (added for the people and access-rights stand-ins) ----

    /** A business object; its id is also its physical id. Basics (owner, current, policy, vault,
     *  description) sit in fields, attributes in attributes. */
    public static final class Bus {
        public final String id;
        public final String type;
        public final String name;
        public final String revision;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String> attributes = new LinkedHashMap<>();

        Bus(String id, String type, String name, String revision) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.revision = revision;
        }
    }

    /** A connection of a relationship type from one object to another. */
    public static final class Rel {
        public final String id;
        public final String type;
        public final Bus from;
        public final Bus to;
        public final Map<String, String> attributes = new LinkedHashMap<>();

        Rel(String id, String type, Bus from, Bus to) {
            this.id = id;
            this.type = type;
            this.from = from;
            this.to = to;
        }
    }

    final Map<String, Bus> objects = new LinkedHashMap<>();
    final java.util.List<Rel> rels = new java.util.ArrayList<>();
    private long lastId;

    private String newId() {
        return String.format("%032X", ++lastId);
    }

    private static void onAbort(Context ctx, Runnable undo) {
        if (ctx != null && ctx.transaction != null) {
            ctx.transaction.onAbort(undo);
        }
    }

    /** Creates a business object owned by the context user; type, name and revision are unique. */
    public synchronized Bus createObject(Context ctx, String type, String name, String revision, String policy,
            String vault) throws MatrixException {
        for (Bus b : objects.values()) {
            if (b.type.equals(type) && b.name.equals(name) && b.revision.equals(revision)) {
                throw new MatrixException("Business object '" + type + "' '" + name + "' '" + revision + "' already exists");
            }
        }
        Bus b = new Bus(newId(), type, name, revision);
        b.fields.put("policy", policy == null ? "" : policy);
        b.fields.put("vault", vault == null ? "" : vault);
        b.fields.put("owner", ctx == null || ctx.getUser() == null ? "" : ctx.getUser());
        b.fields.put("current", POLICY_STATES.getOrDefault(b.fields.get("policy"), java.util.List.of("")).get(0));
        b.fields.put("description", "");
        objects.put(b.id, b);
        onAbort(ctx, () -> objects.remove(b.id));
        return b;
    }

    /** The object of that id, or null. */
    public synchronized Bus object(String id) {
        return id == null ? null : objects.get(id);
    }

    public synchronized Bus existing(String id) throws MatrixException {
        Bus b = object(id);
        if (b == null) {
            throw new MatrixException("Business object '" + id + "' does not exist");
        }
        return b;
    }

    /** Deletes the object and its connections. */
    public synchronized void deleteObject(Context ctx, Bus b) {
        java.util.List<Rel> gone = new java.util.ArrayList<>();
        for (Rel r : rels) {
            if (r.from == b || r.to == b) {
                gone.add(r);
            }
        }
        rels.removeAll(gone);
        objects.remove(b.id);
        onAbort(ctx, () -> {
            objects.put(b.id, b);
            rels.addAll(gone);
        });
    }

    /** Sets a basic ("owner", "current", ...) or, as "attribute[Name]", an attribute. */
    public synchronized void set(Context ctx, Bus b, String key, String value) {
        boolean attr = key.startsWith("attribute[");
        Map<String, String> m = attr ? b.attributes : b.fields;
        String k = attr ? key.substring(10, key.indexOf(']')) : key;
        String old = m.put(k, value == null ? "" : value);
        onAbort(ctx, () -> {
            if (old == null) {
                m.remove(k);
            } else {
                m.put(k, old);
            }
        });
    }

    public synchronized Rel connect(Context ctx, String type, Bus from, Bus to) {
        Rel r = new Rel(newId(), type, from, to);
        rels.add(r);
        onAbort(ctx, () -> rels.remove(r));
        return r;
    }

    public synchronized void disconnect(Context ctx, Rel r) {
        int at = rels.indexOf(r);
        if (at >= 0) {
            rels.remove(at);
            onAbort(ctx, () -> rels.add(Math.min(at, rels.size()), r));
        }
    }

    /** Connections of a type pattern leaving (from) or reaching (!from) the object. */
    public synchronized java.util.List<Rel> rels(Bus b, String typePattern, boolean from) {
        java.util.List<Rel> out = new java.util.ArrayList<>();
        for (Rel r : rels) {
            if ((from ? r.from : r.to) == b && matches(typePattern, r.type, false)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Objects whose type, name and revision match the patterns and whose where clause holds. */
    public synchronized java.util.List<Bus> find(String typePattern, String namePattern, String revisionPattern,
            String where) throws MatrixException {
        java.util.List<Bus> out = new java.util.ArrayList<>();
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
        for (String p : patterns.split(",")) {
            String re = ("\\Q" + p.trim() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
            if (java.util.regex.Pattern.compile(re, ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0)
                    .matcher(value == null ? "" : value).matches()) {
                return true;
            }
        }
        return false;
    }

    /** Evaluates a where clause of comparisons (==, !=, ~~, ~=) joined by &&; "" holds always. */
    public synchronized boolean holds(Bus b, String where) throws MatrixException {
        if (where == null || where.isBlank()) {
            return true;
        }
        for (String part : where.split("&&")) {
            String c = part.trim();
            while (c.startsWith("(") && c.endsWith(")")) {
                c = c.substring(1, c.length() - 1).trim();
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+?)\\s*(==|!=|~~|~=)\\s*(.*)").matcher(c);
            if (!m.matches()) {
                throw new MatrixException("Where clause not supported by the kernel stand-in: " + where);
            }
            String value = m.group(3).trim().replaceAll("^['\"](.*)['\"]$", "$1");
            String op = m.group(2);
            java.util.List<String> values = select(b, m.group(1).trim());
            boolean ok = op.equals("!=") ? !values.contains(value)
                    : values.stream().anyMatch(v -> op.equals("==") ? v.equals(value) : matches(value, v, op.equals("~~")));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The values of a select expression on an object: basics, attribute[X][.value], physicalid/id,
     *  and to[R]/from[R] steps (.id, .attribute[X][.value], .from./.to. followed by an expression). */
    public synchronized java.util.List<String> select(Bus b, String expr) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (expr.startsWith("to[") || expr.startsWith("from[")) {
            boolean from = expr.startsWith("from[");
            int close = expr.indexOf(']');
            String rest = expr.substring(close + 1);
            for (Rel r : rels(b, expr.substring(from ? 5 : 3, close), from)) {
                if (rest.isEmpty()) {
                    out.add("True");
                } else if (rest.equals(".id") || rest.equals(".physicalid")) {
                    out.add(r.id);
                } else if (rest.startsWith(".attribute[")) {
                    String a = rest.substring(11, rest.indexOf(']'));
                    out.add(r.attributes.getOrDefault(a, ""));
                } else if (rest.startsWith(".from.") || rest.startsWith(".to.")) {
                    boolean toFrom = rest.startsWith(".from.");
                    out.addAll(select(toFrom ? r.from : r.to, rest.substring(toFrom ? 6 : 4)));
                } else if (rest.equals(".type")) {
                    out.add(r.type);
                }
            }
            return out;
        }
        if (expr.startsWith("attribute[")) {
            out.add(b.attributes.getOrDefault(expr.substring(10, expr.indexOf(']')), ""));
        } else if (expr.equals("id") || expr.equals("physicalid")) {
            out.add(b.id);
        } else if (expr.equals("type")) {
            out.add(b.type);
        } else if (expr.equals("name")) {
            out.add(b.name);
        } else if (expr.equals("revision")) {
            out.add(b.revision);
        } else if (b.fields.containsKey(expr)) {
            out.add(b.fields.get(expr));
        }
        return out;
    }

    /** States of the policies, first to last. */
    static final Map<String, java.util.List<String>> POLICY_STATES = Map.of(
            "Person", java.util.List.of("Inactive", "Active"), "Organization", java.util.List.of("Inactive", "Active"));

    /** Type derivation of the schema (type to parent type); names as PropertyUtil gives them. */
    static final Map<String, String> TYPE_PARENTS = new LinkedHashMap<>(
            Map.of("Company", "Organization", "BusinessUnit", "Organization", "Department", "Organization"));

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
    final Map<String, java.util.Set<String>> adminLists = new LinkedHashMap<>();

    public synchronized java.util.Set<String> adminList(String kind, String name, String list) {
        return java.util.Collections.unmodifiableSet(adminLists.getOrDefault(kind + "|" + name + "|" + list, java.util.Set.of()));
    }

    /** Adds a person without password; an existing one is refused, an abort takes it back. */
    public synchronized void addPerson(Context ctx, String name) throws MatrixException {
        if (persons.containsKey(name)) {
            throw new MatrixException("Person '" + name + "' already exists");
        }
        persons.put(name, new PersonData());
        onAbort(ctx, () -> persons.remove(name));
    }
}
