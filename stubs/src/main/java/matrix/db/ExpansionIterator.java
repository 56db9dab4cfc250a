/*
 * Stand-in for the PLM kernel's matrix.db.ExpansionIterator over an expansion computed at once (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class ExpansionIterator implements Iterator<RelationshipWithSelect> {

    private final Iterator<RelationshipWithSelect> it;

    ExpansionIterator(List<RelationshipWithSelect> steps) {
        it = steps.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public RelationshipWithSelect next() {
        return it.next();
    }

    public void close() {
    }
}
