/*
 * Stand-in for the PLM kernel's matrix.db.PathQuery: a path query on the in-memory kernel, by type,
 * where clause and element criteria (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Runs the query over every path held in memory, keeping those whose type matches the type
 * pattern, that pass the where clause and that meet one of the criteria lists, up to the object
 * limit, and hands them all at once to the iterator. The vault pattern, page size, order-bys and
 * substitute flag are taken but not used, where the kernel's own query would apply them.
 */
public class PathQuery {

    /** How criteria elements must stand in a path: each element is an object or connection id. */
    public enum QueryKind {
        STARTS_WITH_ANY, STARTS_WITH_SEQUENCE, STARTS_WITH_BUS_TYPE, STARTS_WITH_REL_TYPE, CONTAINS_SEQUENCE,
        ENDS_WITH_ANY, ENDS_WITH_SEQUENCE, ENDS_WITH_BUS_TYPE, ENDS_WITH_REL_TYPE, CONTAINS_ANY
    }

    public static final QueryKind STARTS_WITH_ANY = QueryKind.STARTS_WITH_ANY;
    public static final QueryKind STARTS_WITH_SEQUENCE = QueryKind.STARTS_WITH_SEQUENCE;
    public static final QueryKind STARTS_WITH_BUS_TYPE = QueryKind.STARTS_WITH_BUS_TYPE;
    public static final QueryKind STARTS_WITH_REL_TYPE = QueryKind.STARTS_WITH_REL_TYPE;
    public static final QueryKind CONTAINS_SEQUENCE = QueryKind.CONTAINS_SEQUENCE;
    public static final QueryKind ENDS_WITH_ANY = QueryKind.ENDS_WITH_ANY;
    public static final QueryKind ENDS_WITH_SEQUENCE = QueryKind.ENDS_WITH_SEQUENCE;
    public static final QueryKind ENDS_WITH_BUS_TYPE = QueryKind.ENDS_WITH_BUS_TYPE;
    public static final QueryKind ENDS_WITH_REL_TYPE = QueryKind.ENDS_WITH_REL_TYPE;
    public static final QueryKind CONTAINS_ANY = QueryKind.CONTAINS_ANY;

    private String type = "*";
    private String vault = "*";
    private String where = "";
    private short limit;
    private QueryKind kind;
    private final List<List<String>> criteria = new ArrayList<>();

    public void setPathType(String type) {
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

    public void setCriterion(QueryKind kind, List<String> elements) {
        setCriteria(kind, List.of(elements));
    }

    public void setCriteria(QueryKind kind, List<List<String>> elements) {
        this.kind = kind;
        criteria.clear();
        criteria.addAll(elements);
    }

    public PathQueryIterator getIterator(Context ctx, StringList selects, short pageSize, StringList orderBys,
            boolean substitute) throws MatrixException {
        Kernel k = Kernel.get();
        List<PathWithSelect> found = new ArrayList<>();
        synchronized (k) {
            MQLRun.Where w = where.isEmpty() ? null : new MQLRun.Where(where);
            for (Kernel.PathItem p : k.paths.values()) {
                if ((limit <= 0 || found.size() < limit) && MQLRun.Where.globList(type, p.type)
                        && (w == null || w.test(p)) && meets(p.elements)) {
                    found.add(new PathWithSelect(p, selects));
                }
            }
        }
        return new PathQueryIterator(found);
    }

    /** True when one of the criteria lists stands in the path as the query kind asks. */
    private boolean meets(List<String> e) {
        if (kind == null || criteria.isEmpty()) {
            return true;
        }
        for (List<String> c : criteria) {
            int n = c.size();
            boolean ok;
            switch (kind) {
            case STARTS_WITH_SEQUENCE: ok = e.size() >= n && e.subList(0, n).equals(c); break;
            case ENDS_WITH_SEQUENCE: ok = e.size() >= n && e.subList(e.size() - n, e.size()).equals(c); break;
            case CONTAINS_SEQUENCE: ok = java.util.Collections.indexOfSubList(e, c) >= 0; break;
            case STARTS_WITH_ANY: case STARTS_WITH_BUS_TYPE: case STARTS_WITH_REL_TYPE:
                ok = !e.isEmpty() && c.contains(e.get(0)); break;
            case ENDS_WITH_ANY: case ENDS_WITH_BUS_TYPE: case ENDS_WITH_REL_TYPE:
                ok = !e.isEmpty() && c.contains(e.get(e.size() - 1)); break;
            default: ok = e.stream().anyMatch(c::contains);
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }
}
