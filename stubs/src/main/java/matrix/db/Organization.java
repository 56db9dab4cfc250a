/*
 * Stand-in for the PLM kernel's matrix.db.Organization: the organization owning an object (see README: stubs/).
 */
package matrix.db;

public class Organization {

    private final String name;

    public Organization(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
