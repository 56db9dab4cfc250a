/*
 * Stand-in for the PLM kernel's matrix.db.BusinessInterfaceList: interfaces to add to an object (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

public class BusinessInterfaceList extends ArrayList<BusinessInterface> {

    private static final long serialVersionUID = 1L;

    /** The interface of that name, or null. */
    public BusinessInterface find(String name) {
        return stream().filter(i -> i.getName().equals(name)).findFirst().orElse(null);
    }

    public List<BusinessInterface> getTypedList() {
        return this;
    }
}
