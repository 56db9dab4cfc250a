/*
 * Stand-in for the PLM kernel's matrix.db.ObjectWithSelect: the select results of an object or a
 * connection (see README: stubs/).
 */
package matrix.db;

import java.util.Vector;

import matrix.util.StringList;

public interface ObjectWithSelect {

    String getSelectData(String select);

    StringList getSelectDataList(String select);

    Vector<String> getSelectKeys();
}
