/*
 * Stand-in for the PLM kernel's MQL command processor (part of it): one run of one command on the
 * in-memory kernel (see README: stubs/). It reads the command forms the project sends; any other
 * command ends in a MatrixException that names it.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Kernel.Bus;
import matrix.db.Kernel.Conn;
import matrix.db.Kernel.Item;
import matrix.db.Kernel.Program;
import matrix.db.Kernel.Row;
import matrix.util.MatrixException;

final class MQLRun {

    private static final List<String> CLAUSES = Arrays.asList("select", "dump", "tcl", "json", "where", "limit",
            "recordseparator", "output", "orderby", "vault", "owner", "start", "end", "expandtype", "size");

    private final Kernel k;
    private final Context ctx;
    private final List<String> w;
    private int p;

    MQLRun(Kernel k, Context ctx, List<String> w) {
        this.k = k;
        this.ctx = ctx;
        this.w = w;
    }

    private MatrixException unsupported() {
        return new MatrixException("Command not supported by the kernel stand-in: " + String.join(" ", w));
    }

    private boolean more() {
        return p < w.size();
    }

    private String next() throws MatrixException {
        if (!more()) {
            throw new MatrixException("Incomplete command: " + String.join(" ", w));
        }
        return w.get(p++);
    }

    /** True (and moves on) when the next word is one of the given keywords or a 3+ letter start of one. */
    private boolean at(String... keywords) {
        if (!more()) {
            return false;
        }
        String x = w.get(p).toLowerCase();
        for (String kw : keywords) {
            if (x.equals(kw) || (x.length() >= 3 && kw.startsWith(x))) {
                p++;
                return true;
            }
        }
        return false;
    }

    String run() throws MatrixException {
        if (at("start")) {
            at("transaction");
            ctx.start(!at("read"));
            return "";
        }
        if (at("commit")) {
            at("transaction");
            ctx.commit();
            return "";
        }
        if (at("abort")) {
            at("transaction");
            if (more()) {
                throw unsupported();
            }
            ctx.abort();
            return "";
        }
        if (at("print")) {
            if (at("transaction")) {
                return ctx.isTransactionActive() ? "transaction active, update\n" : "transaction inactive\n";
            }
            if (at("context")) {
                return output(List.of(ctx), "print", false);
            }
            if (at("businessobject", "bus")) {
                Bus b = bus();
                return output(List.of(b), "print", false);
            }
            if (at("connection")) {
                return output(List.of(conn()), "print", false);
            }
            if (at("set")) { // print set NAME [select ...] [start I] [end J] ...: the members from index I to before J
                String name = next();
                List<Bus> members = set(name);
                int start = 0;
                int end = members.size();
                for (int i = p; i < w.size() - 1; i++) {
                    if (w.get(i).equalsIgnoreCase("start") || w.get(i).equalsIgnoreCase("end")) {
                        int n = Math.max(0, Math.min(members.size(), Integer.parseInt(w.get(i + 1))));
                        if (w.get(i).equalsIgnoreCase("start")) {
                            start = n;
                        } else {
                            end = n;
                        }
                        w.subList(i, i + 2).clear();
                        i--;
                    }
                }
                boolean plain = w.subList(p, w.size()).stream().noneMatch(x -> List.of("dump", "tcl", "json").contains(x.toLowerCase()));
                // with dump, a member's line holds its selected values only, as print bus gives them
                String listed = output(members.subList(start, Math.max(start, end)), plain ? "query" : "print", false);
                if (!plain) {
                    return listed;
                }
                // the kernel's form: "set NAME", then one "member businessobject T N R" line a member, its values below
                StringBuilder b = new StringBuilder("set ").append(name);
                for (String l : listed.split("\n")) {
                    if (!l.isEmpty()) {
                        b.append('\n').append(l.startsWith(" ") ? l : "  member " + (l.startsWith("businessobject ") ? l : "businessobject " + l));
                    }
                }
                return b.toString();
            }
            if (at("program")) {
                return output(List.of(program(next())), "print", false);
            }
            if (at("person")) {
                return output(List.of(person(next())), "print", false);
            }
            if (at("role")) { // a security-context role ctx::Role.Organization.Project: its Security Context object;
                String name = next(); // a collaborative space's role: its Project object
                List<Bus> sc = k.find("Security Context", name.startsWith("ctx::") ? name.substring(5) : name, "*", "");
                if (sc.isEmpty()) {
                    sc = k.find("Project", name, "*", "");
                }
                if (sc.isEmpty()) {
                    throw new MatrixException("Role '" + name + "' does not exist");
                }
                for (int i = p; i < w.size(); i++) {
                    String rel = Map.of("role", "Role", "org", "Organization", "project", "Project").get(w.get(i));
                    if (rel != null) {
                        w.set(i, "from[Security Context " + rel + "].to.name");
                    }
                }
                return output(List.of(sc.get(0)), "print", false);
            }
            if (at("type")) {
                String name = next();
                synchronized (k) {
                    if (!Kernel.TYPE_PARENTS.containsKey(name) && k.objects.values().stream().noneMatch(b -> b.type.equals(name))) {
                        throw new MatrixException("Type '" + name + "' does not exist");
                    }
                }
                return output(List.of(new TypeDef(name)), "print", false);
            }
        }
        if (at("temporary", "temp")) {
            if (at("query") && at("businessobject", "bus")) {
                return query();
            }
        }
        if (at("query") && at("connection")) { // query connection [type T] [where W] select ...: the connections found
            String type = "*";
            String where = null;
            while (more() && !w.get(p).equalsIgnoreCase("select") && !isOutput()) {
                if (at("type")) {
                    type = next();
                } else if (at("where")) {
                    where = next();
                } else {
                    throw unsupported();
                }
            }
            Where test = where == null ? null : new Where(where);
            List<Conn> found = new ArrayList<>();
            for (Conn c : k.connections.values()) {
                if (Where.globList(type, c.type) && (test == null || test.test(c))) {
                    found.add(c);
                }
            }
            return output(found, "query", false);
        }
        if (at("list")) {
            return list();
        }
        if (at("add")) {
            return add();
        }
        if (at("modify", "mod")) {
            return modify();
        }
        if (at("delete")) {
            return delete();
        }
        if (at("connect") && at("businessobject", "bus")) {
            return connect();
        }
        if (at("disconnect")) {
            if (at("connection")) {
                k.disconnect(ctx, conn());
                return "";
            }
            if (at("businessobject", "bus")) {
                Bus a = bus();
                if (!at("relationship")) {
                    throw unsupported();
                }
                String rel = next();
                boolean to = at("to");
                if (!to && !at("from")) {
                    throw unsupported();
                }
                Bus b = bus();
                for (Conn c : new ArrayList<>(k.connections.values())) {
                    if (c.type.equals(rel) && c.from == (to ? a : b) && c.to == (to ? b : a)) {
                        k.disconnect(ctx, c);
                        return "";
                    }
                }
                throw new MatrixException("No connection " + rel + " between the given objects");
            }
        }
        if (at("promote", "demote")) { // promote|demote bus T N R: the next or previous state of its policy
            boolean up = w.get(p - 1).toLowerCase().startsWith("pro");
            if (!at("businessobject", "bus")) {
                throw unsupported();
            }
            BusinessObject o = new BusinessObject(bus().id);
            if (up) {
                o.promote(ctx);
            } else {
                o.demote(ctx);
            }
            return "";
        }
        if (at("expand")) {
            if (!at("businessobject", "bus")) {
                throw unsupported();
            }
            return expand(bus());
        }
        if (at("sort")) { // sort set NAME select +S -S ...: by the first select, then the next on ties
            if (!at("set")) {
                throw unsupported();
            }
            List<Bus> members = set(next());
            at("select");
            java.util.Comparator<Bus> order = (a, b) -> 0;
            while (more()) {
                order = order.thenComparing(order(next()));
            }
            members.sort(order);
            return "";
        }
        if (at("evaluate")) { // evaluate expression count TRUE on expand bus ... | temporary query bus ...: what it reaches
            String e = at("expression") ? next() : "";
            // Only the expression count TRUE is read here. Any other expression is refused as
            // unsupported, whereas the kernel's evaluate expression takes any expression.
            if (!(e.equalsIgnoreCase("count") ? e + " " + next() : e).equalsIgnoreCase("count TRUE") || !at("on")) {
                throw unsupported();
            }
            if (at("temporary", "temp") && at("query") && at("businessobject", "bus")) {
                return String.valueOf(query().lines().count());
            }
            if (at("set")) {
                return String.valueOf(set(next()).size());
            }
            if (!at("expand") || !at("businessobject", "bus")) {
                throw unsupported();
            }
            return String.valueOf(expand(bus()).lines().filter(l -> !l.startsWith(" ")).count());
        }
        if (at("execute")) {
            if (!at("program")) {
                throw unsupported();
            }
            return execute(program(next()), w.subList(p, w.size()).toArray(new String[0]));
        }
        if (at("error")) {
            throw new MatrixException(next());
        }
        if (at("warning", "notice")) {
            ctx.addClientTask(w.get(0).toLowerCase(), next());
            return "";
        }
        throw unsupported();
    }

    /**
     * Runs a stored program: each line of its code is one MQL command whose $n words take the given
     * arguments. The stand-in runs no TCL: code that starts with "tcl" is refused.
     */
    private String execute(Program g, String[] args) throws MatrixException {
        if (g.code.trim().toLowerCase().startsWith("tcl")) {
            throw new MatrixException("Program '" + g.name + "' holds TCL code, which the kernel stand-in does not run");
        }
        StringBuilder out = new StringBuilder();
        for (String line : g.code.split("\n")) {
            if (!line.isBlank()) {
                out.append(MQLInterpreter.run(k, ctx, MQLInterpreter.tokens(line, args)));
            }
        }
        return out.toString();
    }

    /**
     * {@code expand bus ... [from] [to] [relationship R] [type T] [recurse to N|all] [where W]
     * [select bus S...] [select rel S...] [dump SEP]}: one line per connection reached, as
     * level, relationship, direction, type, name, revision, then the object's and the relationship's values
     * (without dump: fields apart by two spaces, each value on an indented "select = value" line).
     */
    private String expand(Bus start) throws MatrixException {
        boolean from = false;
        boolean to = false;
        String rel = "*";
        String type = "*";
        String where = "";
        String relWhere = "";
        short recurse = 1;
        matrix.util.StringList busSel = new matrix.util.StringList();
        matrix.util.StringList relSel = new matrix.util.StringList();
        String sep = null;
        List<Bus> intoSet = null;
        List<String> stops = Arrays.asList("select", "dump", "where", "recurse", "tcl", "json", "into");
        while (more()) {
            if (at("from")) {
                from = true;
            } else if (at("to")) {
                to = true;
            } else if (at("relationship")) {
                rel = next();
            } else if (at("type")) {
                type = next();
            } else if (at("where")) {
                where = next();
            } else if (at("recurse")) {
                at("to");
                String n = next();
                recurse = n.equalsIgnoreCase("all") ? 0 : Short.parseShort(n);
            } else if (at("select")) {
                List<String> into = at("relationship", "rel") ? relSel : busSel;
                at("businessobject", "bus");
                if (at("where")) { // select relationship|businessobject where W: filters connections or objects
                    if (into == relSel) {
                        relWhere = next();
                    } else {
                        where = next();
                    }
                    continue;
                }
                while (more() && !stops.contains(w.get(p).toLowerCase())) {
                    String x = next();
                    if (!x.startsWith("!")) {
                        into.add(x);
                    }
                }
            } else if (at("dump")) {
                sep = more() && !stops.contains(w.get(p).toLowerCase()) ? next() : ",";
            } else if (at("into")) { // into set NAME replaces the set
                at("set");
                intoSet = new ArrayList<>();
                k.sets.put(next(), intoSet);
            } else {
                throw unsupported();
            }
        }
        if (!from && !to) {
            from = true;
            to = true;
        }
        ExpansionIterator it = new BusinessObject(start.id).getExpansionIterator(ctx, rel, type, busSel, relSel, to,
                from, recurse, where, relWhere, (short) 0, true, false, (short) 0, true, new matrix.util.StringList(), true,
                "", true);
        StringBuilder out = new StringBuilder();
        while (it.hasNext()) {
            RelationshipWithSelect r = it.next();
            Conn c = r.data();
            BusinessObjectWithSelect t = r.getTarget();
            if (intoSet != null) {
                intoSet.add(k.objects.get(t.getObjectId()));
                continue;
            }
            List<String> line = new ArrayList<>(List.of(String.valueOf(r.getLevel()), c.type,
                    c.to.id.equals(t.getObjectId()) ? "to" : "from", c.to.id.equals(t.getObjectId()) ? c.to.type : c.from.type,
                    c.to.id.equals(t.getObjectId()) ? c.to.name : c.from.name,
                    c.to.id.equals(t.getObjectId()) ? c.to.revision : c.from.revision));
            if (sep == null) { // the kernel's form: fields apart by two spaces, then one indented line a value
                out.append(String.join("  ", line)).append('\n');
                busSel.forEach(s -> Select.lines(k, k.objects.get(t.getObjectId()), s).forEach(l -> out.append("    ").append(l).append('\n')));
                relSel.forEach(s -> Select.lines(k, c, s).forEach(l -> out.append("    ").append(l).append('\n')));
                continue;
            }
            busSel.forEach(s -> line.addAll(Objects.requireNonNullElse(t.getSelectDataList(s), List.of())));
            relSel.forEach(s -> line.addAll(Objects.requireNonNullElse(r.getSelectDataList(s), List.of())));
            out.append(String.join(sep, line)).append('\n');
        }
        return out.toString();
    }

    // ---- finding things ----

    private List<Bus> set(String name) throws MatrixException {
        List<Bus> members = k.sets.get(name);
        if (members == null) {
            throw new MatrixException("Set '" + name + "' does not exist");
        }
        return members;
    }

    /** A business object named by its id or by type, name and revision. */
    private Bus bus() throws MatrixException {
        String first = next();
        Bus b = k.objects.get(first);
        if (b != null) {
            return b;
        }
        String name = next();
        String rev = next();
        b = k.bus(first, name, rev);
        if (b == null) {
            throw new MatrixException("Business Object '" + first + " " + name + " " + rev + "' does not exist");
        }
        return b;
    }

    private Conn conn() throws MatrixException {
        String id = next();
        Conn c = k.connections.get(id);
        if (c == null) {
            throw new MatrixException("Connection '" + id + "' does not exist");
        }
        return c;
    }

    private Program program(String name) throws MatrixException {
        Program g = k.programs.get(name);
        if (g == null) {
            throw new MatrixException("Program '" + name + "' does not exist");
        }
        return g;
    }

    private String person(String name) throws MatrixException {
        if (k.person(name) == null) {
            throw new MatrixException("Person '" + name + "' does not exist");
        }
        return name;
    }

    // ---- commands ----

    private String query() throws MatrixException {
        String t = next();
        String n = next();
        String r = next();
        String where = null;
        int limit = Integer.MAX_VALUE;
        List<Object> found = new ArrayList<>();
        java.util.Comparator<Bus> order = null;
        String into = null;
        boolean onto = false;
        while (more() && !w.get(p).equalsIgnoreCase("select") && !isOutput()) {
            if (at("where")) {
                where = next();
            } else if (at("limit")) {
                limit = Integer.parseInt(next());
            } else if (at("orderby")) {
                order = order == null ? order(next()) : order.thenComparing(order(next()));
            } else if (w.get(p).equalsIgnoreCase("into") || w.get(p).equalsIgnoreCase("onto")) {
                onto = next().equalsIgnoreCase("onto");
                at("set");
                into = next();
            } else if (at("vault", "owner", "expandtype")) {
                next();
            } else {
                p++;
            }
        }
        Where test = where == null ? null : new Where(where);
        for (Bus b : k.objects.values()) {
            if (found.size() < limit && Where.globList(t, b.type) && Where.globList(n, b.name)
                    && Where.globList(r, b.revision)
                    && (test == null || test.test(b))) {
                found.add(b);
            }
        }
        if (order != null) {
            java.util.Comparator<Bus> by = order;
            found.sort((a, b) -> by.compare((Bus) a, (Bus) b));
        }
        if (into != null) { // into set NAME replaces the set, onto set NAME adds to it
            List<Bus> members = onto && k.sets.containsKey(into) ? k.sets.get(into) : new ArrayList<>();
            found.forEach(b -> members.add((Bus) b));
            k.sets.put(into, members);
            return "";
        }
        return output(found, "query", false);
    }

    /** The order of a select, +S or S ascending, -S descending; dates by time, other values as text. */
    private java.util.Comparator<Bus> order(String select) {
        String s = select.replaceFirst("^[+-]", "");
        java.util.Comparator<Bus> by = s.startsWith("originated") ? java.util.Comparator.comparingLong(b -> b.originated)
                : s.startsWith("modified") ? java.util.Comparator.comparingLong(b -> b.modified)
                : java.util.Comparator.comparing(b -> String.join(",", Select.values(k, b, s)));
        return select.startsWith("-") ? by.reversed() : by;
    }

    private boolean isOutput() {
        String x = w.get(p).toLowerCase();
        return x.equals("dump") || x.equals("tcl") || x.equals("json");
    }

    private String list() throws MatrixException {
        String kind = next().toLowerCase();
        String pattern = more() && !CLAUSES.contains(w.get(p).toLowerCase()) ? next() : "*";
        List<Object> found = new ArrayList<>();
        if ("program".startsWith(kind) && kind.length() >= 4) {
            for (Program g : k.programs.values()) {
                if (Where.glob(pattern, g.name)) {
                    found.add(g);
                }
            }
        } else if (kind.equals("tenant")) {
            for (Map.Entry<String, Boolean> t : k.tenants.entrySet()) {
                if (Where.glob(pattern, t.getKey())) {
                    found.add(t);
                }
            }
        } else if (kind.equals("person") || kind.equals("site")) {
            for (String name : kind.equals("site") ? k.sites : k.persons.keySet()) {
                if (Where.glob(pattern, name)) {
                    found.add(name);
                }
            }
        } else {
            throw unsupported();
        }
        return output(found, "list", false);
    }

    private String add() throws MatrixException {
        if (at("businessobject", "bus")) {
            Bus b = k.addBus(ctx, next(), next(), next());
            fields(b);
            return output(List.of(b), "print", true);
        }
        if (at("program")) {
            String name = next();
            if (k.programs.containsKey(name)) {
                throw new MatrixException("Program '" + name + "' already exists");
            }
            Program g = new Program();
            g.name = name;
            k.programs.put(name, g);
            Kernel.undo(ctx, () -> k.programs.remove(name));
            programFields(g);
            return "";
        }
        if (at("person")) {
            String name = next();
            k.addPerson(ctx, name);
            personFields(name);
            return "";
        }
        if (at("property")) {
            return property(true);
        }
        if (at("set")) { // add set NAME [hidden]: an empty set
            k.sets.put(next(), new ArrayList<>());
            return "";
        }
        if (at("site")) {
            String name = next();
            if (!k.sites.add(name)) {
                throw new MatrixException("Site '" + name + "' already exists");
            }
            Kernel.undo(ctx, () -> k.sites.remove(name));
            return "";
        }
        throw unsupported();
    }

    private String modify() throws MatrixException {
        if (at("businessobject", "bus")) {
            fields(bus());
            return "";
        }
        if (at("connection")) {
            Conn c = conn();
            while (more()) {
                k.set(ctx, c, next(), next());
            }
            return "";
        }
        if (at("program")) {
            programFields(program(next()));
            return "";
        }
        if (at("person")) {
            personFields(person(next()));
            return "";
        }
        if (at("property")) {
            return property(false);
        }
        if (at("set")) { // modify set NAME hidden: the stand-in's sets are not listed anyway
            set(next());
            if (!at("hidden")) {
                throw unsupported();
            }
            return "";
        }
        throw unsupported();
    }

    private String delete() throws MatrixException {
        if (at("set")) {
            k.sets.remove(next());
            return "";
        }
        if (at("businessobject", "bus")) {
            Bus b = bus();
            if (at("file")) { // delete bus ... file NAME: the object's checked-in file
                String file = next();
                String format = b.files.remove(file);
                if (format == null) {
                    throw new MatrixException("File '" + file + "' is not checked in to business object '" + b.id + "'");
                }
                Kernel.undo(ctx, () -> b.files.put(file, format));
                return "";
            }
            k.deleteBus(ctx, b);
            return "";
        }
        if (at("connection")) {
            k.disconnect(ctx, conn());
            return "";
        }
        if (at("program")) {
            Program g = program(next());
            k.programs.remove(g.name);
            Kernel.undo(ctx, () -> k.programs.put(g.name, g));
            return "";
        }
        if (at("person")) {
            String name = person(next());
            Kernel.PersonData d = k.persons.remove(name);
            Kernel.undo(ctx, () -> k.persons.put(name, d));
            return "";
        }
        if (at("property")) {
            String prop = next();
            if (!at("on") || !at("program")) {
                throw unsupported();
            }
            Program g = program(next());
            String old = g.properties.remove(prop);
            Kernel.undo(ctx, () -> g.properties.put(prop, old));
            return "";
        }
        throw unsupported();
    }

    /** {@code add|mod property NAME on program PROG value V}. */
    private String property(boolean add) throws MatrixException {
        String prop = next();
        if (!at("on") || !at("program")) {
            throw unsupported();
        }
        Program g = program(next());
        String value = at("value") ? next() : "";
        if (!add && !g.properties.containsKey(prop)) {
            throw new MatrixException("Property '" + prop + "' does not exist on program " + g.name);
        }
        setProperty(g, prop, value);
        return "";
    }

    private void setProperty(Program g, String prop, String value) {
        String old = g.properties.put(prop, value);
        Kernel.undo(ctx, () -> {
            if (old == null) {
                g.properties.remove(prop);
            } else {
                g.properties.put(prop, old);
            }
        });
    }

    private String connect() throws MatrixException {
        Bus a = bus();
        if (!at("relationship")) {
            throw unsupported();
        }
        String rel = next();
        boolean to = at("to");
        if (!to && !at("from")) {
            throw unsupported();
        }
        Bus b = bus();
        Conn c = k.connect(ctx, rel, to ? a : b, to ? b : a);
        while (more() && !w.get(p).equalsIgnoreCase("select")) {
            k.set(ctx, c, next(), next());
        }
        return output(List.of(c), "print", true);
    }

    /** The field and attribute clauses of add/modify bus, up to an optional select. */
    private void fields(Bus b) throws MatrixException {
        Kernel.undo(ctx, b.restorer());
        while (more() && !w.get(p).equalsIgnoreCase("select")) {
            if (at("name")) {
                b.name = next();
            } else if (at("revision")) {
                b.revision = next();
            } else if (at("type")) {
                b.type = next();
            } else if (at("policy")) {
                b.policy = next();
            } else if (at("vault")) {
                b.vault = next();
            } else if (at("owner")) {
                b.owner = next();
            } else if (at("current", "state")) {
                b.state = next();
            } else if (at("description")) {
                b.description = next();
            } else if (at("organization")) {
                b.organization = next();
            } else if (at("project")) {
                b.project = next();
            } else if (at("interface")) {
                b.interfaces.add(next());
            } else if (at("add")) {
                if (!at("interface")) {
                    throw unsupported();
                }
                b.interfaces.add(next());
            } else if (at("remove")) {
                if (!at("interface")) {
                    throw unsupported();
                }
                b.interfaces.remove(next());
            } else {
                String attribute = next();
                String value = next();
                k.modified(ctx, b, attribute, value, b.attributes.put(attribute, value));
            }
        }
        b.modified = System.currentTimeMillis();
    }

    private void programFields(Program g) throws MatrixException {
        String[] old = {g.code, g.kind};
        Kernel.undo(ctx, () -> {
            g.code = old[0];
            g.kind = old[1];
        });
        while (more()) {
            if (at("code")) {
                g.code = next();
            } else if (at("mql", "java", "javascript", "external")) {
                g.kind = w.get(p - 1).toLowerCase();
            } else if (at("property")) {
                String prop = next();
                setProperty(g, prop, at("value") ? next() : "");
            } else if (at("description", "user", "execute")) {
                // The value of a description, user or execute clause is read and dropped, whereas
                // the kernel stores it on the program. A select of description on a program
                // therefore gives no value here.
                next();
            } else {
                throw unsupported();
            }
        }
    }

    private void personFields(String name) throws MatrixException {
        Kernel.PersonData d = k.person(name);
        String[] old = {d.password};
        boolean admin = d.systemAdmin;
        boolean inactive = d.inactive;
        Kernel.undo(ctx, () -> {
            d.password = old[0];
            d.systemAdmin = admin;
            d.inactive = inactive;
        });
        while (more()) {
            if (at("password")) {
                d.password = next();
            } else if (at("type")) {
                String types = "," + next().toLowerCase().replace(" ", "") + ",";
                d.systemAdmin |= types.contains("system");
                d.inactive = types.contains(",inactive,") || d.inactive && !types.contains(",active,");
            } else if (at("fullname", "email", "vault", "site", "assign")) {
                // The values of full name, email, vault, site and assign are read and dropped,
                // whereas the kernel stores them on the person.
                next();
            } else {
                throw unsupported();
            }
        }
    }

    // ---- output ----

    /**
     * Writes the things found in the form the command asks for: {@code select ...} then {@code dump [sep]},
     * {@code tcl}, {@code json} or the plain listing.
     */
    private String output(List<?> found, String mode, boolean silentWithoutSelect) throws MatrixException {
        List<String> selects = new ArrayList<>();
        String sep = null;
        boolean tcl = false;
        boolean json = false;
        String recordSep = "\n";
        while (more()) {
            if (at("select")) {
                at("businessobject", "bus");
                while (more() && !isOutput()) {
                    String s = next();
                    if (!s.startsWith("!")) {
                        selects.add(s);
                    }
                }
            } else if (at("dump")) {
                sep = more() && !isOutput() ? next() : ",";
            } else if (at("tcl")) {
                tcl = true;
            } else if (at("json")) {
                json = true;
            } else if (at("recordseparator")) {
                recordSep = next();
            } else {
                throw unsupported();
            }
        }
        if (silentWithoutSelect && selects.isEmpty()) {
            return "";
        }
        boolean query = !mode.equals("print");
        StringBuilder out = new StringBuilder();
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (Object o : found) {
            List<String> head = head(o);
            List<List<String>> values = new ArrayList<>();
            for (String s : selects) {
                values.add(Select.values(k, o, s));
            }
            if (json) {
                JsonObjectBuilder j = Json.createObjectBuilder();
                if (o instanceof Bus) {
                    j.add("type", head.get(1)).add("name", head.get(2)).add("revision", head.get(3));
                } else {
                    j.add("metatype", head.get(0)).add("name", head.get(1));
                }
                JsonObjectBuilder data = Json.createObjectBuilder();
                for (int i = 0; i < selects.size(); i++) {
                    List<String> v = values.get(i);
                    if (v.size() == 1) {
                        data.add(selects.get(i), v.get(0));
                    } else {
                        data.add(selects.get(i), Json.createArrayBuilder(v));
                    }
                }
                array.add(j.add("selectdata", data));
            } else if (tcl) {
                out.append('{');
                List<String> lead = sep != null ? (query && o instanceof Bus ? head.subList(1, 4) : List.of()) : head;
                for (String h : lead) {
                    out.append('{').append(tclEscape(h)).append("} ");
                }
                for (int i = 0; i < selects.size(); i++) {
                    out.append('{');
                    if (sep == null) {
                        out.append('{').append(tclEscape(selects.get(i))).append('}');
                    }
                    // with dump, a select without value is one empty value, as a list column's readers pair them by index
                    for (String v : sep != null && values.get(i).isEmpty() ? List.of("") : values.get(i)) {
                        if (sep == null) {
                            out.append(" {{").append(tclEscape(selects.get(i))).append("} {").append(tclEscape(v))
                                    .append("}}");
                        } else {
                            out.append(out.charAt(out.length() - 1) == '{' ? "" : " ").append('{')
                                    .append(tclEscape(v)).append('}');
                        }
                    }
                    out.append("} ");
                }
                if (out.charAt(out.length() - 1) == ' ') {
                    out.setLength(out.length() - 1);
                }
                out.append("}\n");
            } else if (sep != null) {
                List<String> line = new ArrayList<>();
                if (query && o instanceof Bus) {
                    line.addAll(head.subList(1, 4));
                } else if (query && selects.isEmpty()) {
                    line.add(head.get(1));
                }
                values.forEach(v -> line.addAll(v.isEmpty() ? List.of("") : v)); // a select without value: an empty field
                out.append(String.join(sep, line)).append(recordSep);
            } else if (selects.isEmpty() && query) {
                out.append(String.join(" ", head.subList(1, head.size()))).append('\n');
            } else { // a connection that a query finds heads its lines with its type, as the kernel gives it
                out.append(query && o instanceof Conn c ? "relationship " + c.type : String.join(" ", head)).append('\n');
                for (String sel : selects) {
                    for (String l : Select.lines(k, o, sel)) {
                        out.append("    ").append(l).append('\n');
                    }
                }
            }
        }
        if (json) {
            return array.build().toString();
        }
        String s = out.toString();
        // A printed value stands alone: no trailing line break, as the kernel gives it.
        return mode.equals("print") && s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
    }

    private static List<String> head(Object o) {
        if (o instanceof Bus b) {
            return List.of("businessobject", b.type, b.name, b.revision);
        }
        if (o instanceof Conn c) {
            return List.of("connection", c.id);
        }
        if (o instanceof Row r) {
            return List.of("flattablerow", r.id);
        }
        if (o instanceof Program g) {
            return List.of("program", g.name);
        }
        if (o instanceof Map.Entry<?, ?> t) {
            return List.of("tenant", String.valueOf(t.getKey()));
        }
        if (o instanceof Context c) {
            return List.of("context", String.valueOf(c.getUser()));
        }
        return List.of("person", String.valueOf(o));
    }

    /** A type, or for "type.kindof[T]" whether it is T (the in-memory kernel keeps no type hierarchy). */
    static String kindOf(String type, String rest) {
        // kindof[T] gives TRUE here only when the type is exactly T. The kernel also gives TRUE
        // when the type is a subtype of T.
        return rest.startsWith("kindof[") ? String.valueOf(rest.equals("kindof[" + type + "]")).toUpperCase() : type;
    }

    static String tclEscape(String v) {
        return v.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
    }

    /** Select expressions on what the kernel holds. */
    static final class Select {

        private Select() {
        }

        /** Values of a select expression such as {@code from[R].to.attribute[A].value} on one thing. */
        private static boolean holds(String where, Object c) {
            try {
                return new Where(where).test(c);
            } catch (MatrixException e) {
                return false;
            }
        }

        /** [P.]attribute[.value]: every attribute of the things reached. */
        private static final java.util.regex.Pattern ALL_ATTRIBUTES = java.util.regex.Pattern.compile("(?:(.+)\\.)?attribute(\\.value)?");

        /** The "select = value" lines of a select; attribute[] gives one line for each attribute, keyed by its name. */
        static List<String> lines(Kernel k, Object o, String select) {
            List<String> out = new ArrayList<>();
            java.util.regex.Matcher all = ALL_ATTRIBUTES.matcher(select);
            if (select.equals("attribute[]") && o instanceof Item item) {
                item.attributes.forEach((n, v) -> out.add("attribute[" + n + "] = " + v));
            } else if (select.equals("format.file.*") && o instanceof Bus b) { // each file's name and format
                b.files.forEach((n, f) -> out.addAll(List.of("format.file.name = " + n, "format.file.format = " + f)));
            } else if (all.matches()) { // [P.]attribute[.value]: each attribute of each thing reached, keyed by its name
                List<Item> reached = new ArrayList<>();
                for (String id : all.group(1) == null ? List.of("") : values(k, o, all.group(1) + ".id")) {
                    Item x = id.isEmpty() ? (o instanceof Item i ? i : null) : k.objects.containsKey(id) ? k.objects.get(id) : k.connections.get(id);
                    if (x != null) {
                        reached.add(x);
                    }
                }
                // the things of one type share its attributes: one without a value has it empty
                java.util.Set<String> names = new java.util.LinkedHashSet<>();
                reached.forEach(x -> names.addAll(x.attributes.keySet()));
                String prefix = all.group(1) == null ? "" : all.group(1) + ".";
                for (Item x : reached) {
                    names.forEach(n -> out.add(prefix + "attribute[" + n + "]" + (all.group(2) == null ? "" : ".value") + " = "
                            + x.attributes.getOrDefault(n, "")));
                }
            } else {
                values(k, o, select).forEach(v -> out.add(select + " = " + v));
            }
            return out;
        }

        /** [P.]attribute[A][.value]: the attribute A of the thing, or of each thing that P reaches. */
        private static final java.util.regex.Pattern ONE_ATTRIBUTE = java.util.regex.Pattern.compile("(?:(.+)\\.)?attribute\\[([^\\]]+)\\](?:\\.value)?");

        /** The values of a select as a selection gives them: an attribute gives one value for each thing, empty when it has none. */
        static List<String> each(Kernel k, Object o, String select) {
            java.util.regex.Matcher m = ONE_ATTRIBUTE.matcher(select);
            if (!m.matches() || !(o instanceof Bus || o instanceof Conn)) {
                return values(k, o, select);
            }
            List<String> out = new ArrayList<>();
            for (String id : m.group(1) == null ? List.of(((Item) o).id) : values(k, o, m.group(1) + ".id")) {
                Item x = k.objects.containsKey(id) ? k.objects.get(id) : k.connections.get(id);
                if (x != null) {
                    out.add(x.attributes.getOrDefault(m.group(2), ""));
                }
            }
            return out;
        }

        static List<String> values(Kernel k, Object o, String expr) {
            if (o instanceof PersonProducts.Product p) {
                return PersonProducts.values(k, p, expr);
            }
            List<String> out = new ArrayList<>();
            if (expr.isEmpty()) {
                out.add(o instanceof Item i && !(o instanceof Bus) ? i.id : head(o).get(head(o).size() == 4 ? 2 : 1));
                return out;
            }
            int depth = 0;
            int cut = expr.length();
            for (int i = 0; i < expr.length(); i++) {
                char c = expr.charAt(i);
                if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    depth--;
                } else if (c == '.' && depth == 0) {
                    cut = i;
                    break;
                }
            }
            String seg = expr.substring(0, cut);
            String rest = cut < expr.length() ? expr.substring(cut + 1) : "";
            String arg = null;
            if (seg.endsWith("]") && seg.contains("[")) {
                arg = seg.substring(seg.indexOf('[') + 1, seg.length() - 1);
                seg = seg.substring(0, seg.indexOf('['));
            }
            seg = seg.toLowerCase();
            if (o instanceof Item item && (seg.equals("attribute") || seg.equals("column"))) {
                String v = item.attributes.get(arg);
                if (v != null) {
                    out.add(v);
                }
                return out;
            }
            if (o instanceof Item ci && (seg.equals("cestamp") || seg.equals("majorid") || seg.equals("logicalid"))) {
                // change stamp: the last write's time; majorid: the object itself; logicalid: the first of its revisions
                Item first = ci;
                while (first instanceof Bus fb && fb.previousRevision != null) first = fb.previousRevision;
                out.add(seg.equals("cestamp") ? Long.toHexString(ci.modified) : seg.equals("majorid") ? ci.id : first.id);
                return out;
            }
            if (o instanceof Bus b) {
                switch (seg) {
                case "type": out.add(kindOf(b.type, rest)); return out;
                case "name": out.add(b.name); return out;
                case "revision": out.add(b.revision); return out;
                case "policy": out.add(b.policy); return out;
                case "vault": out.add(b.vault); return out;
                case "owner": out.add(b.owner); return out;
                case "current": // current.access[A]: whether the session's user has that access
                    out.add(rest.startsWith("access[") ? String.valueOf(k.access(Kernel.SESSION.get(), b)
                            .has(rest.substring(7, rest.length() - 1))).toUpperCase() : b.state);
                    return out;
                case "organization": out.add(b.organization); return out;
                case "project": // a collaborative space is a role of the kernel: project.S selects S of its Project object
                    if (rest.isEmpty()) {
                        out.add(b.project);
                    } else {
                        k.objects.values().stream().filter(p -> p.type.equals("Project") && p.name.equals(b.project))
                                .forEach(p -> out.addAll(values(k, p, rest)));
                    }
                    return out;
                case "maturity": // of a collaborative space's role: its visibility
                    if (b.type.equals("Project") && b.attributes.containsKey("Visibility")) {
                        out.add(b.attributes.get("Visibility"));
                    }
                    return out;
                case "description": out.add(b.description); return out;
                case "id": case "physicalid": out.add(b.id); return out;
                case "originated": out.add(matrix.util.DateFormatUtil.getGenericDateFormat().format(new java.util.Date(b.originated))); return out;
                case "modified": out.add(matrix.util.DateFormatUtil.getGenericDateFormat().format(new java.util.Date(b.modified))); return out;
                case "exists": out.add("TRUE"); return out;
                case "majororder": { // place in the revision chain; no minor revisions are kept
                    int n = 0;
                    for (Bus p = b.previousRevision; p != null; p = p.previousRevision) n++;
                    out.add(String.valueOf(n)); return out; }
                case "minororder": out.add("0"); return out;
                case "isbestsofar": // the last revision of its chain
                    out.add(k.objects.values().stream().noneMatch(n -> n.previousRevision == b) ? "TRUE" : "FALSE"); return out;
                case "interface": out.addAll(b.interfaces); return out;
                case "history": // history.modifyattribute|changename|connect: those lines, else all
                    String kind = Map.of("modifyattribute", "history modify ", "changename", "history change name", "connect",
                            "history connect ").getOrDefault(rest.toLowerCase(), "history ");
                    b.history.stream().filter(h -> h.startsWith(kind)).forEach(out::add);
                    return out;
                case "attribute": out.addAll(b.attributes.keySet()); return out;
                case "format": // format.file.name|format: of the checked-in files
                    if (rest.equals("file.name") || rest.equals("file.format")) {
                        out.addAll(rest.equals("file.name") ? b.files.keySet() : b.files.values());
                    }
                    return out;
                case "toset": { // toset[SET,REL]: whether a REL connection comes to the object from a member of SET
                    List<Bus> members = k.sets.getOrDefault(arg.contains(",") ? arg.substring(0, arg.indexOf(',')) : arg, List.of());
                    if (!arg.contains(",")) { // toset[SET].from[TYPE|WHERE].S: S of the members of SET of that type for which WHERE holds
                        int close = rest.indexOf('[');
                        for (int d = 0; close < rest.length(); close++) {
                            d += rest.charAt(close) == '[' ? 1 : rest.charAt(close) == ']' ? -1 : 0;
                            if (d == 0) {
                                break;
                            }
                        }
                        String filter = rest.substring(rest.indexOf('[') + 1, close);
                        String type = filter.contains("|") ? filter.substring(0, filter.indexOf('|')) : filter;
                        for (Bus m : members) {
                            if (Where.globList(type, m.type) && (!filter.contains("|") || holds(filter.substring(filter.indexOf('|') + 1), m))) {
                                out.addAll(values(k, m, close + 2 < rest.length() ? rest.substring(close + 2) : ""));
                            }
                        }
                        return out;
                    }
                    String rel = arg.substring(arg.indexOf(',') + 1);
                    out.add(k.connections.values().stream().anyMatch(c -> c.to == b && Where.globList(rel, c.type)
                            && members.contains(c.from)) ? "TRUE" : "FALSE");
                    return out; }
                case "from": case "to": case "relationship":
                    List<Conn> conns = new ArrayList<>();
                    // relationship[TYPE|where]: only the connections for which the where clause holds
                    String filter = arg != null && arg.contains("|") ? arg.substring(arg.indexOf('|') + 1) : null;
                    String types = filter != null ? arg.substring(0, arg.indexOf('|')) : arg;
                    for (Conn c : k.connections.values()) {
                        boolean end = seg.equals("from") ? c.from == b : seg.equals("to") ? c.to == b
                                : c.from == b || c.to == b;
                        if (end && (types == null || types.isEmpty() || Where.globList(types, c.type))
                                && (filter == null || holds(filter, c))) {
                            conns.add(c);
                        }
                    }
                    if (rest.isEmpty() && !seg.equals("relationship")) {
                        out.add(conns.isEmpty() ? "False" : "True");
                    } else if (rest.isEmpty() && arg != null) { // relationship[TYPE]: whether the object has one
                        out.add(conns.isEmpty() ? "FALSE" : "TRUE");
                    } else {
                        for (Conn c : conns) {
                            out.addAll(rest.isEmpty() ? List.of(c.type) : values(k, c, rest));
                        }
                    }
                    return out;
                default:
                    break;
                }
            } else if (o instanceof Conn c) {
                switch (seg) {
                case "type": case "name": out.add(kindOf(c.type, rest)); return out;
                case "id": case "physicalid": out.add(c.id); return out;
                case "owner": out.add(c.owner); return out;
                case "organization": out.add(c.organization); return out;
                case "project": out.add(c.project); return out;
                case "originated":
                    out.add(matrix.util.DateFormatUtil.getGenericDateFormat().format(new java.util.Date(c.originated)));
                    return out;
                case "from": return values(k, c.from, rest);
                case "to": return values(k, c.to, rest);
                default:
                    break;
                }
            } else if (o instanceof Kernel.PathItem pi) {
                switch (seg) {
                case "id": case "physicalid": case "name": out.add(pi.id); return out;
                case "type": out.add(pi.type); return out;
                case "owner": out.add(pi.owner); return out;
                case "element": out.addAll(pi.elements); return out;
                default: return out;
                }
            } else if (o instanceof Row r) {
                if (seg.equals("id") || seg.equals("rowuuid")) {
                    out.add(r.id);
                } else if (r.attributes.containsKey(seg)) {
                    out.add(r.attributes.get(seg));
                }
                return out;
            } else if (o instanceof TypeDef t) {
                // the stand-in schema keeps no type properties
                if (seg.equals("name")) {
                    out.add(t.name());
                }
                return out;
            } else if (o instanceof Program g) {
                switch (seg) {
                case "name": out.add(g.name); return out;
                case "code": out.add(g.code); return out;
                case "property":
                    for (Map.Entry<String, String> e : g.properties.entrySet()) {
                        if (arg == null || arg.equals(e.getKey())) {
                            out.add(rest.equals("value") ? e.getValue() : e.getKey() + " value " + e.getValue());
                        }
                    }
                    return out;
                default:
                    break;
                }
            } else if (o instanceof Context c) {
                if (seg.equals("user")) {
                    out.add(String.valueOf(c.getUser()));
                } else if (seg.equals("vault")) {
                    out.add(String.valueOf(c.getVault()));
                }
                return out;
            } else if (o instanceof Map.Entry<?, ?> t) {
                out.add(seg.equals("active") ? String.valueOf(t.getValue()).toUpperCase() : String.valueOf(t.getKey()));
                return out;
            } else if (seg.equals("name")) {
                out.add(String.valueOf(o));
                return out;
            } else if (seg.equals("business") || seg.equals("system") || seg.equals("isadmin")) {
                Kernel.PersonData d = k.person(String.valueOf(o));
                out.add(d != null && d.systemAdmin ? "TRUE" : "FALSE");
                return out;
            }
            return out;
        }
    }

    /** A where clause: comparisons of select values with and, or, not and brackets. */
    static final class Where {
        /** Marks a quoted word in the token list. */
        private static final String Q = "\0";
        /** The characters of comparison operators, which need no blanks around them. */
        private static final String OP_CHARS = "=!<>~";
        private final List<String> t = new ArrayList<>();
        private int i;
        private Object item;

        /** A where clause whose $n words stand for the n-th value given. */
        Where(String text, String[] params) {
            this(text);
            for (int j = 0; j < t.size(); j++) {
                if (t.get(j).matches("\\$\\d+")) {
                    t.set(j, Q + params[Integer.parseInt(t.get(j).substring(1)) - 1]);
                }
            }
        }

        Where(String text) {
            String s = text.trim();
            boolean escape = s.startsWith("escape ");
            if (escape) {
                s = s.substring(7);
            }
            int n = s.length();
            int j = 0;
            while (j < n) {
                char c = s.charAt(j);
                if (Character.isWhitespace(c)) {
                    j++;
                } else if (c == '(' || c == ')') {
                    t.add(String.valueOf(c));
                    j++;
                } else if (s.startsWith("const '", j) || s.startsWith("const \"", j)) {
                    j += 6;
                } else if (c == '\'' || c == '"' || s.startsWith("const'", j) || s.startsWith("const\"", j)) {
                    if (c != '\'' && c != '"') {
                        j += 5;
                        c = s.charAt(j);
                    }
                    StringBuilder q = new StringBuilder();
                    int e = j + 1;
                    for (; e < n && s.charAt(e) != c; e++) {
                        // with "escape", a backslash takes the next character as it is
                        e += escape && s.charAt(e) == '\\' && e + 1 < n ? 1 : 0;
                        q.append(s.charAt(e));
                    }
                    t.add(Q + q);
                    j = e + 1;
                } else if (OP_CHARS.indexOf(c) >= 0) {
                    int st = j;
                    while (j < n && OP_CHARS.indexOf(s.charAt(j)) >= 0) {
                        j++;
                    }
                    t.add(s.substring(st, j));
                } else {
                    int st = j;
                    int depth = 0;
                    while (j < n && (depth > 0 || !(Character.isWhitespace(s.charAt(j)) || s.charAt(j) == '('
                            || s.charAt(j) == ')' || OP_CHARS.indexOf(s.charAt(j)) >= 0))) {
                        depth += s.charAt(j) == '[' ? 1 : s.charAt(j) == ']' ? -1 : 0;
                        j++;
                    }
                    t.add(s.substring(st, j));
                }
            }
        }

        boolean test(Object o) throws MatrixException {
            item = o;
            i = 0;
            boolean r = or();
            if (i < t.size()) {
                throw new MatrixException("Cannot read where clause at '" + t.get(i) + "'");
            }
            return r;
        }

        private boolean word(String... ws) {
            if (i < t.size()) {
                for (String x : ws) {
                    if (t.get(i).equalsIgnoreCase(x)) {
                        i++;
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean or() throws MatrixException {
            boolean r = and();
            while (word("or", "||")) {
                r |= and();
            }
            return r;
        }

        private boolean and() throws MatrixException {
            boolean r = not();
            while (word("and", "&&")) {
                r &= not();
            }
            return r;
        }

        private boolean not() throws MatrixException {
            if (word("not", "!")) {
                return !not();
            }
            if (word("(")) {
                boolean r = or();
                word(")");
                return r;
            }
            if (i >= t.size()) {
                throw new MatrixException("Incomplete where clause");
            }
            String left = t.get(i++);
            List<String> values = left.startsWith(Q) ? List.of(left.substring(1))
                    : Select.values(Kernel.get(), item, left);
            if (i >= t.size() || !isOperator(t.get(i))) {
                return values.stream().anyMatch(v -> v.equalsIgnoreCase("true"));
            }
            String op = t.get(i++).toLowerCase();
            String right = literal();
            String sep = op.endsWith("matchlist") ? literal() : null;
            for (String v : values) {
                if (compare(op, v, right, sep)) {
                    return !op.startsWith("!");
                }
            }
            return op.startsWith("!");
        }

        private String literal() throws MatrixException {
            if (i >= t.size()) {
                throw new MatrixException("Incomplete where clause");
            }
            String x = t.get(i++);
            return x.startsWith(Q) ? x.substring(1) : x;
        }

        private static boolean isOperator(String x) {
            return Arrays.asList("==", "!=", "~~", "~=", "!~", "!~~", "!~=", "<", ">", "<=", ">=", "matchlist",
                    "smatchlist", "eq", "ne", "lt", "gt", "le", "ge").contains(x.toLowerCase());
        }

        private static boolean compare(String op, String v, String r, String sep) {
            switch (op) {
            case "==": case "eq": case "!=": case "ne":
                return v.equals(r);
            case "~~": case "!~~":
                return globList(r.toLowerCase(), v.toLowerCase());
            case "~=": case "!~": case "!~=":
                return glob(r, v);
            case "matchlist": case "smatchlist":
                for (String x : r.split(java.util.regex.Pattern.quote(sep.isEmpty() ? "," : sep))) {
                    if (op.equals("matchlist") ? glob(x.trim().toLowerCase(), v.toLowerCase()) : glob(x.trim(), v)) {
                        return true;
                    }
                }
                return false;
            default:
                int c;
                try {
                    c = Double.compare(Double.parseDouble(v), Double.parseDouble(r));
                } catch (NumberFormatException e) {
                    c = v.compareTo(r);
                }
                return op.startsWith("<") || op.startsWith("l") ? (op.endsWith("=") || op.equals("le") ? c <= 0 : c < 0)
                        : (op.endsWith("=") || op.equals("ge") ? c >= 0 : c > 0);
            }
        }

        /** A name pattern: {@code *} matches any text, {@code ?} one character. */
        static boolean glob(String pattern, String value) {
            StringBuilder re = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                re.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
            return value.matches(re.toString());
        }

        /** A comma-separated list of name patterns, as query type, name and revision take them. */
        static boolean globList(String patterns, String value) {
            for (String x : patterns.split(",")) {
                if (glob(x.trim(), value)) {
                    return true;
                }
            }
            return false;
        }
    }

    static Map<String, String> columns(List<String> words) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int j = 0; j + 1 < words.size(); j += 2) {
            m.put(words.get(j), words.get(j + 1));
        }
        return m;
    }

    /** A type of the schema, as printed. */
    record TypeDef(String name) {
    }
}
