/*
 * Stand-in for the PLM kernel's matrix.db.RelationshipWithSelect: one step of an expansion (see README: stubs/).
 */
package matrix.db;

public class RelationshipWithSelect {

    private final String name;
    private final BusinessObjectWithSelect target;

    RelationshipWithSelect(Kernel.Rel r, BusinessObjectWithSelect target) {
        this.name = r.type;
        this.target = target;
    }

    public String getTypeName() {
        return name;
    }

    public BusinessObjectWithSelect getTarget() {
        return target;
    }
}
