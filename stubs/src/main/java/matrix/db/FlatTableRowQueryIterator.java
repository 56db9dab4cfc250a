/*
 * Stand-in for the PLM kernel's matrix.db.FlatTableRowQueryIterator (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class FlatTableRowQueryIterator implements AutoCloseable {

    private final Iterator<FlatTableRowWithSelect> it;

    FlatTableRowQueryIterator(List<FlatTableRowWithSelect> found) {
        it = found.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public FlatTableRowWithSelect next() {
        return it.next();
    }

    @Override
    public void close() {
    }
}
