/*
 * Script engine error with a fixed code and catalog, passed with its parameter list to
 * ScriptEngineException; its constructors are package-private.
 */
package com.lanvebex.i3dx.mql.scripting;

import java.util.List;

public class IncompatibleScriptException extends ScriptEngineException {

	private static final String CATALOG = "INF101";
	private static final String CODE = "incompatibleScript";

	IncompatibleScriptException(List<String> pars) {
		super(CODE, CATALOG, pars);
	}

	IncompatibleScriptException(String message, List<String> pars) {
		super(message, CODE, CATALOG, pars);
	}

}
