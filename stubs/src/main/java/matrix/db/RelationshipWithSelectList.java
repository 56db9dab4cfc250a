/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipWithSelectList (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {

    private static final long serialVersionUID = 1L;

    public RelationshipWithSelect getElement(int i) {
        return get(i);
    }

    public RelationshipWithSelect firstElement() {
        return get(0);
    }
}
