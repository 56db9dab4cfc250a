/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipQueryIterator: the connections a query found, with
 * their selects (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator implements AutoCloseable, Iterator<RelationshipWithSelect> {

    private final Iterator<RelationshipWithSelect> it;

    RelationshipQueryIterator(List<RelationshipWithSelect> found) {
        it = found.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public RelationshipWithSelect next() {
        return it.next();
    }

    @Override
    public void close() {
    }
}
