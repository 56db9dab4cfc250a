/*
 * Stand-in for the PLM kernel's matrix.db.ErrorObject: the base of kernel objects (see README: stubs/).
 */
package matrix.db;

public class ErrorObject<T> {

    /** The name of the object, where it has one. */
    public String getName() {
        return null;
    }

    public void open(Context ctx) throws matrix.util.MatrixException {
    }

    /** A select result; only objects read with selects hold any. */
    public String getSelectData(String select) {
        return null;
    }
}
