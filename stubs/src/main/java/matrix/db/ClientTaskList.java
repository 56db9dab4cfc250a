/*
 * Stand-in for the PLM kernel's matrix.db.ClientTaskList (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;

public class ClientTaskList extends ArrayList<ClientTask> {

    private static final long serialVersionUID = 1L;
}
