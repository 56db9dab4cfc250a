/*
 * Stand-in for the PLM kernel's matrix.db.FlatTableRowParams: adds or changes one flat-table row
 * (see README: stubs/).
 */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class FlatTableRowParams {

    private String table;
    private String rowuuid;
    private final Map<String, String> columns = new LinkedHashMap<>();

    public static FlatTableRowParams getParams() {
        return new FlatTableRowParams();
    }

    public FlatTableRowParams setFlatTableTypeName(String table) {
        this.table = table;
        return this;
    }

    public FlatTableRowParams setTableKind(FlatTableRow.TableKind kind) {
        return this;
    }

    public FlatTableRowParams setRowuuid(String rowuuid) {
        this.rowuuid = rowuuid;
        return this;
    }

    public FlatTableRowParams addColumn(String name, String value) {
        columns.put(name, value);
        return this;
    }

    public FlatTableRowWithSelect create(Context ctx, StringList selects) throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            return new FlatTableRowWithSelect(k.addRow(ctx, table, columns), selects);
        }
    }

    public FlatTableRowWithSelect modify(Context ctx, StringList selects) throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            Kernel.Row r = k.rows.get(rowuuid);
            if (r == null || !r.type.equals(table)) {
                throw new MatrixException("Flat table row '" + rowuuid + "' does not exist in " + table);
            }
            for (Map.Entry<String, String> e : columns.entrySet()) {
                k.set(ctx, r, e.getKey(), e.getValue());
            }
            return new FlatTableRowWithSelect(r, selects);
        }
    }
}
