/*
 * Stand-in for the PLM kernel's matrix.util.SelectList: the list of selects a query answers (see README: stubs/).
 */
package matrix.util;

public class SelectList extends StringList {

    public void addAttribute(String attribute) {
        add("attribute[" + attribute + "]");
    }

    public void addName() {
        add("name");
    }

    public void addDescription() {
        add("description");
    }
}
