/*
 * An exception that carries an optional error code, catalog and list of diagnostic parameters, and
 * whose getMessage renders these together with the base message as one JSON object.
 */
package com.lanvebex.i3dx.mql.scripting;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.List;

public class ScriptEngineException extends Exception {
    private static final long serialVersionUID = 3840814173358792305L;
    String code;
    String catalog;
    List<String> params;

    /**
     * The cause-only form leaves code, catalog and params null, so getMessage shows only MESSAGE,
     * which Java fills from the cause's toString.
     */
    ScriptEngineException(Throwable e) {
        super(e);
    }

    ScriptEngineException(String message, String code, String catalog, List<String> params) {
        super(message);
        this.code = code;
        this.catalog = catalog;
        this.params = params;
    }

    ScriptEngineException(String code, String catalog, List<String> params) {
        super();

        this.code = code;
        this.catalog = catalog;
        this.params = params;
    }

    @Override
    public String getMessage() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        JsonArrayBuilder array = Json.createArrayBuilder();

        // Each key is added only when its value is present; for example, catalog INF100, code
        // scriptNotFound and params [t1.s] with no message give
        // {"ERRORCATALOG":"INF100","ERRORCODE":"scriptNotFound","DIAGNOSTICPARAM":["t1.s"]}.
        if (catalog != null) {
            builder.add("ERRORCATALOG", catalog);
        }
        if (code != null) {
            builder.add("ERRORCODE", code);
        }

        if (params != null && !params.isEmpty()) {
            params.forEach(array::add);
            builder.add("DIAGNOSTICPARAM", array);
        }

        String message = super.getMessage();
        if (message != null) {
            builder.add("MESSAGE", message);
        }
        return builder.build().toString();
    }
}
