/*
 * Stand-in for the PLM kernel's ownership of a connection: owner, organization and project names, in that order
 * (see README: stubs/).
 */
package matrix.db;

public class Ownership {

    private final String[] names;

    Ownership(String... names) {
        this.names = names;
    }

    public String[] getNames() {
        return names;
    }
}
