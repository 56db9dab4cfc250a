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

    public StringList(int size) {
        super(size);
    }

    public StringList(String value) {
        add(value);
    }

    public StringList(Collection<String> c) {
        super(c);
    }

    public StringList(String[] a) {
        super(java.util.Arrays.asList(a));
    }

    public static StringList create(String... a) {
        return new StringList(a);
    }

    public java.util.List<String> toList() {
        return new java.util.ArrayList<>(this);
    }

    public java.util.List<String> getTypedList() {
        return this;
    }

    public void addElement(String s) {
        add(s);
    }

    public String lastElement() {
        return get(size() - 1);
    }

    public String firstElement() {
        return get(0);
    }

    public String elementAt(int i) {
        return get(i);
    }

    public String getElement(int index) {
        return get(index);
    }

    public static StringList create(java.util.Collection<String> c) {
        return new StringList(c);
    }
}
