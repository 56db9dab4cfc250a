/*
 * Stand-in for the PLM kernel's products and their licences to persons (on premise, or on online
 * instances, with casual hours) and the MQL forms that reach them (see README: stubs/):
 *   add product P [title T] [app|dynamic|richclient|webclient|technical|addon|userexperience]...
 *     (what a session adds is dynamic; the install file and context-less calls add installed products)
 *   mod|modify product P title T / delete product P
 *   mod product P add [onlineinstance ID] [casualhour N] person U
 *   mod product P rem|remove [onlineinstance ID] person U|all
 *   list product PATTERN [where W] [select SEL...] [dump [SEP]]
 *   print|list person NAME select SEL...   where a SEL is onlineinstance..., casualhour..., product or active
 * A select through a licence gives one line per licence, keyed as the kernel keys them:
 * onlineinstance.casualhour.product gives "onlineinstance[ID].casualhour[N].product = P", and on a product
 * casualhour.person.email gives "casualhour[N].person[U].email = E".
 */
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

final class PersonProducts {

    private PersonProducts() {
    }

    /** The boolean settings of a product, as selects give them (TRUE or FALSE). */
    private static final List<String> FLAGS = List.of("app", "dynamic", "richclient", "webclient", "technical", "addon",
            "userexperience");

    /** A product: its title and the flags it was added with. */
    static final class Product {
        final String name;
        String title = "";
        final Set<String> flags = new LinkedHashSet<>();

        Product(String name) {
            this.name = name;
        }
    }

    static boolean handles(List<String> w) {
        if (w.size() > 2 && w.get(1).equalsIgnoreCase("product")
                && (List.of("add", "delete", "list").contains(w.get(0).toLowerCase()) || w.get(0).toLowerCase().startsWith("mod"))) {
            return true;
        }
        int sel = w.size() > 3 && w.get(1).equalsIgnoreCase("person") ? 3 : -1;
        if (sel < 0 || !w.get(sel).equalsIgnoreCase("select")
                || !(w.get(0).equalsIgnoreCase("print") || w.get(0).equalsIgnoreCase("list"))) {
            return false;
        }
        for (String s : w.subList(sel + 1, w.size())) {
            if (s.startsWith("onlineinstance") || s.startsWith("casualhour") || s.equals("product") || s.equals("active")) {
                return true;
            }
        }
        return false;
    }

    static String run(Kernel k, Context ctx, List<String> w) throws MatrixException {
        if (w.get(1).equalsIgnoreCase("product")) {
            switch (w.get(0).toLowerCase()) {
            case "add": return addProduct(k, ctx, w);
            case "delete": return deleteProduct(k, ctx, w.get(2));
            case "list": return listProducts(k, w);
            default: return w.size() == 5 && w.get(3).equalsIgnoreCase("title") ? title(k, ctx, w) : modProduct(k, ctx, w);
            }
        }
        StringBuilder out = new StringBuilder();
        for (String name : k.persons.keySet()) {
            if (w.get(0).equalsIgnoreCase("print") ? name.equals(w.get(2)) : MQLRun.Where.glob(w.get(2), name)) {
                out.append("person   ").append(name).append(" \n"); // the kernel's admin header: kind, three blanks, name
                for (String s : w.subList(4, w.size())) {
                    for (String line : lines(k.persons.get(name), s)) {
                        out.append("    ").append(line).append('\n');
                    }
                }
            }
        }
        if (w.get(0).equalsIgnoreCase("print")) {
            if (out.length() == 0) {
                throw new MatrixException("Person '" + w.get(2) + "' does not exist");
            }
            return out.substring(0, out.length() - 1);
        }
        return out.toString();
    }

    /** The "key = value" lines of one select on one person. */
    private static List<String> lines(Kernel.PersonData d, String select) throws MatrixException {
        List<String> out = new ArrayList<>();
        if (select.equals("active")) {
            out.add("active = " + (d.inactive ? "FALSE" : "TRUE"));
            return out;
        }
        String[] segs = select.split("\\.");
        for (String[] licence : d.onlineInstances) {
            if (licence[1] == null && select.contains("onlineinstance")) {
                continue;
            }
            StringBuilder key = new StringBuilder();
            String value = null;
            for (int i = 0; i < segs.length; i++) {
                String v = segs[i].equals("product") ? licence[0] : segs[i].equals("onlineinstance") ? licence[1]
                        : segs[i].equals("casualhour") ? licence[2] : null;
                if (v == null) {
                    throw new MatrixException("Command not supported by the kernel stand-in: select " + select);
                }
                if (i == segs.length - 1) {
                    value = v;
                    key.append(segs[i]);
                } else {
                    key.append(segs[i]).append('[').append(v).append("].");
                }
            }
            out.add(key + " = " + value);
        }
        return out;
    }

