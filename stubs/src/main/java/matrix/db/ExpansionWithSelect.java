/*
 * Stand-in for the PLM kernel's matrix.db.ExpansionWithSelect: the connections one level around an
 * object of the in-memory kernel, with their selects and their far ends (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class ExpansionWithSelect {

    private final RelationshipWithSelectList relationships = new RelationshipWithSelectList();

    /** Connections of the given type from (getFrom) or to (getTo) the object whose far end and
     *  connection pass the patterns and where clauses. */
    ExpansionWithSelect(Kernel.Bus b, String relPattern, String typePattern, StringList objectSelects,
            StringList relSelects, boolean getTo, boolean getFrom, String objectWhere, String relWhere)
            throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            MQLRun.Where ow = objectWhere == null || objectWhere.isBlank() ? null : new MQLRun.Where(objectWhere);
            MQLRun.Where rw = relWhere == null || relWhere.isBlank() ? null : new MQLRun.Where(relWhere);
            for (Kernel.Conn c : k.connections.values()) {
                Kernel.Bus far = getFrom && c.from == b ? c.to : getTo && c.to == b ? c.from : null;
                if (far != null && MQLRun.Where.globList(relPattern, c.type) && MQLRun.Where.globList(typePattern, far.type)
                        && (ow == null || ow.test(far)) && (rw == null || rw.test(c))) {
                    RelationshipWithSelect r = new RelationshipWithSelect(c, relSelects);
                    r.target = new BusinessObjectWithSelect(far, objectSelects);
                    relationships.add(r);
                }
            }
        }
    }

    public RelationshipWithSelectList getRelationships() {
        return relationships;
    }
}
