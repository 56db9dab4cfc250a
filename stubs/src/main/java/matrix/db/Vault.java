/*
 * Stand-in for the PLM kernel's matrix.db.Vault: a vault named by its name (see README: stubs/).
 */
package matrix.db;

public class Vault {

    private final String name;

    public Vault(String name) {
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
