/*
 * Stand-in for the PLM kernel's matrix.db.QueryIterator: the objects a query found, with their selects
 * (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator implements AutoCloseable, Iterator<BusinessObjectWithSelect> {

    private final Iterator<BusinessObjectWithSelect> it;

    QueryIterator(List<BusinessObjectWithSelect> found) {
        it = found.iterator();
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
