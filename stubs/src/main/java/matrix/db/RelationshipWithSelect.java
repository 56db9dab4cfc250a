/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipWithSelect: a connection with the values of a
 * selection, or one step of an expansion (see README: stubs/).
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

    private BusinessObjectWithSelect target;
    private String typeName;

    /** One step of an expansion: the connection and the object reached. */
    RelationshipWithSelect(Kernel.Conn c, BusinessObjectWithSelect target) {
        this(c, new StringList());
        this.target = target;
        typeName = c.type;
    }

    public String getTypeName() {
        return typeName;
    }

    public BusinessObjectWithSelect getTarget() {
        return target;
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
