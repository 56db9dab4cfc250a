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
        public final String PhysicalId;

        public Element(int order, String id) {
            this.order = order;
            this.id = id;
            this.PhysicalId = id;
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

    /** The paths owned by the given objects and connections: the in-memory kernel keeps no paths, so there are none. */
    public static List<PathWithSelect> getPathsOfOwners(Context ctx, List<String> ownerIds, matrix.util.StringList selects) {
        return new ArrayList<>();
    }

    public void setAttributeValues(Context ctx, AttributeList attributes) throws matrix.util.MatrixException {
        throw new matrix.util.MatrixException("Path '" + id + "' does not exist");
    }

    public void modifyPath(Context ctx, int[] positions, Element[] elements) throws matrix.util.MatrixException {
        throw new matrix.util.MatrixException("Path '" + id + "' does not exist");
    }
}
