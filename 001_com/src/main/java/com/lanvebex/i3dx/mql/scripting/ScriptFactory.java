/*
 * Loads a named script for a tenant through MQL. It first reads the program's isjavascriptprogram
 * property, and only when that is true does it read the program code and wrap it in a JSScript.
 */
package com.lanvebex.i3dx.mql.scripting;

import java.util.Collections;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class ScriptFactory {

    public static Script getScript(Context context, String tenant, String scriptName) throws MatrixException, ScriptEngineException {
        // The program name is the tenant and script joined by a dot, for example tenant t1 and
        // script s give t1.s.
        String fqn = tenant + "." + scriptName;

        MQLCommand cmd = new MQLCommand();
        cmd.executeCommand(context, "print prog $1 select $2 dump", new String[] { fqn, "property[isjavascriptprogram].value" });
        String error = cmd.getError();

        if (error != null && !error.isEmpty()) {
            // program in error (either it doesn't exist or it returned an error) -> reported as script not found
            throw new ScriptNotFoundException(error, Collections.singletonList(fqn));
        }

        // parseBoolean is true only for "true" in any letter case, so an empty or missing property
        // value leads to IncompatibleScriptException.
        if (Boolean.parseBoolean(cmd.getResult().trim())) {
            return new JSScript(tenant, scriptName, getCode(context, fqn));
        } else {
            throw new IncompatibleScriptException("Program " + fqn + " is not js", Collections.singletonList(fqn));
        }
    }

    /**
     * Receives the dot-joined program name; an MQL error here surfaces as MatrixException, not as
     * a script exception.
     */
    private static String getCode(Context context, String tenant) throws MatrixException {
        MQLCommand cmd = new MQLCommand();
        cmd.executeCommand(context, "print prog $1 select $2 dump", new String[] { tenant, "code" });
        String error = cmd.getError();
        if (error != null && !error.isEmpty()) {
            throw new MatrixException(error);
        }
        return cmd.getResult();
    }
}
