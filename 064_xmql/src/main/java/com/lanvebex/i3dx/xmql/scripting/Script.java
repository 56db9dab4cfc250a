/*
 * Base type for a runnable script: run executes it against a database context with the request's
 * input parameters, writing to the response writer.
 */
package com.lanvebex.i3dx.xmql.scripting;

import com.lanvebex.i3dx.xmql.output.ResponseWriter;

import java.util.Map;

import matrix.db.Context;

public abstract class Script {

    public abstract void run(Context context, Map<String,String> inputParams, ResponseWriter writer) throws ScriptEngineException;

}
