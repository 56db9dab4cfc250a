/*
 * Script engine error with a fixed code and catalog, raised only from within this package.
 */
package com.lanvebex.i3dx.mql.scripting;

import java.util.List;

public class MQLErrorException extends ScriptEngineException {

	private static final String CATALOG = "INF103";
	private static final String CODE = "mqlError";

	MQLErrorException(List<String> pars) {
		super(CODE, CATALOG, pars);
	}

	MQLErrorException(String message, List<String> pars) {
		super(message, CODE, CATALOG, pars);
	}

}
