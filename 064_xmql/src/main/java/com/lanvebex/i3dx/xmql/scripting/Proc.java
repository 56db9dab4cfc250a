/*
 * Bound as proc in scripts that JSScript runs. declareParameters checks the request's input
 * parameters against the names a script declares, defines each declared name as a script global
 * through the engine bindings, and returns the values in a Parameters object. log passes script
 * messages to the jsproc logger, and write emits a result block of plain text to the same response
 * writer that JSXmql writes to.
 */
package com.lanvebex.i3dx.xmql.scripting;

import com.lanvebex.i3dx.xmql.output.ResponseWriter;
import com.lanvebex.i3dx.xmql.output.ResultBlockWriter;
import com.lanvebex.i3dx.xmql.output.SubResponseWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;

public class Proc {

    private static final Logger LOGGER = Logger.getLogger("jsproc");

    private final Map<String,String>  _inputParams;
    private final ResponseWriter _writer;
    private final Bindings       _bindings;

    //--------------------------------------------------------------------------

    Proc(Map<String,String> inputParams, ResponseWriter writer, Bindings bindings) {
        _inputParams = inputParams;
        _writer      = writer;
        _bindings    = bindings;
    }

    //--------------------------------------------------------------------------

    public Parameters declareParameters(List<String> mandatory) throws ScriptEngineException {
        return declareParameters(mandatory, null);
    }

    //--------------------------------------------------------------------------

    public Parameters declareParameters(List<String> mandatory, List<String> optional) throws ScriptEngineException {
        // Only declared names reach the returned map; undeclared input parameters are dropped.
        Map<String,String> params = new HashMap<>(_inputParams.size());
        // mandatory parameters
        for ( String name: mandatory ) {
            String value = _inputParams.get(name);
            if ( value == null ) {
                // The first missing mandatory name ends the call; bindings already set for earlier
                // names stay set.
                throw new ScriptEngineException("Mandatory parameter "+name+" is missing");
            } else {
                params.put(name, value);
                _bindings.put(name, value);
            }
        }
        // optional parameters
        if ( optional != null ) {
            for (String name: optional) {
                String value = _inputParams.get(name);
                // An absent optional parameter is still bound, as null, so the name is defined in
                // the script, but it is left out of the returned map.
                _bindings.put(name, value);
                if ( value != null ) {
                    params.put(name, value);
                }
            }
        }
        return new Parameters(params);
    }

    //--------------------------------------------------------------------------

    public void log(String level, String str) {
        // Level.parse takes a level name such as "FINE" or a number, and throws
        // IllegalArgumentException for anything else.
        LOGGER.log(Level.parse(level), str);
    }

    //--------------------------------------------------------------------------

    public void write(String qname, String dataOut, String dataErr) throws Exception {
        // A null dataOut or dataErr opens no output or error stream in the block.
        try (ResultBlockWriter rbw = _writer.getResultBlockWriter(qname)) {
            if ( dataOut != null ) {
                try (SubResponseWriter rw = rbw.getCmdOutputWriter(ResponseWriter.Type.PLAIN_TEXT)) {
                    rw.append(dataOut);
                }
            }
            if ( dataErr != null ) {
                try (SubResponseWriter rw = rbw.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT)) {
                    rw.append(dataErr);
                }
            }
        }
    }

    //--------------------------------------------------------------------------

}
