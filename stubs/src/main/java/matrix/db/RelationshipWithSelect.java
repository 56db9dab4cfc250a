/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipWithSelect: a connection with the values of a
 * selection (see README: stubs/).
 */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship {

    private final Map<String, StringList> data = new LinkedHashMap<>();

    RelationshipWithSelect(Kernel.Conn c, StringList selects) {
        super(c.id);
        synchronized (Kernel.get()) {
            for (String s : selects) {
                data.put(s, new StringList(MQLRun.Select.values(Kernel.get(), c, s)));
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
