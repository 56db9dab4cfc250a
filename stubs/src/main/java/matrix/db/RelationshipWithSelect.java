/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipWithSelect: a connection with the values of a
 * selection and, when it comes from an expansion, the object expanded from, the object reached and the
 * level (see README: stubs/).
 */
package matrix.db;

import java.util.Map;
import java.util.Vector;

import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship implements ObjectWithSelect {

    private final SelectData data;
    BusinessObjectWithSelect target;
    private final String fromId, toId;

    RelationshipWithSelect(Kernel.Conn c, StringList selects) {
        super(c.id);
        data = new SelectData(c, selects);
        fromId = c.from.id;
        toId = c.to.id;
    }

    /** The ends as they were when the connection was read. */
    @Override
    public BusinessObject getFrom() {
        return new BusinessObject(fromId);
    }

    @Override
    public BusinessObject getTo() {
        return new BusinessObject(toId);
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

    public BusinessObjectWithSelect getTarget() {
        return target;
    }

    public String getTargetSelectData(String select) {
        return target == null ? "" : target.getSelectData(select);
    }
}
