/*
 * Stand-in for the PLM kernel's matrix.db.BusinessObjectWithSelectList (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

    private static final long serialVersionUID = 1L;

    public BusinessObjectWithSelect getElement(int i) {
        return get(i);
    }

    public BusinessObjectWithSelect firstElement() {
        return get(0);
    }
}
