/*
 * Stand-in for the PLM kernel's matrix.db.FlatTableRowQueryParams: finds the rows of a flat table that
 * meet a where clause (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;

public class FlatTableRowQueryParams {

    private String table;
    private String where = "";
    private String[] whereParams = new String[0];
    private List<String> selects = new ArrayList<>();

    public static FlatTableRowQueryParams getParams() {
        return new FlatTableRowQueryParams();
    }

    public FlatTableRowQueryParams setFlatTableName(String table) {
        this.table = table;
        return this;
    }

    public FlatTableRowQueryParams setTableScope(FlatTableRow.TableScope scope) {
        return this;
    }

    public FlatTableRowQueryParams setWhereExpression(String where) {
        this.where = where;
        return this;
    }

    public FlatTableRowQueryParams setWhereParams(String[] params) {
        whereParams = params;
        return this;
    }

    public FlatTableRowQueryParams setSelectStatements(String[] selects) {
        this.selects = Arrays.asList(selects);
        return this;
    }

    public FlatTableRowQueryParams setSelectStatements(List<String> selects) {
        this.selects = selects;
        return this;
    }

    public FlatTableRowQueryIterator exec(Context ctx) throws MatrixException {
        Kernel k = Kernel.get();
        List<FlatTableRowWithSelect> found = new ArrayList<>();
        synchronized (k) {
            MQLRun.Where w = where.isEmpty() ? null : new MQLRun.Where(where, whereParams);
            for (Kernel.Row r : k.rows.values()) {
                if (r.type.equals(table) && (w == null || w.test(r))) {
                    found.add(new FlatTableRowWithSelect(r, selects));
                }
            }
        }
        return new FlatTableRowQueryIterator(found);
    }
}
