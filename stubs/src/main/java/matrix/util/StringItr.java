/*
 * Stand-in for the PLM kernel's matrix.util.StringItr: walks a StringList, next() moving to the
 * following entry and obj() giving it (see README: stubs/).
 */
package matrix.util;

public class StringItr {

    private final StringList list;
    private int index = -1;

    public StringItr(StringList list) {
        this.list = list;
    }

    public boolean next() {
        return ++index < list.size();
    }

    public String obj() {
        return list.get(index);
    }
}
