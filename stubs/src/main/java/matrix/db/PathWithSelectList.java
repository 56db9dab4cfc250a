/*
 * Stand-in for the PLM kernel's matrix.db.PathWithSelectList (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;

public class PathWithSelectList extends ArrayList<PathWithSelect> {

    private static final long serialVersionUID = 1L;

    public PathWithSelect getElement(int i) {
        return get(i);
    }

    public PathWithSelect firstElement() {
        return get(0);
    }
}
