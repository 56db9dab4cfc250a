/*
 * Serves as the shared prototype and constructor for business object wrappers in scripts.
 * newObject builds a JSBusinessObject from one id or from type, name, revision and vault. It
 * passes itself as the prototype, so wrappers forward unknown member names here. It also exposes
 * fetch, which reads selected data for many object ids in one call and wraps each result. Errors
 * are logged and returned to the script as null.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.HashSet;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSBusinessObjectPrototype extends AbstractJSObject{

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSBusinessObjectPrototype.class);
	/**
	 * Session given to every wrapper built here and used by fetch.
	 */
	final Context _context;
		
	/**
	 * Constructor
	 * @param context Matrix context
	 */
	public JSBusinessObjectPrototype(Context context){
		_context = context;
	}
	
	/**
	 * Creates a new ${@link BusinessObject}
	 */
	@Override
    public JSBusinessObject<BusinessObject> newObject( Object... args){
        
		try {
			
			// Nothing is built without arguments; the thrown exception is caught below and the
			// script gets null.
			if(null == args || args.length <= 0){
				LOGGER.error("object is null or empty");
		    	throw new Exception("object is null or empty");
			}
			
			// Exactly four arguments are read as type, name, revision and vault; any other count
			// uses only args[0] as an object id. Each argument is cast to String, so a non-string
			// value raises a ClassCastException that is logged and yields null.
			if(args.length == 4)
				return JSBusinessObject.build(_context, (String)args[0], (String)args[1], (String)args[2], (String)args[3], this);
			
			return JSBusinessObject.build(_context, (String)args[0], this);
		} catch (Exception e) {
			LOGGER.catching(e);
			return null;
		}
    }

	/**
	 * Fetches the specified information from a set of business object ids
	 * @param objectIds ${@link Object} holding ids of business objects
	 * @param selectables ${@link Object} holding what data to select from each object
	 * @throws MatrixException
	 */
	public JSBusinessObjectWithSelect[] fetch(Object objectIds, Object selectables) throws MatrixException {
		if(null == selectables)
        {
  		  LOGGER.error("Input object is null");
  		  throw new MatrixException("object or context are null");
        }
		// Both inputs are converted to string arrays, and both must be non-empty before any data
		// is read.
		String[] ids = (String[]) ScriptUtils.convert(objectIds, String[].class);
		String[] selectObject = (String[]) ScriptUtils.convert(selectables, String[].class);

		if(null == selectObject || selectObject.length <= 0  || null == ids || ids.length <= 0)
		{
			LOGGER.error("input object is null or empty");
	    	throw new MatrixException("input object is null or empty");
		}
		StringList select = new StringList(selectObject);
		// The result array is sized by the number of ids. Each entry is wrapped with listSelect
		// false, so a single selected value reads as a plain string.
		JSBusinessObjectWithSelect[] outMaps = new JSBusinessObjectWithSelect[ids.length];
		// One API call reads the selectables for all ids together.
		BusinessObjectWithSelectList data = BusinessObject.getSelectBusinessObjectData(_context, ids, select);
		for(int i=0; i < data.size() ;i++){
			outMaps[i] = new JSBusinessObjectWithSelect(_context, (BusinessObjectWithSelect) data.getElement(i), false, this);
		}
		return outMaps;

	}

	/**
	 * Returns the set of keys for BusinessObject
	 */
	@Override
	public Set<String> keySet() {
		Set<String> keys = new HashSet<String>(1);
		keys.add("fetch");
		return keys;
	}

	/**
	 * Checks if the method exists 
	 */
	@Override
	public boolean hasMember(String name) {
		Set<String> keys = this.keySet();
		return keys.contains(name);
	}
	
	/**
	 * Returns a method override matrixJSBusinessObject
	 * @param name Name of the method to be returned
	 * @return The object that overrides javascript method
	 */
	@Override
	public Object getMember(String name){
		try{
			switch (name) {
			case "fetch":
				return new AbstractJSObject() {
					@Override
					public Object call(Object thiz,	Object... args) {
						try {
							// fetch needs at least two arguments: ids first, selectables second.
							if(thiz == null || null == args || args.length <= 1)
							{
								throw new MatrixException("Input object, query or context object are null");
							}
							Object ids = args[0];
							Object selectables = args[1];

							// Works on the enclosing prototype rather than on thiz, so thiz only
							// has to be non-null.
							JSBusinessObjectPrototype JSBusinessObjectPrototype = JSBusinessObjectPrototype.this;
							return JSBusinessObjectPrototype.fetch(ids, selectables);
						} catch (MatrixException ex) {
							LOGGER.catching(ex);
							return null;
						}
					}
				};
			case "keySet":
				return new AbstractJSObject() {
					@Override
					public Object call(Object thiz,	Object... args) {
						try {
							if(thiz == null)
							{
								throw new MatrixException("Input object is null");
							}
							JSBusinessObjectPrototype JSBusinessObjectPrototype = (JSBusinessObjectPrototype) thiz;
							return JSBusinessObjectPrototype.keySet();
						} catch (MatrixException ex) {
							LOGGER.catching(ex);
							return null;
						}
					}
				};
			default:
				return super.getMember(name);
			}
		}catch(Exception ex)
		{
			LOGGER.catching(ex);
			return null;
		}
	}

}
