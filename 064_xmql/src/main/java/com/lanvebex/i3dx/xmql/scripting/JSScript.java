/*
 * Runs a JavaScript source string in a new engine found by the application/javascript MIME type,
 * with two globals bound: mql, a JSXmql that runs MQL and transactions on the given context, and
 * proc, a Proc giving access to the input parameters and the response writer.
 */
package com.lanvebex.i3dx.xmql.scripting;

import com.lanvebex.i3dx.xmql.output.ResponseWriter;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import matrix.db.Context;

public class JSScript extends Script {

    private static final String MQL_VARNAME  = "mql";
    private static final String PROC_VARNAME = "proc";

    private String _code;

    //--------------------------------------------------------------------------
    public JSScript(String code) {
        _code = code;
    }

    //--------------------------------------------------------------------------
    @Override
    public void run(Context context, Map<String,String> inputParams, ResponseWriter writer) throws ScriptEngineException {
        try {
            ScriptEngine jsEngine = new ScriptEngineManager().getEngineByMimeType("application/javascript");
            jsEngine.put(MQL_VARNAME,  new JSXmql(context, writer));
            // proc gets the engine-scope bindings so that declareParameters can define declared
            // parameters as script globals.
            jsEngine.put(PROC_VARNAME, new Proc(inputParams, writer, jsEngine.getBindings(ScriptContext.ENGINE_SCOPE)));
            jsEngine.eval(_code);
        } catch (Exception e) {
            throw new ScriptEngineException(e);
        }
    }

}
