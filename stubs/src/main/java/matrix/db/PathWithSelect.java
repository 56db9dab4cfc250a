/*
 * Stand-in for the PLM kernel's matrix.db.PathWithSelect: a path with the values of a selection (see README: stubs/).
 */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class PathWithSelect extends Path {

    protected final Map<String, String> selectData = new LinkedHashMap<>();

    public PathWithSelect(String id) {
        super(id);
    }

    public String getSelectData(String select) {
        return selectData.get(select);
    }
}
