/*
 * Stand-in for the PLM kernel's matrix.util.MatrixException (see README: stubs/).
 */
package matrix.util;

public class MatrixException extends Exception {

    private static final long serialVersionUID = 1L;

    public MatrixException() {
        super();
    }

    public MatrixException(String message) {
        super(message);
    }

    public MatrixException(String message, Throwable cause) {
        super(message, cause);
    }

    public MatrixException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /** The kernel's message text of this exception. */
    public String getMessages() {
        return getMessage();
    }

    /** The exception itself when it is a MatrixException, else one that wraps it. */
    public static MatrixException wrapIfNeeded(Exception e) {
        return e instanceof MatrixException m ? m : new MatrixException(e);
    }
}
