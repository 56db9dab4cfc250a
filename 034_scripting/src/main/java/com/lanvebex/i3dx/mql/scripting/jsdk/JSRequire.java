/*
 * Implements a script-side `require(name, extension)`. It fetches a stored program's code through
 * MQL, checks that the program is marked as JavaScript, and evaluates it in a new Nashorn engine.
 * The engine is preloaded with the same prototypes, proc, mql and a nested require, and the call
 * returns whatever the program left in `exports`. Because each call creates its own engine,
 * required modules do not share globals with their caller. Every failure is rethrown to the script
 * as a RuntimeException.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.scripting.trigger.Proc;
import com.lanvebex.i3dx.mql.scripting.trigger.TriggerJSXmql;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornException;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSRequire extends AbstractJSObject {

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSRequire.class);

  private Context _context = null;
  private ResponseWriter _writer= null;

  public JSRequire(Context context, ResponseWriter o) {
    _context = context;
    _writer = o;
  }

  @Override
  public  Object call(final Object  self, final Object... args){
	try {
	    
		if (self == null ||  null == args ||  args.length <= 1) { 
		   LOGGER.error("Input object or context object are null");
		   throw  new  Exception("Input object or context object are null");
	    }
		
		final String  name = (String)args[0];
		final String  type = (String)args[1];
		return build(name, type);
		
	} catch (Throwable   e) {
		
		// When a cause exists, its script-level stack text becomes the exception message so the
		// script sees the frames from the required module; otherwise the original error is simply
		// wrapped.
		String  text = e.getCause() != null ? NashornException.getScriptStackString(e.getCause()) : "";
		LOGGER.catching(e);
		if (!text.isEmpty()) {
			throw  new RuntimeException(text,e);
		}
		throw  new RuntimeException(e);
		
	} 
  
 }

  private Object build(final String name, final String extension) throws  MatrixException , ScriptException {

   
	if (null == _context || 
    	null == name  || 
    	null == extension 
    	) {
    	LOGGER.error("inputs objects are null");
		throw  new MatrixException("inputs objects are null");
	}  
    
    // A new manager and engine are created on every call, so each module evaluates in isolated
    // globals.
    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = manager.getEngineByName("nashorn");
    engine.put("BusinessObject", new JSBusinessObjectPrototype(_context));
    engine.put("Relationship", new JSRelationshipPrototype(_context));
    engine.put("Path", new JSPathPrototype(_context));
    engine.put("Query", new JSQueryPrototype(_context));
    engine.put("RelationshipQuery", new JSRelationshipQueryPrototype(_context));
    engine.put("PathQuery", new JSPathQueryPrototype(_context));
    engine.put("proc",  new Proc(name,extension));
    engine.put("mql", new TriggerJSXmql(_context, _writer));
    engine.put("require", new JSRequire(_context, _writer));
    // The sourceURL comment names the evaluated code, so stack traces show it; for name "lib" and
    // extension "js" the name is "lib.js".
    String sURL = "\n//# sourceURL=" + name + "." + extension;
    String code = getCode(name, extension) + sURL;    
    engine.eval(code);
    // If the program never assigns `exports`, the engine returns null.
    return engine.get("exports");
    
  }

  /**
   * Makes two MQL calls. The first reads the isjavascriptprogram property, and only a value that
   * parseBoolean accepts as "true" lets loading continue. The second reads the code itself.
   * Non-empty error text from either call aborts with that text.
   */
  private String getCode(final String progName,final String type) throws  MatrixException, ScriptException {

    MQLCommand mql = new MQLCommand();
    String name = progName + '.' + type;
    
    // $1 and $2 are filled from the array, so the program name is passed as an argument and not
    // spliced into the command text.
    mql.executeCommand(_context, "print prog $1 select $2 dump", 
    		new String[] {name, "property[isjavascriptprogram].value"});

    final String badJSProg = mql.getError();
    
    if (null != badJSProg && !badJSProg.isEmpty()) {
    	throw new MatrixException(badJSProg);
    }

    boolean isJSProg = Boolean.parseBoolean(mql.getResult().trim());
    
    if (!isJSProg)  {
       throw new MatrixException("Program " + name + " is not js ");
    }
    
    mql.executeCommand(_context, "print prog $1 select $2 dump", new String[] {name, "code"});
    
    final String pCode = mql.getError();
    if (null != pCode && !pCode.isEmpty()) { 
    	throw new MatrixException(pCode);
    }
    
    return  mql.getResult();
  }
  
}
