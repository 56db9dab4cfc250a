/*
 * Base for runnable procedures: run gets a database context, the named input values and the
 * response writer, and reports failure as ScriptEngineException.
 */
package com.lanvebex.i3dx.mql.scripting;

import com.lanvebex.i3dx.mql.output.ResponseWriter;

import java.util.Map;

import matrix.db.Context;

public abstract class Script {

	public abstract void run(final Context c, final Map<String, String> inputParams, final ResponseWriter writer)
			throws ScriptEngineException;
}
