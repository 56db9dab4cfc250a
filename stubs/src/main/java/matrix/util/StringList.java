/*
 * Stand-in for the PLM kernel's matrix.util.StringList: a list of strings (see README: stubs/).
 */
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public StringList() {
    }

    public StringList(int capacity) {
        super(capacity);
    }

    public StringList(String value) {
        add(value);
    }

    public StringList(Collection<String> values) {
        super(values);
    }

    public void addElement(String value) {
        add(value);
    }

    public String elementAt(int i) {
        return get(i);
    }
}
