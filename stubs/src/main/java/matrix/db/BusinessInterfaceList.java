/*
 * Stand-in for the PLM kernel's matrix.db.BusinessInterfaceList: interface names to add to an object (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;

public class BusinessInterfaceList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
}
