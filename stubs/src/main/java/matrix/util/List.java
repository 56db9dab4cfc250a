/*
 * Stand-in for the PLM kernel's matrix.util.List (see README: stubs/): a list that joins its items.
 */
package matrix.util;

public class List<E> extends java.util.ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /** The items' texts, separated by the given separator. */
    public String join(String separator) {
        java.util.StringJoiner j = new java.util.StringJoiner(separator);
        for (E e : this) {
            j.add(String.valueOf(e));
        }
        return j.toString();
    }
}
