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

    public void setCaseSensitiveOverride(boolean caseSensitive) {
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
}
