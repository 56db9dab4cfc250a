/*
 * Stand-in for the PLM kernel's matrix.util.MQLExecWithBindParams: runs one MQL command whose ${name}
 * words take bound values and gives its selects by name (see README: stubs/).
 */
package matrix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class MQLExecWithBindParams {

    private String cmd = "";
    private final Map<String, String> args = new LinkedHashMap<>();
    private String[] selects = new String[0];

    public static MQLExecWithBindParams getParams() {
        return new MQLExecWithBindParams();
    }

    public MQLExecWithBindParams setCmd(String cmd) {
        this.cmd = cmd;
        return this;
    }

    /** Names and values, one after the other. */
    public MQLExecWithBindParams setArgsMap(String[] namesAndValues) {
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            args.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return this;
    }

    public MQLExecWithBindParams setSelects(String[] selects) {
        this.selects = selects;
        return this;
    }

    public Map<String, Object> exec(Context ctx) throws MatrixException {
        List<String> values = new ArrayList<>();
        String text = cmd;
        for (Map.Entry<String, String> e : args.entrySet()) {
            values.add(e.getValue());
            text = text.replace("${" + e.getKey() + "}", "$" + values.size());
        }
        StringBuilder sel = new StringBuilder();
        for (String s : selects) {
            values.add(s);
            sel.append(" $").append(values.size());
        }
        MQLCommand mql = new MQLCommand();
        if (!mql.executeCommand(ctx, text + (selects.length > 0 ? " select" + sel + " dump \u0001" : ""), values)) {
            throw new MatrixException(mql.getError());
        }
        String[] parts = mql.getResult().split("\u0001", -1);
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < selects.length; i++) {
            out.put(selects[i], i < parts.length ? parts[i] : "");
        }
        return out;
    }
}
