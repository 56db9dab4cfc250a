/*
 * Runs a procedure's JavaScript source in a new Nashorn engine and exposes three globals to it: an
 * MQL bridge as mql, a Proc as proc, and a CompletionProcedure. Any failure during evaluation is
 * rethrown wrapped in ScriptEngineException.
 */
package com.lanvebex.i3dx.mql.scripting;

import com.lanvebex.i3dx.completion.scripting.CompletionProcedure;
import com.lanvebex.i3dx.mql.output.ResponseWriter;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import matrix.db.Context;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class JSScript extends Script {

	private final static String MQL_VARNAME = "mql";
	private final static String PROC_VARNAME = "proc";

	private final String _name;
	private final String _version;
	private final String _code;

	public JSScript(String name, String version, String code) {
		_name = name;
		_version = version;
		_code = code;
	}

	@Override
	public void run(Context c, Map<String, String> inputParams, ResponseWriter writer) throws ScriptEngineException {
		// A new engine per run keeps globals left by one run out of the next.
		final ScriptEngine runner = new NashornScriptEngineFactory().getScriptEngine();
		runner.put(MQL_VARNAME, new JSXmql(c, writer));
		// Proc gets the engine-scope bindings so that the parameters it declares become globals of
		// this script.
		Proc jsProc = new Proc(_name, _version, inputParams, writer, runner.getBindings(ScriptContext.ENGINE_SCOPE));
		runner.put(PROC_VARNAME, jsProc);
		runner.put("CompletionProcedure", new CompletionProcedure(c, jsProc));
		// The sourceURL directive names the script as name.version in stack traces, and the
		// leading newline keeps it off the last code line.
		final String sourceURL = "\n//# sourceURL=" + _name + "." + _version;
		try {
			runner.eval(_code + sourceURL);
		} catch (Exception e) {
			throw new ScriptEngineException(e);
		}
	}

}
