/*
 * Stand-in for the PLM kernel's matrix.db.Query: a business object query on the in-memory kernel
 * (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {

    private String type = "*";
    private String name = "*";
    private String revision = "*";
    private String owner = "*";
    private String vault = "*";
    private String where = "";
    /** The type pattern takes derived types too unless told not to. */
    private boolean expandType = true;
    private short limit;

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public String getBusinessObjectType() {
        return type;
    }

    public void setBusinessObjectName(String name) {
        this.name = name;
    }

    public String getBusinessObjectName() {
        return name;
    }

    public void setBusinessObjectRevision(String revision) {
        this.revision = revision;
    }

    public String getBusinessObjectRevision() {
        return revision;
    }

    public void setOwnerPattern(String owner) {
        this.owner = owner;
    }

    public String getOwnerPattern() {
        return owner;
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

    public void setExpandType(boolean expandType) {
        this.expandType = expandType;
    }

    public boolean getExpandTypes() {
        return expandType;
    }

    /** At most this many objects; 0 for no limit. */
    public void setObjectLimit(short limit) {
        this.limit = limit;
    }

    public short getObjectLimit() {
        return limit;
    }

    /** The full-text search format: this stand-in has no text index, so the where clause does the work. */
    public void setSearchFormat(String format) {
    }

    /**
     * The flag is ignored in this stub, so patterns match only as MQLRun.Where.globList matches
     * them, while the kernel's Query uses it to set case sensitivity for this query alone.
     */
    public void setCaseSensitiveOverride(boolean caseSensitive) {
    }

    public QueryIterator getIterator(Context ctx, StringList selects, short pageSize) throws MatrixException {
        return getIterator(ctx, selects, pageSize, new StringList(), false);
    }

    public QueryIterator getIterator(Context ctx, StringList selects, short pageSize, StringList orderBys)
            throws MatrixException {
        return getIterator(ctx, selects, pageSize, orderBys, false);
    }

    /** Pages of pageSize objects, sorted by the first of orderBys (a select). */
    public QueryIterator getIterator(Context ctx, StringList selects, short pageSize, StringList orderBys,
            boolean substitute) throws MatrixException {
        Kernel k = Kernel.get();
        List<BusinessObjectWithSelect> found = new ArrayList<>();
        synchronized (k) {
            MQLRun.Where w = where.isEmpty() ? null : new MQLRun.Where(where);
            for (Kernel.Bus b : k.objects.values()) {
                if ((limit <= 0 || found.size() < limit) && MQLRun.Where.globList(expandType ? Kernel.withDerivedTypes(type) : type, b.type)
                        && MQLRun.Where.globList(name, b.name) && MQLRun.Where.globList(revision, b.revision)
                        && MQLRun.Where.globList(owner, b.owner) && MQLRun.Where.globList(vault, b.vault)
                        && (w == null || w.test(b))) {
                    found.add(new BusinessObjectWithSelect(b, selects));
                }
            }
        }
        if (orderBys != null && !orderBys.isEmpty()) {
            found.sort(java.util.Comparator.comparing(b -> String.join(",", k.select(k.object(b.getObjectId()), orderBys.get(0)))));
        }
        return new QueryIterator(found, pageSize);
    }

    /** A temp query needs no kernel-side set-up. */
    public void open(Context ctx) {
    }


    public void close(Context ctx) {
    }
}
