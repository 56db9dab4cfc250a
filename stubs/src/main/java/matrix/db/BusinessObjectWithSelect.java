/*
 * Stand-in for the PLM kernel's matrix.db.BusinessObjectWithSelect: a business object with the values
 * of a selection (see README: stubs/).
 */
package matrix.db;

import java.util.Map;
import java.util.Vector;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject implements ObjectWithSelect {

    private final SelectData data;

    BusinessObjectWithSelect(Kernel.Bus b, java.util.List<String> selects) {
        super(b.id);
        type = b.type;
        name = b.name;
        revision = b.revision;
        vault = b.vault;
        data = new SelectData(b, selects);
    }

    public String getSelectData(String select) {
        return data.first(select);
    }

    public StringList getSelectDataList(String select) {
        return data.values.get(select);
    }

    public Map<String, StringList> getSelectData() {
        return data.values;
    }

    public Vector<String> getSelectKeys() {
        return data.keys();
    }

    /** An object the kernel does not hold: every select is empty. */
    BusinessObjectWithSelect(String id) {
        super(id);
        data = new SelectData(null, java.util.List.of());
    }
}
