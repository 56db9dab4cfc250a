/*
 * Raised when required procedure parameters are absent; Proc passes every missing name at once in
 * the list.
 */
package com.lanvebex.i3dx.mql.scripting;

import java.util.List;

public class ParameterMissingException extends ScriptEngineException {

	private static final String CATALOG = "INF104";
	private static final String CODE = "parameterMissing";

	ParameterMissingException(List<String> pars) {
		super(CODE, CATALOG, pars);
	}

	ParameterMissingException(String message, List<String> pars) {
		super(message, CODE, CATALOG, pars);
	}

}
