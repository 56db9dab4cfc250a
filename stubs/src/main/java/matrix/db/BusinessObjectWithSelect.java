/*
 * Stand-in for the PLM kernel's matrix.db.BusinessObjectWithSelect: a business object with the values
 * of a selection (see README: stubs/).
 */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {

    private final Map<String, StringList> data = new LinkedHashMap<>();

    BusinessObjectWithSelect(Kernel.Bus b, StringList selects) {
        super(b.id);
        type = b.type;
        name = b.name;
        revision = b.revision;
        vault = b.vault;
        synchronized (Kernel.get()) {
            for (String s : selects) {
                data.put(s, new StringList(MQLRun.Select.values(Kernel.get(), b, s)));
            }
        }
    }

    public String getSelectData(String select) {
        StringList v = data.get(select);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    public StringList getSelectDataList(String select) {
        return data.get(select);
    }

    public Map<String, StringList> getSelectData() {
        return data;
    }
}
