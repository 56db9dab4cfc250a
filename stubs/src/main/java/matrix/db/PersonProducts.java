/*
 * Stand-in for the PLM kernel's product licences of persons (online instances with casual hours) and
 * the MQL forms that reach them (see README: stubs/):
 *   mod product P add onlineinstance ID [casualhour N] person U
 *   mod product P rem|remove onlineinstance ID person U
 *   print|list person NAME select SEL...   where a SEL is onlineinstance..., product or active
 * A select through onlineinstance gives one line per licence, keyed as the kernel keys them:
 * onlineinstance.casualhour.product gives "onlineinstance[ID].casualhour[N].product = P".
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

final class PersonProducts {

    private PersonProducts() {
    }

    static boolean handles(List<String> w) {
        if (w.size() > 1 && w.get(0).equalsIgnoreCase("mod") && w.get(1).equalsIgnoreCase("product")) {
            return true;
        }
        int sel = w.size() > 3 && w.get(1).equalsIgnoreCase("person") ? 3 : -1;
        if (sel < 0 || !w.get(sel).equalsIgnoreCase("select")
                || !(w.get(0).equalsIgnoreCase("print") || w.get(0).equalsIgnoreCase("list"))) {
            return false;
        }
        for (String s : w.subList(sel + 1, w.size())) {
            if (s.startsWith("onlineinstance") || s.equals("product") || s.equals("active")) {
                return true;
            }
        }
        return false;
    }

    static String run(Kernel k, Context ctx, List<String> w) throws MatrixException {
        if (w.get(0).equalsIgnoreCase("mod")) {
            return modProduct(k, ctx, w);
        }
        StringBuilder out = new StringBuilder();
        for (String name : k.persons.keySet()) {
            if (w.get(0).equalsIgnoreCase("print") ? name.equals(w.get(2)) : MQLRun.Where.glob(w.get(2), name)) {
                out.append("person ").append(name).append('\n');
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
        if (w.size() < 8 || !w.get(4).equalsIgnoreCase("onlineinstance")
                || !w.get(w.size() - 2).equalsIgnoreCase("person")) {
            throw new MatrixException("Command not supported by the kernel stand-in: " + String.join(" ", w));
        }
        String product = w.get(2);
        String id = w.get(5);
        String person = w.get(w.size() - 1);
        Kernel.PersonData d = k.person(person);
        if (d == null) {
            throw new MatrixException("Person '" + person + "' does not exist");
        }
        List<String[]> before = new ArrayList<>(d.onlineInstances);
        boolean had = d.onlineInstances.removeIf(l -> l[0].equals(product) && l[1].equals(id));
        String op = w.get(3).toLowerCase();
        if (op.equals("add")) {
            String casual = w.size() > 8 && w.get(6).equalsIgnoreCase("casualhour") ? w.get(7) : "0";
            d.onlineInstances.add(new String[] {product, id, casual});
        } else if (!op.startsWith("rem")) {
            throw new MatrixException("Command not supported by the kernel stand-in: " + String.join(" ", w));
        } else if (!had) {
            throw new MatrixException("Person '" + person + "' has no online instance " + id + " of " + product);
        }
        Kernel.undo(ctx, () -> {
            d.onlineInstances.clear();
            d.onlineInstances.addAll(before);
        });
        return "";
    }
}
