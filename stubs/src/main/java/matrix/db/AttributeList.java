/*
 * Stand-in for the PLM kernel's matrix.db.AttributeList (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {

    private static final long serialVersionUID = 1L;

    public AttributeList() {
    }

    public AttributeList(int size) {
        super(size);
    }

    public java.util.List<Attribute> getTypedList() {
        return this;
    }

    public void addElement(Attribute a) {
        add(a);
    }
}
