/*
 * Stand-in for the PLM kernel's matrix.db.PathWithSelect: a path with the values of a selection (see README: stubs/).
 */
package matrix.db;

import java.util.List;
import java.util.Vector;

import matrix.util.StringList;

public class PathWithSelect extends Path {

    private final SelectData data;

    public PathWithSelect(String id) {
        super(id);
        data = new SelectData(null, List.of());
    }

    PathWithSelect(Kernel.PathItem p, StringList selects) {
        super(p.id);
        data = new SelectData(p, selects);
    }

    public String getSelectData(String select) {
        return data.first(select);
    }

    public StringList getSelectDataList(String select) {
        return data.values.get(select);
    }

    public Vector<String> getSelectKeys() {
        return data.keys();
    }
}
