/*
 * Checked exception for script failures: JSScript wraps any error raised while running a script in
 * it, and Proc throws it with a message when a mandatory parameter is missing. The constructors
 * are package-private, so only classes in this package can create one.
 */
package com.lanvebex.i3dx.xmql.scripting;

public class ScriptEngineException extends Exception {

    private static final long serialVersionUID = 3840814173358792305L;

    //--------------------------------------------------------------------------

    ScriptEngineException() {
        super();
    }

    //--------------------------------------------------------------------------

    ScriptEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    //--------------------------------------------------------------------------

    ScriptEngineException(String message) {
        super(message);
    }

    //--------------------------------------------------------------------------

    ScriptEngineException(Throwable cause) {
        super(cause);
    }

    //--------------------------------------------------------------------------

}
