/*
 * Stand-in for the PLM kernel's matrix.db.ExpansionIterator: the connections an expansion reached
 * (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class ExpansionIterator implements Iterator<RelationshipWithSelect>, Iterable<RelationshipWithSelect>, AutoCloseable {

    private final Iterator<RelationshipWithSelect> it;

    ExpansionIterator(List<RelationshipWithSelect> found) {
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
    public Iterator<RelationshipWithSelect> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