    private static String modProduct(Kernel k, Context ctx, List<String> w) throws MatrixException {
        // mod product P add|rem [onlineinstance ID] [casualhour N] person U|all
        int i = 4;
        String id = w.size() > i + 1 && w.get(i).equalsIgnoreCase("onlineinstance") ? w.get(i + 1) : null;
        i += id == null ? 0 : 2;
        String casual = w.size() > i + 1 && w.get(i).equalsIgnoreCase("casualhour") ? w.get(i + 1) : "0";
        i += w.size() > i + 1 && w.get(i).equalsIgnoreCase("casualhour") ? 2 : 0;
        String op = w.get(3).toLowerCase();
        if (w.size() != i + 2 || !w.get(i).equalsIgnoreCase("person") || !(op.equals("add") || op.startsWith("rem"))) {
            throw new MatrixException("Command not supported by the kernel stand-in: " + String.join(" ", w));
        }
        String product = w.get(2);
        String person = w.get(i + 1);
        boolean all = op.startsWith("rem") && person.equalsIgnoreCase("all");
        if (!all && k.person(person) == null) {
            throw new MatrixException("Person '" + person + "' does not exist");
        }
        boolean had = false;
        for (String name : all ? List.copyOf(k.persons.keySet()) : List.of(person)) {
            Kernel.PersonData d = k.person(name);
            List<String[]> before = new ArrayList<>(d.onlineInstances);
            had |= d.onlineInstances.removeIf(l -> l[0].equals(product) && java.util.Objects.equals(l[1], id));
            if (op.equals("add")) {
                d.onlineInstances.add(new String[] {product, id, casual});
            }
            Kernel.undo(ctx, () -> {
                d.onlineInstances.clear();
                d.onlineInstances.addAll(before);
            });
        }
        if (!had && !all && !op.equals("add")) {
            throw new MatrixException("Person '" + person + "' has no licence of " + product + (id == null ? "" : " on " + id));
        }
        return "";
    }

    private static String addProduct(Kernel k, Context ctx, List<String> w) throws MatrixException {
        String name = w.get(2);
        if (k.products.containsKey(name)) {
            throw new MatrixException("Product '" + name + "' already exists");
        }
        Product p = new Product(name);
        for (int i = 3; i < w.size(); i++) {
            if (w.get(i).equalsIgnoreCase("title") && i + 1 < w.size()) {
                p.title = w.get(++i);
            } else if (FLAGS.contains(w.get(i).toLowerCase())) {
                p.flags.add(w.get(i).toLowerCase());
            } else {
                throw new MatrixException("Command not supported by the kernel stand-in: " + String.join(" ", w));
            }
        }
        if (ctx != null && ctx != k.installer) { // a session's product is a dynamic one, unlike the installed ones
            p.flags.add("dynamic");
        }
        k.products.put(name, p);
        Kernel.undo(ctx, () -> k.products.remove(name));
        return "";
    }

    private static String deleteProduct(Kernel k, Context ctx, String name) throws MatrixException {
        Product p = product(k, name);
        k.products.remove(name);
        Kernel.undo(ctx, () -> k.products.put(name, p));
        return "";
    }

    private static String title(Kernel k, Context ctx, List<String> w) throws MatrixException {
        Product p = product(k, w.get(2));
        String before = p.title;
        p.title = w.get(4);
        Kernel.undo(ctx, () -> p.title = before);
        return "";
    }

    private static Product product(Kernel k, String name) throws MatrixException {
        Product p = k.products.get(name);
        if (p == null) {
            throw new MatrixException("Product '" + name + "' does not exist");
        }
        return p;
    }

