/*
 * Stand-in for the PLM kernel's matrix.db.PathQueryIterator: the paths a path query found
 * (see README: stubs/).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class PathQueryIterator implements AutoCloseable {

    private final Iterator<PathWithSelect> it;

    PathQueryIterator(List<PathWithSelect> found) {
        it = found.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public PathWithSelect next() {
        return it.next();
    }

    /**
     * A no-op here, unlike the kernel, where close ends the query.
     */
    @Override
    public void close() {
    }
}
