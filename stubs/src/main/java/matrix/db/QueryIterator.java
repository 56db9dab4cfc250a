/*
 * Stand-in for the PLM kernel's matrix.db.QueryIterator: pages over a query result (see README: stubs/).
 */
package matrix.db;

public class QueryIterator {

    private final BusinessObjectWithSelectList all;
    private final int pageSize;
    private int page;

    QueryIterator(BusinessObjectWithSelectList all, int pageSize) {
        this.all = all;
        this.pageSize = pageSize <= 0 ? Math.max(1, all.size()) : pageSize;
    }

    /** The objects of the current page. */
    public BusinessObjectWithSelectList drainPage() {
        BusinessObjectWithSelectList out = new BusinessObjectWithSelectList();
        int from = Math.min(page * pageSize, all.size());
        out.addAll(all.subList(from, Math.min(from + pageSize, all.size())));
        return out;
    }

    /** Moves to the next page; false when there is none. */
    public boolean nextPage() {
        page++;
        return page * pageSize < all.size();
    }

    public void close() {
    }
}