    /** list product PATTERN [where W] [select SEL...] [dump [SEP]]: a "product NAME" line and its select lines each. */
    private static String listProducts(Kernel k, List<String> w) throws MatrixException {
        int i = 3;
        MQLRun.Where where = w.size() > i + 1 && w.get(i).equalsIgnoreCase("where") ? new MQLRun.Where(w.get(i + 1)) : null;
        i += where == null ? 0 : 2;
        List<String> selects = new ArrayList<>();
        if (i < w.size() && w.get(i).equalsIgnoreCase("select")) {
            for (i++; i < w.size() && !w.get(i).equalsIgnoreCase("dump"); i++) {
                selects.add(w.get(i));
            }
        }
        String sep = i < w.size() && w.get(i).equalsIgnoreCase("dump") ? (i + 1 < w.size() ? w.get(i + 1) : ",") : null;
        StringBuilder out = new StringBuilder();
        for (Product p : k.products.values()) {
            if (!MQLRun.Where.glob(w.get(2), p.name) || (where != null && !where.test(p))) {
                continue;
            }
            if (sep != null) {
                List<String> values = new ArrayList<>();
                for (String s : selects) {
                    values.addAll(values(k, p, s));
                }
                out.append(String.join(sep, selects.isEmpty() ? List.of(p.name) : values)).append('\n');
                continue;
            }
            out.append(selects.isEmpty() ? p.name : "product   " + p.name + " ").append('\n');
            for (String s : selects) {
                for (String line : lines(k, p, s)) {
                    out.append("    ").append(line).append('\n');
                }
            }
        }
        return out.toString();
    }

    /** The values of a select on a product (a where clause reads them too); an unknown select gives none. */
    static List<String> values(Kernel k, Product p, String select) {
        try {
            List<String> out = new ArrayList<>();
            for (String line : lines(k, p, select)) {
                out.add(line.substring(line.indexOf(" = ") + 3));
            }
            return out;
        } catch (MatrixException e) {
            return List.of();
        }
    }

    /** The "key = value" lines of one select on one product: its settings, or one line per licence. */
    private static List<String> lines(Kernel k, Product p, String select) throws MatrixException {
        if (select.equals("name") || select.equals("title")) {
            return List.of(select + " = " + (select.equals("name") ? p.name : p.title));
        }
        if (FLAGS.contains(select)) {
            return List.of(select + " = " + (p.flags.contains(select) ? "TRUE" : "FALSE"));
        }
        if (List.of("derivative", "dependency", "includedin").contains(select)) {
            return List.of(); // the stand-in's products are not composed of others
        }
        List<String> out = new ArrayList<>();
        Set<String> owners = new LinkedHashSet<>();
        String[] segs = select.split("\\.");
        for (String name : k.persons.keySet()) {
            for (String[] licence : k.persons.get(name).onlineInstances) {
                if (!licence[0].equals(p.name)) {
                    continue;
                }
                owners.add(name);
                StringBuilder key = new StringBuilder();
                String value = null;
                for (int i = 0; i < segs.length && value == null; i++) {
                    String seg = segs[i].contains("[") ? segs[i].substring(0, segs[i].indexOf('[')) : segs[i];
                    String arg = segs[i].contains("[") ? segs[i].substring(seg.length() + 1, segs[i].length() - 1) : null;
                    String v = seg.equals("onlineinstance") ? licence[1] : seg.equals("casualhour") ? licence[2] : null;
                    if (seg.equals("person") && i == segs.length - 1) {
                        key.append("person");
                        value = name;
                    } else if (seg.equals("person") && i == segs.length - 2) {
                        key.append("person[").append(name).append("].").append(segs[i + 1]);
                        value = personField(k, name, segs[i + 1]);
                    } else if ((seg.equals("onlineinstance") || seg.equals("casualhour")) && i < segs.length - 1) {
                        if (v == null || (arg != null && !arg.equals(v))) {
                            break;
                        }
                        key.append(seg).append('[').append(v).append("].");
                    } else if (!select.equals("personcount")) {
                        throw new MatrixException("Command not supported by the kernel stand-in: select " + select);
                    } else {
                        break;
                    }
                }
                if (value != null) {
                    out.add(key + " = " + value);
                }
            }
        }
        return select.equals("personcount") ? List.of("personcount = " + owners.size()) : out;
    }

    /** A person's fullname ("LAST,First") or email, from the attributes of its Person object. */
    private static String personField(Kernel k, String person, String field) throws MatrixException {
        if (!field.equals("email") && !field.equals("fullname")) {
            throw new MatrixException("Command not supported by the kernel stand-in: select person." + field);
        }
        for (Kernel.Bus b : k.find("Person", person, "*", null)) {
            if (b.name.equals(person)) {
                return field.equals("email") ? b.attributes.getOrDefault("Email Address", "")
                        : b.attributes.getOrDefault("Last Name", "") + "," + b.attributes.getOrDefault("First Name", "");
            }
        }
        return "";
    }
}
