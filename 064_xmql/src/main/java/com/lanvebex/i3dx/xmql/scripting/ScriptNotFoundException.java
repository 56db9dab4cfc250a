/*
 * Thrown by ScriptFactory when the program lookup reports an MQL error. It extends
 * ScriptEngineException, so callers catching that type also catch it.
 */
package com.lanvebex.i3dx.xmql.scripting;

public class ScriptNotFoundException extends ScriptEngineException {
    private static final long serialVersionUID = 558011870244480203L;

    ScriptNotFoundException() {
        super();
    }

    ScriptNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    ScriptNotFoundException(String message) {
        super(message);
    }

    ScriptNotFoundException(Throwable cause) {
        super(cause);
    }
}
