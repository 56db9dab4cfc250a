/*
 * Stand-in for the PLM kernel's matrix.db.Path: an ordered chain of kernel objects (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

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

    public String getName() {
        return id;
    }

    Kernel.PathItem data() throws MatrixException {
        Kernel.PathItem p = Kernel.get().paths.get(id);
        if (p == null) {
            throw new MatrixException("Path '" + id + "' does not exist");
        }
        return p;
    }

    public void remove(Context ctx) throws MatrixException {
        Kernel.PathItem p = data();
        Kernel.get().paths.remove(id);
        Kernel.undo(ctx, () -> Kernel.get().paths.put(id, p));
    }

    public void setAttributes(Context ctx, AttributeList attributes) throws MatrixException {
        Kernel.PathItem p = data();
        for (Attribute a : attributes) {
            Kernel.get().set(ctx, p, a.getName(), a.getValue());
        }
    }

    public static PathWithSelectList getSelectPathData(Context ctx, String[] ids, StringList selects)
            throws MatrixException {
        PathWithSelectList l = new PathWithSelectList();
        for (String id : ids) {
            l.add(new PathWithSelect(new Path(id).data(), selects));
        }
        return l;
    }
}
