/*
 * Stand-in for the PLM kernel's matrix.util.StringList: a list of strings (see README: stubs/).
 */
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public StringList() {
        super();
    }

    public StringList(Collection<String> values) {
        super(values);
    }
}
