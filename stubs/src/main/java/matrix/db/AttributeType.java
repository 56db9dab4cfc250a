/*
 * Stand-in for the PLM kernel's matrix.db.AttributeType: an attribute's name and definition flags (see README: stubs/).
 */
package matrix.db;

public class AttributeType {

    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
