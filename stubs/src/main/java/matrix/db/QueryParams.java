/*
 * Stand-in for the PLM kernel's matrix.db.QueryParams: a business object query built step by step; the
 * where mask's ${name} places take the values given by name, as parameters (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryParams {

    private String type = "*";
    private String vault = "*";
    private StringList selects = new StringList();
    private String whereMask = "";
    private final Map<String, String> whereParams = new LinkedHashMap<>();
    private StringList ids;

    public static QueryParams getParams() {
        return new QueryParams();
    }

    public QueryParams setTypePattern(String type) {
        this.type = type;
        return this;
    }

    public QueryParams setVaultPattern(String vault) {
        this.vault = vault;
        return this;
    }

    public QueryParams setSelectStatements(StringList selects) {
        this.selects = selects;
        return this;
    }

    public QueryParams setSelectStatements(String[] selects) {
        return setSelectStatements(new StringList(selects));
    }

    public QueryParams setWhereMask(String mask) {
        this.whereMask = mask;
        return this;
    }

    public QueryParams setWhereParams(String name, String value) {
        whereParams.put(name, value);
        return this;
    }

    /** Only these objects (by id). */
    public QueryParams setIds(StringList ids) {
        this.ids = ids;
        return this;
    }

    public QueryIterator exec(Context ctx) throws MatrixException {
        List<String> values = new ArrayList<>();
        String text = whereMask;
        for (Map.Entry<String, String> e : whereParams.entrySet()) {
            values.add(e.getValue());
            String ref = "$" + values.size();
            text = text.replace("'${" + e.getKey() + "}'", ref).replace("${" + e.getKey() + "}", ref);
        }
        Kernel k = Kernel.get();
        List<BusinessObjectWithSelect> found = new ArrayList<>();
        synchronized (k) {
            MQLRun.Where w = text.isBlank() ? null : new MQLRun.Where(text, values.toArray(new String[0]));
            for (Kernel.Bus b : k.objects.values()) {
                if ((ids == null || ids.contains(b.id)) && MQLRun.Where.globList(type, b.type)
                        && MQLRun.Where.globList(vault, b.vault) && (w == null || w.test(b))) {
                    found.add(new BusinessObjectWithSelect(b, selects));
                }
            }
        }
        return new QueryIterator(found);
    }
}
