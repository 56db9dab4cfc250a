/*
 * Runs a named, versioned TCL program through the MQL "execute program" command, passing numbered
 * request parameters as positional arguments. The optional "label" parameter names the result
 * block that receives the program's text output, or a message when a numbered parameter is
 * missing. Error text reported by the command is raised as a ScriptEngineException.
 */
package com.lanvebex.i3dx.mql.scripting;

import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class TCLScript extends Script {
    
    private String _name;
    private String _version;
    
    public TCLScript(String name,String version) {
        _name = name;
        _version = version;
    }

    @Override
    public void run(Context cntx,Map<String,String> params,ResponseWriter outputrenderer) throws ScriptEngineException {
        try {
            // The name and version are joined with a dot and bound to $1 of the command.
            final String tclFullyQualifiedName = _name + '.' + _version;
            String strMQL = "execute program $1" ;
            // Removing the label first keeps it out of the arguments and out of params.size(),
            // which sets how many numbered keys are read.
            String label = params.remove("label");
            int argnb = 1;
            List<String> arglst = new ArrayList<>();
            arglst.add(tclFullyQualifiedName);
            
            // Keys must run from "1" to n with no gaps, where n is the number of remaining
            // entries, so any extra non-numeric key makes the loop look for a number that is
            // absent. Example: {label, 1:a, 2:b} builds "execute program $1 $2 $3" with arguments
            // [name.version, a, b].
            for(int argindex=1;argindex<=params.size();argindex++) {
                String argname =String.valueOf(argindex);
            
                String argvalue = params.get(argname);
                
                if( null == argvalue ) {
                    // Parameter dont define :
                    // An error should be return
                    // and TCL is not executed .
                    try(ResultBlockWriter resultBlockWriter = outputrenderer.getResultBlockWriter(label);
                        SubResponseWriter executionCommandErrorWriter = resultBlockWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT)) {
                        executionCommandErrorWriter.write( "Input parameter not define : " + argname);
                    }
                    // The program is not executed; only the error message is written.
                    return;
                }
                // Add the argument to the list
                argnb++;
                strMQL += " $"+argnb+" ";
                arglst.add(argvalue);
            }
           
            MQLCommand mqlCommand = new MQLCommand();
            mqlCommand.executeCommand(cntx,strMQL,arglst);
            
            String resultStr = mqlCommand.getError();
            // Non-empty error text turns into an exception, so no output block is written.
            if ( null != resultStr && ! resultStr.isEmpty()) {
                throw new ScriptEngineException(resultStr, null, null, null);
            }
            
            resultStr = mqlCommand.getResult();
            
            // Return result of execution.
            try(ResultBlockWriter resultBlockWriter = outputrenderer.getResultBlockWriter(label);
                SubResponseWriter executionCommandErrorWriter = resultBlockWriter.getCmdOutputWriter(ResponseWriter.Type.PLAIN_TEXT)) {
                if ( null != resultStr && !resultStr.isEmpty() ) {
                    executionCommandErrorWriter.write(resultStr);
                }
            }
            
        } catch (Exception e) {
            // Every failure, including the exception thrown above, is wrapped in a new
            // ScriptEngineException.
            throw new ScriptEngineException(e);
        } 
    }
}
