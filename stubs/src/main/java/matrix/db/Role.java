/*
 * Stand-in for the PLM kernel's matrix.db.Role: the project (collaborative space) owning an object (see README: stubs/).
 */
package matrix.db;

public class Role {

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
