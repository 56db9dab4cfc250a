/*
 * Stand-in for the PLM kernel's matrix.db.AttributeType: an attribute's name and definition flags (see README: stubs/).
 */
package matrix.db;

public class AttributeType {

    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    /** The stand-in kernel keeps no attribute definitions: every attribute is a single-valued string of any length and range. */
    public void open(Context ctx) {
    }

    public boolean isMultiVal() {
        return false;
    }

    public String getDataType() {
        return "string";
    }

    public int getMaxLength() {
        return 0;
    }

    public matrix.util.StringList getChoices() {
        return new matrix.util.StringList();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
