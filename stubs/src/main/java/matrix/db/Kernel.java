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

    /** Persons by name: their password (empty for none) and whether they are system administrators. */
    final Map<String, PersonData> persons = new LinkedHashMap<>();
    final long startTime = System.currentTimeMillis();
    /** Business objects, connections and flat-table rows by id; programs by name. */
    final Map<String, Bus> objects = new LinkedHashMap<>();
    final Map<String, Conn> connections = new LinkedHashMap<>();
    final Map<String, Program> programs = new LinkedHashMap<>();
    final Map<String, Row> rows = new LinkedHashMap<>();

    /** What business objects, connections and rows share: an id and attribute values. */
    abstract static class Item {
        final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String type = "";
        final Map<String, String> attributes = new LinkedHashMap<>();
        final long originated = System.currentTimeMillis();
        long modified = originated;
    }

    static final class Bus extends Item {
        String name = "", revision = "", policy = "", vault = "", owner = "", state = "", description = "";
        final Set<String> interfaces = new LinkedHashSet<>();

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
    }

    static final class Conn extends Item {
        Bus from, to;
    }

    /** A flat-table row: type is the table name, attributes its columns. */
    static final class Row extends Item {
    }

    static final class Program {
        String name, code = "", kind = "mql";
        final Map<String, String> properties = new LinkedHashMap<>();
    }
    int openTransactions;

    static final class PersonData {
        String password = "";
        boolean systemAdmin;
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

    synchronized void deleteBus(Context ctx, Bus b) {
        objects.remove(b.id);
        List<Conn> gone = new ArrayList<>();
        connections.values().removeIf(c -> (c.from == b || c.to == b) && gone.add(c));
        undo(ctx, () -> {
            objects.put(b.id, b);
            gone.forEach(c -> connections.put(c.id, c));
        });
    }

    synchronized Conn connect(Context ctx, String type, Bus from, Bus to) {
        Conn c = new Conn();
        c.type = type;
        c.from = from;
        c.to = to;
        connections.put(c.id, c);
        undo(ctx, () -> connections.remove(c.id));
        return c;
    }

    synchronized void disconnect(Context ctx, Conn c) {
        connections.remove(c.id);
        undo(ctx, () -> connections.put(c.id, c));
    }

    /** Sets one attribute (or field) value of an item, undone on abort. */
    synchronized void set(Context ctx, Item item, String attribute, String value) {
        String old = item.attributes.put(attribute, value);
        item.modified = System.currentTimeMillis();
        undo(ctx, () -> {
            if (old == null) {
                item.attributes.remove(attribute);
            } else {
                item.attributes.put(attribute, old);
            }
        });
    }

    synchronized Row addRow(Context ctx, String table, Map<String, String> columns) {
        Row r = new Row();
        r.type = table;
        r.attributes.putAll(columns);
        rows.put(r.id, r);
        undo(ctx, () -> rows.remove(r.id));
        return r;
    }

    synchronized void deleteRow(Context ctx, Row r) {
        rows.remove(r.id);
        undo(ctx, () -> rows.put(r.id, r));
    }

    /** Runs one MQL command; a token $n stands for the n-th argument, taken as one word. */
    public synchronized String execute(Context ctx, String command, String... args) throws MatrixException {
        return MQLInterpreter.run(this, ctx, MQLInterpreter.tokens(command, args));
    }
}
