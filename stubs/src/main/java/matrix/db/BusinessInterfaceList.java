/*
 * Stand-in for the PLM kernel's matrix.db.BusinessInterfaceList: the interfaces given to a new object
 * or connection (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;

public class BusinessInterfaceList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;
}
