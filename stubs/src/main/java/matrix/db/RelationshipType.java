/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipType (see README: stubs/).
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
