/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipWithSelectItr: next() moves on, obj() gives the
 * current connection (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;

public class RelationshipWithSelectItr {

    private final Iterator<RelationshipWithSelect> it;
    private RelationshipWithSelect current;

    public RelationshipWithSelectItr(RelationshipWithSelectList list) {
        it = list.iterator();
    }

    public boolean next() {
        current = it.hasNext() ? it.next() : null;
        return current != null;
    }

    public RelationshipWithSelect obj() {
        return current;
    }
}
