/*
 * Stand-in for the PLM kernel's matrix.db.FlatTableRowWithSelect: a flat-table row with the values of a
 * selection (see README: stubs/).
 */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlatTableRowWithSelect {

    private final Map<String, String> data = new LinkedHashMap<>();

    FlatTableRowWithSelect(Kernel.Row r, List<String> selects) {
        for (String s : selects) {
            List<String> v = MQLRun.Select.values(Kernel.get(), r, s);
            data.put(s, v.isEmpty() ? "" : v.get(0));
        }
    }

    public String getSelectData(String select) {
        return data.get(select);
    }
}
