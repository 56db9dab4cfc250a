/*
 * Stand-in for the PLM kernel's matrix.db.QueryIterator: the objects a query found, with their selects,
 * one by one or page by page (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator implements AutoCloseable, Iterator<BusinessObjectWithSelect> {

    private final Iterator<BusinessObjectWithSelect> it;
    private final List<BusinessObjectWithSelect> all;
    private final int pageSize;
    private int page;

    QueryIterator(List<BusinessObjectWithSelect> found) {
        this(found, 0);
    }

    QueryIterator(List<BusinessObjectWithSelect> found, int pageSize) {
        it = found.iterator();
        all = found;
        this.pageSize = pageSize <= 0 ? Math.max(1, found.size()) : pageSize;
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

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public BusinessObjectWithSelect next() {
        return it.next();
    }

    @Override
    public void close() {
    }
}
