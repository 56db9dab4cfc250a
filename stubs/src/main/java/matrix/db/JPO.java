/*
 * Stand-in for the PLM kernel's Java program objects (matrix.db.JPO). The kernel stand-in holds no
 * compiled programs, so invoking one is refused with the program named (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;

public class JPO {

    public static String[] packArgs(Object args) {
        return new String[] { String.valueOf(args) };
    }

    public static Object invoke(Context ctx, String program, String[] init, String method, String[] args,
            Class<?> returnType) throws MatrixException {
        throw new MatrixException("Program '" + program + "' (method " + method + ") cannot run in the kernel stand-in");
    }
}
