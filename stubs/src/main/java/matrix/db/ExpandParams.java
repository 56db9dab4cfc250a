/*
 * Stand-in for the PLM kernel's matrix.db.ExpandParams: a one-level expansion of one object built step by
 * step (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class ExpandParams {

    public enum ExpandDirection { FROM, TO, BOTH }

    private String id;
    private ExpandDirection direction = ExpandDirection.BOTH;
    private StringList busSelects = new StringList();
    private StringList relSelects = new StringList();
    private String relPattern = "*";
    private String relWhere = "";

    public static ExpandParams getParams() {
        return new ExpandParams();
    }

    public ExpandParams setId(String id) {
        this.id = id;
        return this;
    }

    public ExpandParams setDirection(ExpandDirection direction) {
        this.direction = direction;
        return this;
    }

    /**
     * The level is ignored and exec always expands one level in this stub, unlike the kernel,
     * which recurses to it.
     */
    public ExpandParams setRecurse(short level) {
        return this;
    }

    public ExpandParams setRelPattern(String relPattern) {
        this.relPattern = relPattern;
        return this;
    }

    public ExpandParams setRelWhere(String relWhere) {
        this.relWhere = relWhere;
        return this;
    }

    public ExpandParams setBusSelects(StringList selects) {
        this.busSelects = selects;
        return this;
    }

    public ExpandParams setRelSelects(StringList selects) {
        this.relSelects = selects;
        return this;
    }

    public ExpansionIterator exec(Context ctx) throws MatrixException {
        boolean to = direction != ExpandDirection.FROM;
        boolean from = direction != ExpandDirection.TO;
        return new ExpansionIterator(new BusinessObject(id).expandSelect(ctx, relPattern, "*", busSelects, relSelects, to, from,
                (short) 1, "", relWhere).getRelationships());
    }
}
