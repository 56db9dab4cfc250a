/*
 * Stand-in for the PLM kernel's matrix.db.ExpansionIterator: the connections of an expansion, one by one
 * (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;

public class ExpansionIterator implements AutoCloseable {

    private final Iterator<RelationshipWithSelect> it;

    ExpansionIterator(RelationshipWithSelectList list) {
        it = list.iterator();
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
