/*
 * Runs a JavaScript trigger's source in a new Nashorn engine and calls one named function in it,
 * returning that function's integer result. Each run binds prototype objects for business objects,
 * relationships, paths and queries, plus a logger, an MQL helper and a require function, all
 * sharing the given Context and one string writer made for that run. Subclasses can add bindings
 * in buildScriptEngineEnvironment, which runs after the standard bindings and before evaluation,
 * so it can also replace them. Any failure is logged and rethrown as a RuntimeException.
 */
package com.lanvebex.i3dx.mql.scripting.trigger;

import com.lanvebex.i3dx.mql.output.StringResponseWriter;
import com.lanvebex.i3dx.mql.scripting.jsdk.JSBusinessObjectPrototype;
import com.lanvebex.i3dx.mql.scripting.jsdk.JSPathPrototype;
import com.lanvebex.i3dx.mql.scripting.jsdk.JSPathQueryPrototype;
import com.lanvebex.i3dx.mql.scripting.jsdk.JSQueryPrototype;
import com.lanvebex.i3dx.mql.scripting.jsdk.JSRelationshipPrototype;
import com.lanvebex.i3dx.mql.scripting.jsdk.JSRelationshipQueryPrototype;
import com.lanvebex.i3dx.mql.scripting.jsdk.JSRequire;

import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornException;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSTriggerScript {
  private final String _name;
  private final String _version;
  private final String _code;

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSTriggerScript.class);

  public JSTriggerScript(String name, String version, String code) {

    this._name = name;
    this._version = version;
    this._code = code;
  }



  /**
   * Called once per run after the standard bindings are set; this base version adds nothing.
   */
  public void buildScriptEngineEnvironment(ScriptEngine scriptEngineParam) {
    // children should implement this
  }

  public int run(Context context, String funcName, List<String> arguments)
      throws ScriptException, MatrixException, NoSuchMethodException {

    // The writer is closed when the run ends, whether the function returns or throws.
    try (StringResponseWriter writer = new StringResponseWriter()) {
      ScriptEngineManager sem = new ScriptEngineManager();
      ScriptEngine scriptEngine = sem.getEngineByName("nashorn");
      scriptEngine.put("BusinessObject", new JSBusinessObjectPrototype(context));
      scriptEngine.put("Relationship", new JSRelationshipPrototype(context));

      scriptEngine.put("Path", new JSPathPrototype(context));
      scriptEngine.put("Query", new JSQueryPrototype(context));
      scriptEngine.put("RelationshipQuery", new JSRelationshipQueryPrototype(context));
      scriptEngine.put("PathQuery", new JSPathQueryPrototype(context));


      scriptEngine.put("proc", new Proc(this._name, this._version));
      scriptEngine.put("mql", new TriggerJSXmql(context, writer));
      scriptEngine.put("require", new JSRequire(context, writer));


      buildScriptEngineEnvironment(scriptEngine);

      // specify sourceURL to nice stack backtrace
      String postfix = "\n//# sourceURL=" + this._name + "." + this._version;
      // Evaluating first defines the script's top-level functions so they can be invoked next; the
      // appended sourceURL makes stack traces name the script as name.version.
      scriptEngine.eval(this._code + postfix);

      // The list elements become the function's positional parameters; the result is cast to
      // Integer, so any other return type raises ClassCastException, which the catch below wraps.
      return (int) ((Invocable) scriptEngine).invokeFunction(funcName, arguments.toArray());
    } catch (Throwable cause) { // NOSONAR we want to catch all we can
      LOGGER.catching(cause);
      String scriptStackString = NashornException.getScriptStackString(cause);

      // The string is empty when the cause has no script frames, and then the cause is wrapped
      // without a message.
      if (!scriptStackString.isEmpty()) {
        throw new RuntimeException(scriptStackString, cause);
      }

      throw new RuntimeException(cause);
    }

  }

}
