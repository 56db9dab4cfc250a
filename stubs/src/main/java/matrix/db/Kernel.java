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

    /** Tenants (the companies a cloud install serves) by name, and whether each is active. */
    final Map<String, Boolean> tenants = new LinkedHashMap<>();

    public synchronized void putTenant(String name, boolean active) {
        tenants.put(name, active);
    }
}
