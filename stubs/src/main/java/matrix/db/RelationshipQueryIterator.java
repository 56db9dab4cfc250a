/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipQueryIterator: the connections a relationship query found
 * (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator implements AutoCloseable {

    private final Iterator<RelationshipWithSelect> it;

    RelationshipQueryIterator(List<RelationshipWithSelect> found) {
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
