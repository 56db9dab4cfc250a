/*
 * Runs a stored TCL program with an MQL "execute program" command whose parameters are
 * "name.version", then the argument map's values for keys "1" to "n" in order. The result goes as
 * plain text into a labelled result block of the response writer. If a key is missing, an error
 * block is written instead and nothing runs.
 */
package com.lanvebex.i3dx.xmql.scripting;

import com.lanvebex.i3dx.xmql.output.ResponseWriter;
import com.lanvebex.i3dx.xmql.output.ResultBlockWriter;
import com.lanvebex.i3dx.xmql.output.SubResponseWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Class to run TCL program as MQL script. <br>
 * This class will call program with input parameters given.
 */
public class TCLScript extends Script {
    private String _name;
    private String _version;

    /**
     * Create a new tcl script to run the tcl program {@code name} with version
     * {@code version}
     * 
     * @param name    the name of the program to run
     * @param version the version of the program to run
     */
    public TCLScript(String name, String version) {
        _name = name;
        _version = version;
    }

    @Override
    public void run(Context context, Map<String, String> args, ResponseWriter writer) throws ScriptEngineException {
        try {
            String program = _name + '.' + _version;
            StringBuilder query = new StringBuilder().append("execute program $1");

            // Taking the label out of the caller's map leaves only positional entries, so the map
            // size counts the parameters.
            String label = args.remove("label");
            // $1 holds the program name, so parameter placeholders start at $2.
            int cmpt = 1;
            List<CharSequence> params = new ArrayList<>();
            params.add(program);

            int nbParam = args.size();
            // Keys must run from "1" to "n" with no gap; e.g. keys 1, 2 and 4 give size 3, key "3"
            // is absent, and the error path runs.
            for (int i = 1; i <= nbParam; i++) {
                String arg = String.valueOf(i);
                String value = args.get(arg);
                if (null != value) {
                    query.append(" $");
                    query.append(++cmpt);
                    query.append(" ");
                    params.add(value);
                }
                else {
                    // Writes an error naming the missing key, then returns without executing the
                    // program.
                    try (ResultBlockWriter rbw = writer.getResultBlockWriter(label);) {
                        try (SubResponseWriter sub = rbw.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);) {
                            sub.write(new StringBuilder().append("Input parameter not define : ").append(arg).toString());
                        }
                    }

                    return;
                }
            }

            MQLCommand mql = new MQLCommand();
            mql.executeCommand(context, query.toString(), params);
            String error = mql.getError();
            if (error != null && !error.isEmpty()) {
                throw new ScriptEngineException(error);
            }

            String result = mql.getResult();
            // The output block is opened even when the result is empty, so the label still appears
            // with no text.
            try (ResultBlockWriter rbw = writer.getResultBlockWriter(label); SubResponseWriter sub = rbw.getCmdOutputWriter(ResponseWriter.Type.PLAIN_TEXT);) {
                if (null != result && !result.isEmpty()) {
                    sub.write(result);
                }

            }
        }
        catch (Exception e) {
            // Every failure, including the ScriptEngineException thrown for an MQL error, is
            // wrapped in a new ScriptEngineException.
            throw new ScriptEngineException(e);
        }
    }
}
