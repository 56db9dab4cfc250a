/*
 * Stand-in for the PLM kernel's matrix.db.Path: an ordered chain of kernel objects (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

public class Path extends ErrorObject {

    /** One element of a path: the id of what it points at and its place in the path. */
    public static class Element {
        public final int order;
        public final String id;

        public Element(int order, String id) {
            this.order = order;
            this.id = id;
        }
    }

    protected final String id;
    protected final List<Element> elements = new ArrayList<>();

    public Path(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<Element> getElements() {
        return elements;
    }
}
