/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipQuery: a connection query on the in-memory kernel
 * (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {

    private String type = "*";
    private String vault = "*";
    private String where = "";
    private short limit;

    public void setRelationshipType(String type) {
        this.type = type;
    }

    public String getRelationshipType() {
        return type;
    }

    public void setVaultPattern(String vault) {
        this.vault = vault;
    }

    public String getVaultPattern() {
        return vault;
    }

    public void setWhereExpression(String where) {
        this.where = where == null ? "" : where;
    }

    public String getWhereExpression() {
        return where;
    }

    public void setObjectLimit(short limit) {
        this.limit = limit;
    }

    public short getObjectLimit() {
        return limit;
    }

    /**
     * The flag is ignored in this stub, so type patterns and the where clause match only as
     * MQLRun.Where matches them, while the kernel's RelationshipQuery uses it to set case
     * sensitivity for this query alone.
     */
    public void setCaseSensitiveOverride(boolean caseSensitive) {
    }

    /** The query's name: it names a saved query, which this stand-in does not keep. */
    public void setName(String name) {
    }

    public RelationshipQueryIterator getIterator(Context ctx, StringList selects, short pageSize, StringList orderBys,
            boolean substitute) throws MatrixException {
        Kernel k = Kernel.get();
        List<RelationshipWithSelect> found = new ArrayList<>();
        synchronized (k) {
            MQLRun.Where w = where.isEmpty() ? null : new MQLRun.Where(where);
            for (Kernel.Conn c : k.connections.values()) {
                if ((limit <= 0 || found.size() < limit) && MQLRun.Where.globList(type, c.type)
                        && (w == null || w.test(c))) {
                    found.add(new RelationshipWithSelect(c, selects));
                }
            }
        }
        return new RelationshipQueryIterator(found);
    }

    /** As the 5-argument form, ordered by the select values of orderBys (a leading "-" for descending). */
    public RelationshipQueryIterator getIterator(Context ctx, StringList selects, short pageSize, StringList orderBys)
            throws MatrixException {
        Kernel k = Kernel.get();
        List<Kernel.Conn> found = new ArrayList<>();
        synchronized (k) {
            MQLRun.Where w = where.isEmpty() ? null : new MQLRun.Where(where);
            for (Kernel.Conn c : k.connections.values()) {
                if (MQLRun.Where.globList(type, c.type) && (w == null || w.test(c))) {
                    found.add(c);
                }
            }
            for (int i = orderBys == null ? -1 : orderBys.size() - 1; i >= 0; i--) {
                String o = orderBys.get(i);
                String key = o.startsWith("-") || o.startsWith("+") ? o.substring(1) : o;
                java.util.Comparator<Kernel.Conn> cmp = java.util.Comparator
                        .comparing(c -> String.join(",", MQLRun.Select.values(k, c, key)));
                found.sort(o.startsWith("-") ? cmp.reversed() : cmp);
            }
        }
        List<RelationshipWithSelect> out = new ArrayList<>();
        for (Kernel.Conn c : found.subList(0, limit > 0 ? Math.min(limit, found.size()) : found.size())) {
            out.add(new RelationshipWithSelect(c, selects));
        }
        return new RelationshipQueryIterator(out);
    }

    public void open(Context ctx) {
    }

    public void close(Context ctx) {
    }

    public RelationshipQueryIterator getIterator(Context ctx, StringList selects, short pageSize) throws MatrixException {
        return getIterator(ctx, selects, pageSize, new StringList(), false);
    }
}
