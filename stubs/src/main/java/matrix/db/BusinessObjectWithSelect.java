/*
 * Stand-in for the PLM kernel's matrix.db.BusinessObjectWithSelect: an object with the values of
 * the selects asked for, read from the in-memory kernel (see README: stubs/).
 */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BusinessObjectWithSelect extends BusinessObject {

    private final Map<String, List<String>> data = new LinkedHashMap<>();

    BusinessObjectWithSelect(Kernel.Bus b, List<String> selects) {
        super(b.id);
        for (String s : selects) {
            data.put(s, Kernel.get().select(b, s));
        }
    }

    /** The first value of the select ("" when it has none). */
    public String getSelectData(String select) {
        List<String> v = data.get(select);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    public matrix.util.StringList getSelectDataList(String select) {
        List<String> v = data.get(select);
        return v == null ? null : new matrix.util.StringList(v);
    }
}
