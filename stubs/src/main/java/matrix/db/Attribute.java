/*
 * Stand-in for the PLM kernel's matrix.db.Attribute: one attribute value of an object (see README: stubs/).
 * The stand-in holds no attribute definitions, so no attribute resets on clone or revision.
 */
package matrix.db;

public class Attribute {

    private final AttributeType type;
    private String value;

    public Attribute(AttributeType type, String value) {
        this.type = type;
        this.value = value;
    }

    /** A multi-valued attribute: the kernel stand-in keeps its values joined by commas. */
    public Attribute(AttributeType type, matrix.util.StringList values) {
        this(type, String.join(",", values));
    }

    public AttributeType getAttributeType() {
        return type;
    }

    public String getName() {
        return type.getName();
    }

    public String getValue() {
        return value;
    }

    /** The values of a multi-valued attribute (kept joined by commas). */
    public matrix.util.StringList getValueList() {
        return value == null || value.isEmpty() ? new matrix.util.StringList() : new matrix.util.StringList(value.split(","));
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean hasResetOnClone() {
        return false;
    }

    public boolean hasResetOnRevision() {
        return false;
    }

    @Override
    public String toString() {
        return getName() + "=" + value;
    }
}
