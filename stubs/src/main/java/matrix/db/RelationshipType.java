/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipType: a relationship type by name (see README: stubs/).
 */
package matrix.db;

public class RelationshipType {

    private final String name;

    public RelationshipType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
