/*
 * Script-not-found error with the fixed catalog INF100 and code scriptNotFound; the factory passes
 * the qualified program name as its single parameter.
 */
package com.lanvebex.i3dx.mql.scripting;

import java.util.List;

public class ScriptNotFoundException extends ScriptEngineException {
    private static final long serialVersionUID = 558011870244480203L;
    private static final String CATALOG = "INF100";
    private static final String CODE = "scriptNotFound";

    ScriptNotFoundException(List<String> params) {
        super(CODE, CATALOG, params);
    }

    ScriptNotFoundException(String message, List<String> params) {
        super(message, CODE, CATALOG, params);
    }

}
