/*
 * Stand-in for the PLM kernel's MQL command processor: reads the command forms that the project
 * sends and runs them on the in-memory kernel (see README: stubs/). Any other command ends in a
 * MatrixException that names it.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

final class MQLInterpreter {

    private MQLInterpreter() {
    }

    /** Splits a command into words (quotes group, $n takes the n-th argument as one word). */
    static List<String> tokens(String command, String... args) throws MatrixException {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = command.length();
        while (i < n) {
            char c = command.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (i < n && command.charAt(i) != c) {
                    if (command.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    b.append(command.charAt(i++));
                }
                i++;
                out.add(b.toString());
            } else if (c == ';') {
                i++;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(command.charAt(i)) && command.charAt(i) != ';') {
                    i++;
                }
                String word = command.substring(start, i);
                if (word.matches("\\$\\d+")) {
                    int k = Integer.parseInt(word.substring(1));
                    if (args == null || k < 1 || k > args.length) {
                        throw new MatrixException("no argument for " + word + " in: " + command);
                    }
                    word = args[k - 1] == null ? "" : args[k - 1];
                }
                out.add(word);
            }
        }
        return out;
    }

    static String run(Kernel k, Context ctx, List<String> w) throws MatrixException {
        if (w.isEmpty()) {
            return "";
        }
        Kernel.SESSION.set(ctx);
        String verb = w.get(0).toLowerCase();
        if (FlatTables.handles(w)) {
            return FlatTables.run(k, ctx, w);
        }
        if (PersonProducts.handles(w)) {
            return PersonProducts.run(k, ctx, w);
        }
        if (verb.equals("kill") && w.size() > 3 && w.get(1).toLowerCase().startsWith("trans") && w.get(2).equalsIgnoreCase("session")) {
            return killTransaction(k, w.get(3));
        }
        if (verb.equals("monitor") && w.size() > 2 && w.get(1).toLowerCase().startsWith("serv") && w.get(2).equalsIgnoreCase("xml")) {
            return monitorServerXml(k);
        }
        if (verb.equals("monitor") && w.size() > 1) {
            return monitor(k, ctx, w.get(1).toLowerCase());
        }
        if (verb.startsWith("mod") && w.size() == 6 && w.get(3).equalsIgnoreCase("add")) {
            return addToAdminList(k, ctx, w);
        }
        return new MQLRun(k, ctx, w).run();
    }

    /** modify person NAME add product P / modify command NAME add user U: the person must exist. */
    private static String addToAdminList(Kernel k, Context ctx, List<String> w) throws MatrixException {
        String kind = w.get(1).toLowerCase();
        String list = w.get(4).toLowerCase();
        String value = w.get(5);
        String person = kind.equals("person") ? w.get(2) : list.equals("user") ? value : null;
        if (!(kind.equals("person") && list.equals("product") || kind.equals("command") && list.equals("user"))) {
            throw new MatrixException("Command not supported by the kernel stand-in: " + String.join(" ", w));
        }
        // Only a person is accepted as the user here; the kernel's command also takes a role or a
        // group as a user.
        if (k.person(person) == null) {
            throw new MatrixException("Person '" + person + "' does not exist");
        }
        String key = kind + "|" + w.get(2) + "|" + list;
        if (k.adminLists.computeIfAbsent(key, x -> new java.util.LinkedHashSet<>()).add(value)) {
            Kernel.undo(ctx, () -> k.adminLists.get(key).remove(value));
        }
        return "";
    }


    private static String monitor(Kernel k, Context ctx, String what) throws MatrixException {
        Runtime rt = Runtime.getRuntime();
        StringBuilder b = new StringBuilder();
        if (what.startsWith("serv")) {
            b.append("server uptime ").append((System.currentTimeMillis() - k.startTime) / 1000).append(" s\n");
            b.append("  threads ").append(Thread.activeCount()).append('\n');
            b.append("  memory used ").append((rt.totalMemory() - rt.freeMemory()) / 1024).append(" KB of ")
                    .append(rt.maxMemory() / 1024).append(" KB\n");
            b.append("  persons ").append(k.persons.size()).append('\n');
            return b.toString();
        }
        if (what.startsWith("mem")) {
            b.append("memory used ").append((rt.totalMemory() - rt.freeMemory()) / 1024).append(" KB\n");
            b.append("  free ").append(rt.freeMemory() / 1024).append(" KB\n");
            b.append("  total ").append(rt.totalMemory() / 1024).append(" KB\n");
            b.append("  max ").append(rt.maxMemory() / 1024).append(" KB\n");
            return b.toString();
        }
        if (what.startsWith("cont")) {
            b.append("context user ").append(ctx.getUser()).append('\n');
            b.append("  vault ").append(ctx.getVault()).append('\n');
            b.append("  transaction ").append(ctx.isTransactionActive() ? "active" : "inactive").append('\n');
            return b.toString();
        }
        throw new MatrixException("Command not supported by the kernel stand-in: monitor " + what);
    }

    /** monitor server xml (031's monitoring daemon): the same figures as monitor server, as one XML element. */
    private static String monitorServerXml(Kernel k) {
        Runtime rt = Runtime.getRuntime();
        return "<server date=\"" + java.time.Instant.now() + "\"><uptime>" + (System.currentTimeMillis() - k.startTime) / 1000
                + "</uptime><threads>" + Thread.activeCount() + "</threads><memoryUsedKB>" + (rt.totalMemory() - rt.freeMemory()) / 1024
                + "</memoryUsedKB><memoryMaxKB>" + rt.maxMemory() / 1024 + "</memoryMaxKB><persons>" + k.persons.size()
                + "</persons></server>";
    }

    /** kill trans session ID [true] (064's xMQL cancel): aborts the open transaction of that session. */
    private static String killTransaction(Kernel k, String sessionId) throws MatrixException {
        java.lang.ref.WeakReference<Context> ref = k.sessions.get(sessionId);
        Context target = ref == null ? null : ref.get();
        if (target == null || !target.isTransactionActive()) {
            throw new MatrixException("no transaction open in session " + sessionId);
        }
        target.abort();
        return "";
    }
}
