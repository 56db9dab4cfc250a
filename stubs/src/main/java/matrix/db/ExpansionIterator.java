/*
 * Stand-in for the PLM kernel's matrix.db.ExpansionIterator: the connections an expansion reached
 * (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class ExpansionIterator implements AutoCloseable {

    private final Iterator<RelationshipWithSelect> it;

    ExpansionIterator(List<RelationshipWithSelect> found) {
        it = found.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public RelationshipWithSelect next() {
        return it.next();
    }

    @Override
    public void close() {
    }
}
