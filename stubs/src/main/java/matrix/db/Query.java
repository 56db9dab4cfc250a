/*
 * Stand-in for the PLM kernel's matrix.db.Query: a temp query on the in-memory kernel; the type
 * pattern takes derived types too (see README: stubs/).
 */
package matrix.db;

import java.util.Comparator;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {

    private String type = "*";
    private String name = "*";
    private String revision = "*";
    private String vault = "*";
    private String where = "";

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setBusinessObjectName(String name) {
        this.name = name;
    }

    public void setBusinessObjectRevision(String revision) {
        this.revision = revision;
    }

    public void setVaultPattern(String vault) {
        this.vault = vault;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    /** Pages of pageSize objects, sorted by the first of orderBy (a select). */
    public QueryIterator getIterator(Context ctx, StringList selects, short pageSize, StringList orderBy)
            throws MatrixException {
        Kernel k = Kernel.get();
        List<Kernel.Bus> found = k.find(Kernel.withDerivedTypes(type), name, revision, where);
        found.removeIf(b -> !Kernel.matches(vault, b.fields.get("vault"), false));
        if (orderBy != null && !orderBy.isEmpty()) {
            found.sort(Comparator.comparing(b -> String.join(",", k.select(b, orderBy.get(0)))));
        }
        BusinessObjectWithSelectList all = new BusinessObjectWithSelectList();
        for (Kernel.Bus b : found) {
            all.add(new BusinessObjectWithSelect(b, selects));
        }
        return new QueryIterator(all, pageSize);
    }
}
