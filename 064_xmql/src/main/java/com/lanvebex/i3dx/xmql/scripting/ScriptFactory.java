package com.lanvebex.i3dx.xmql.scripting;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Factory class to create scripts given a program name and version, all input
 * parameter will be pass to the program
 */
public class ScriptFactory {

    /**
     * Create the script corresponding to the program and version given ar input
     * parameter.<br>
     * The type (TCL or JS) is read from the program's "ismqlprogram" flag and
     * "isjavascriptprogram" property.
     * 
     * @param context     the context used to get program
     * @param programName name of the program to run
     * @param version     version of the program
     * @return the script associate to program and version
     * @throws MatrixException       if an error is occurs during program extraction
     * @throws ScriptEngineException if the program is not found or of an unknown type
     */
    public static Script getScript(Context context, String programName, String version) throws MatrixException, ScriptEngineException {
        // Programs are addressed as "name.version", e.g. "myProg" and "2" give "myProg.2";
        // TCLScript rebuilds the same form.
        String program = programName + '.' + version;

        StringBuilder query = new StringBuilder().append("print prog $1");
        query.append(" select $2 $3 dump");
        String[] args = { program, "ismqlprogram", "property[isjavascriptprogram].value" };
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, query.toString(), args);
        String error = mql.getError();
        if (error != null && !error.isEmpty()) {
            // A lookup error is reported as not found, so callers can tell a missing program apart
            // from other engine errors.
            throw new ScriptNotFoundException(error);
        }
        String result = mql.getResult();
        // The dump output is comma separated in select order: first the mql flag, then the
        // javascript property value.
        String[] tokens = result.split(",");
        // A missing or non "true" token reads as false, so an absent property never selects a
        // type.
        boolean tcl = (tokens.length >= 1) && Boolean.parseBoolean(tokens[0].trim());
        boolean js = (tokens.length >= 2) && Boolean.parseBoolean(tokens[1].trim());

        // The JS check comes first, so a program flagged both ways runs as JavaScript.
        if (js) {
            // Only JS scripts need the code fetched here; TCL programs are executed by name on the
            // server.
            String code = getCode(context, program);

            return new JSScript(code);
        }
        else if (tcl) {
            return new TCLScript(programName, version);
        }
        else {
            throw new ScriptEngineException("Program " + program + " is not js or tcl");
        }
    }

    private static String getCode(Context context, String program) throws MatrixException {
        StringBuilder query = new StringBuilder().append("print prog $1");
        query.append(" select $2 dump");
        String[] args = { program, "code" };
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, query.toString(), args);
        String error = mql.getError();
        if (error != null && !error.isEmpty()) {
            // Unlike a failed type lookup, a failed code read surfaces as a plain MatrixException.
            throw new MatrixException(error);
        }

        return mql.getResult();
    }
}
