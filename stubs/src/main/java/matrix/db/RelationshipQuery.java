/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipQuery: a connection query on the in-memory kernel
 * (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {

    private String type = "*";
    private String where = "";
    private short limit;

    public void open(Context ctx) {
    }

    public void close(Context ctx) {
    }

    public void setRelationshipType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String where) {
        this.where = where == null ? "" : where;
    }

    public void setVaultPattern(String vault) {
    }

    /** At most this many connections; 0 for no limit. */
    public void setObjectLimit(short limit) {
        this.limit = limit;
    }

    public RelationshipQueryIterator getIterator(Context ctx, StringList selects, short pageSize) throws MatrixException {
        return getIterator(ctx, selects, pageSize, new StringList());
    }

    /** orderBys: selects, each led by + (ascending) or - (descending). */
    public RelationshipQueryIterator getIterator(Context ctx, StringList selects, short pageSize, StringList orderBys)
            throws MatrixException {
        Kernel k = Kernel.get();
        List<Kernel.Conn> found = new ArrayList<>();
        List<RelationshipWithSelect> out = new ArrayList<>();
        synchronized (k) {
            MQLRun.Where w = where.isEmpty() ? null : new MQLRun.Where(where);
            for (Kernel.Conn c : k.connections.values()) {
                if (MQLRun.Where.globList(type, c.type) && (w == null || w.test(c))) {
                    found.add(c);
                }
            }
            for (int i = orderBys.size() - 1; i >= 0; i--) {
                String o = orderBys.get(i);
                String sel = o.startsWith("+") || o.startsWith("-") ? o.substring(1) : o;
                Comparator<Kernel.Conn> cmp = Comparator.comparing(c -> String.join(",", MQLRun.Select.values(k, c, sel)));
                found.sort(o.startsWith("-") ? cmp.reversed() : cmp);
            }
            for (Kernel.Conn c : found) {
                if (limit <= 0 || out.size() < limit) {
                    out.add(new RelationshipWithSelect(c, selects));
                }
            }
        }
        return new RelationshipQueryIterator(out);
    }
}
