/*
 * Stand-in for the PLM kernel's matrix.db.Person (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;

public class Person {

    private final String name;
    private Kernel.PersonData data;

    public Person(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void open(Context ctx) throws MatrixException {
        data = Kernel.get().person(name);
        if (data == null) {
            throw new MatrixException("Person '" + name + "' does not exist");
        }
    }

    public void close(Context ctx) {
        data = null;
    }

    public boolean isSystemAdmin() throws MatrixException {
        if (data == null) {
            throw new MatrixException("Person '" + name + "' is not open");
        }
        return data.systemAdmin;
    }

    /** The stand-in makes no difference between system and business administrators. */
    public boolean isBusinessAdmin() throws MatrixException {
        return isSystemAdmin();
    }
}
