/*
 * Stand-in for the PLM kernel's matrix.db.FlatTableRow: rows of named flat tables in the in-memory kernel
 * (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;

public class FlatTableRow {

    public enum TableKind {
        MASTERKIND
    }

    public enum TableScope {
        MASTERSCOPE
    }

    /** Checks the rows exist; the one-JVM kernel runs writers one at a time, so no lock is kept. */
    public static void lockForUpdate(Context ctx, String table, TableKind kind, String[] rowIds) throws MatrixException {
        for (String id : rowIds) {
            Kernel.Row r = Kernel.get().rows.get(id);
            if (r == null || !r.type.equals(table)) {
                throw new MatrixException("Flat table row '" + id + "' does not exist in " + table);
            }
        }
    }
}
