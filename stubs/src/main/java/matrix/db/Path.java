/*
 * Stand-in for the PLM kernel's matrix.db.Path: an ordered chain of kernel objects (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Path extends ErrorObject<Path> {

    /** One element of a path: the id of what it points at and its place in the path. */
    public static class Element {
        public final int order;
        public final String id;
        public final String PhysicalId;

        public Element(int order, String id) {
            this.order = order;
            this.id = id;
            // PhysicalId copies the id here, so the two never differ, unlike the kernel, where a
            // physical id is a separate value.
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

    /** The paths owned by the given objects and connections, with the values of a selection. */
    public static List<PathWithSelect> getPathsOfOwners(Context ctx, List<String> ownerIds, StringList selects) {
        List<PathWithSelect> l = new ArrayList<>();
        synchronized (Kernel.get()) {
            for (Kernel.PathItem p : Kernel.get().paths.values()) {
                if (ownerIds.contains(p.owner)) {
                    l.add(new PathWithSelect(p, selects));
                }
            }
        }
        return l;
    }

    public void setAttributeValues(Context ctx, AttributeList attributes) throws MatrixException {
        setAttributes(ctx, attributes);
    }

    /** Points the elements at the given positions at the given elements' ids. */
    public void modifyPath(Context ctx, int[] positions, Element[] newElements) throws MatrixException {
        Kernel.PathItem p = data();
        List<String> old = new ArrayList<>(p.elements);
        for (int i = 0; i < positions.length; i++) {
            p.elements.set(positions[i], newElements[i].id);
        }
        Kernel.undo(ctx, () -> {
            p.elements.clear();
            p.elements.addAll(old);
        });
    }
}
