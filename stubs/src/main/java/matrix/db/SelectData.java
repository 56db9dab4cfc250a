/*
 * Part of the PLM kernel stand-in: the values of a selection on one kernel item, as the *WithSelect
 * classes give them (see README: stubs/).
 */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import matrix.util.StringList;

final class SelectData {

    final Map<String, StringList> values = new LinkedHashMap<>();

    SelectData(Object item, List<String> selects) {
        synchronized (Kernel.get()) {
            for (String s : selects) {
                List<String> v = MQLRun.Select.each(Kernel.get(), item, s);
                values.put(s, v.isEmpty() ? null : new StringList(v)); // no value: null, as the kernel gives
            }
        }
    }

    String first(String select) {
        StringList v = values.get(select);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    Vector<String> keys() {
        return new Vector<>(values.keySet());
    }
}
