/*
 * Wraps a Matrix BusinessObject so Nashorn scripts can call a fixed set of operations on it by
 * name. getMember returns a small callable for each supported name. That callable casts the
 * script's this back to JSBusinessObject and delegates to the matching public Java method, while
 * any other name is looked up on the shared JSBusinessObjectPrototype. Most Java methods act
 * through the BusinessObject API with the stored Context. Interface changes and approvals instead
 * run parameterized MQL through Util.runMQL, addressing the object by id when it has one and by
 * type, name and revision otherwise. Failures inside the callables are logged and returned to the
 * script as null rather than thrown.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * 
 * Class that overrides ${@link BusinessObject} in javascript 
 *
 * @param <T> ${@link BusinessObject}
 */
public class JSBusinessObject<T extends BusinessObject> extends AbstractJSObject{
	
	/**
	 * Shared by all instances; logs rejected input and records exceptions before they are rethrown
	 * or turned into null.
	 */
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSBusinessObject.class);
	/**
	 * The wrapped object; the constructor rejects null, so every method may dereference it.
	 * Subclasses narrow its type through T.
	 */
	private final T _bo;
	/**
	 * Session passed to every API call and MQL command made for this object.
	 */
	private final Context _context;
	/**
	 * Receives every member lookup that getMember does not handle itself and contributes its keys
	 * to keySet; it is stored as given and not checked for null.
	 */
	private final JSBusinessObjectPrototype _proto;

	/**
	 * Constructor
	 * @param context
	 * @param bo
	 * @param proto
	 * @throws MatrixException
	 */
	JSBusinessObject(Context context, T bo, JSBusinessObjectPrototype proto) throws MatrixException
	{
		// Both bo and context are required because the operations dereference them; failing here
		// keeps the error at construction instead of at the first script call.
		if (null == bo || null == context)
		{
			LOGGER.error("input objects are null");
			throw new MatrixException("input objects are null");
		}
		_context = context;
		_bo = bo;
		_proto = proto;
	}

	/**
	 * Build a ${@link BusinessObject} from an object id
	 * @param context
	 * @param objectId
	 * @param proto 
	 */
	static JSBusinessObject<BusinessObject> build(Context context, String objectId, JSBusinessObjectPrototype proto) throws MatrixException{
		
		// Only the id and context are checked; proto is passed through unchanged.
		if(null == objectId || null == context)
		{
			LOGGER.error("input objects are null");
			throw new MatrixException("input objects are null");
		}
		// Nothing here checks that the id names an existing object; scripts can call exists() on
		// the result to find out.
		return new JSBusinessObject<BusinessObject>(context, new BusinessObject(objectId), proto);
	}
	
	/**
	 * Build a ${@link BusinessObject} from a type, name, revision, vault
	 * @param context
	 * @param type
	 * @param name
	 * @param revision
	 * @param vault
	 * @param proto 
	 */
	static JSBusinessObject<BusinessObject> build(Context context, String type, String name, String revision, String vault, JSBusinessObjectPrototype proto) throws MatrixException{
		
		// Type, revision, vault and context must be non-null before the BusinessObject is built
		// from them.
		if(null == type || null == context || null == revision || null == vault)
		{
			LOGGER.error("input objects are null");
			throw new MatrixException("input objects are null");
		}
		return new JSBusinessObject<BusinessObject>(context, new BusinessObject(type, name, revision, vault), proto);
	}

	/**
	 * Returns the underlying BusinessObject
	 */
	protected T getMatrixBO()
	{
		// Lets subclasses such as JSBusinessObjectWithSelect read selected data from the wrapped
		// object.
		return _bo;
	}
	
	/**
	 * Adds the specified interface to business
	 * @param businessInterface
	 * @throws MatrixException
	 */
	public void addBusinessInterface(String businessInterface)
			throws MatrixException
	{
		// The id decides the MQL form. With an id the object is addressed by $1 alone; without one
		// it is addressed by type, name and revision in $1 to $3, which shifts the interface name
		// to $4. Vault is not part of the second form.
		String objectId = _bo.getObjectId();
		if (null != objectId)
			Util.runMQL(_context, "mod businessobject $1 add interface $2", Arrays.asList(objectId, businessInterface));
		else
			Util.runMQL(_context, "mod businessobject $1 $2 $3 add interface $4", Arrays.asList(_bo.getTypeName(),_bo.getName(), _bo.getRevision(),businessInterface));
	}
	
	/**
	 * Approve business object
	 * @param signature
	 * @throws MatrixException
	 */
	public void approve(String signature) throws MatrixException
	{
		// Same addressing rule as addBusinessInterface: the signature binds to $2 when the id is
		// known and to $4 otherwise.
		String objectId = _bo.getObjectId();
		if (null != objectId)
			Util.runMQL(_context, "approve businessobject $1 signature $2", Arrays.asList(objectId, signature));
		else
			Util.runMQL(_context, "approve businessobject $1 $2 $3 signature $4", Arrays.asList(_bo.getTypeName(),_bo.getName(), _bo.getRevision(),signature));
	}
	
	/**
	 * Approve business object with comments
	 * @param signature
	 * @param comments
	 * @throws MatrixException
	 */
	public void approve(String signature, String comments) throws MatrixException
	{
		// Adds a comment clause to approve(String); with an id, signature and comments bind to $2
		// and $3, and without one to $4 and $5.
		String objectId = _bo.getObjectId();
		if (null != objectId)
			Util.runMQL(_context, "approve businessobject $1 signature $2 comment $3", Arrays.asList(objectId, signature, comments));
		else
			Util.runMQL(_context, "approve businessobject $1 $2 $3 signature $4 comment $5", Arrays.asList(_bo.getTypeName(),_bo.getName(), _bo.getRevision(),signature, comments));
	}
	
	/**
	 * Promote the business object
	 * @throws MatrixException
	 */
	public void promote() throws MatrixException
	{
		try{
			if(null != _bo)
				_bo.promote(_context);
			else
			{
				String objectId = _bo.getObjectId();
				if (null != objectId)
					Util.runMQL(_context, "promote businessobject $1", Arrays.asList(objectId));
				else
					Util.runMQL(_context, "promote businessobject $1 $2 $3", Arrays.asList(_bo.getTypeName(),_bo.getName(), _bo.getRevision()));
			}
		} catch(Exception ex)
		{
			// The exception is logged and rethrown unchanged. The MatrixException throws clause is
			// enough because the try block can only raise that checked exception, so Java's
			// precise rethrow applies.
			LOGGER.catching(ex);
			throw ex; 
		}
	}
	
	/**
	 * Demote the business object
	 * @throws MatrixException
	 */
	public void demote() throws MatrixException
	{
		try{
			// Delegates to the API with the stored context; as in promote, a failure is logged
			// here and passed on, so the script-facing callable logs it again and returns null.
			_bo.demote(_context);
		} catch(Exception ex)
		{
			LOGGER.catching(ex);
			throw ex; 
		}
	}
	
	/**
	 * Check if the object exists
	 * @throws MatrixException
	 */
	public boolean exists() throws MatrixException
	{
		try{
			// Asks the API with the stored context on every call; the answer is not cached in this
			// wrapper.
			return _bo.exists(_context);
		} catch(Exception ex)
		{
			LOGGER.catching(ex);
			throw ex; 
		}
	}
	
	/**
	 * Delete the business object
	 * @throws MatrixException
	 */
	public void remove() throws MatrixException
	{
		try{
			// Deletion goes through the API; nothing in this wrapper is reset, so later calls
			// still target the same object.
			if(null != _bo)
				_bo.remove(_context);
		} catch(Exception ex)
		{
			LOGGER.catching(ex);
			throw ex; 
		}
	}

	/**
	 * Remove a business interface from a BusinessObject.
	 * @param businessInterface
	 * @throws MatrixException
	 */
	public void removeBusinessInterface(String businessInterface)
			throws MatrixException
	{
		// Mirrors addBusinessInterface with remove in place of add and the same id or
		// type/name/revision addressing.
		String objectId = _bo.getObjectId();
		if (null != objectId)
			Util.runMQL(_context, "mod businessobject $1 remove interface $2", Arrays.asList(objectId, businessInterface));
		else
			Util.runMQL(_context, "mod businessobject $1 $2 $3 remove interface $4", Arrays.asList(_bo.getTypeName(),_bo.getName(), _bo.getRevision(),businessInterface));
	}
	
	/**
	 * Returns an expansion iterator for the object.
	 * @param query Object holding query parameters
	 * @throws MatrixException 
	 */
	public JSExpansionIterator getExpansionIterator(Object query) throws MatrixException{
	
		// Only a null query is rejected; an empty object is accepted, and every option then falls
		// back to its default.
		if(null == query)
		{
			LOGGER.error("Input object is null");
			throw new MatrixException("Input object, query or context object are null");	
		}
		
		// The script object is converted to a Java Map so each option can be read by key with a
		// typed default.
		@SuppressWarnings("unchecked")
		Map<String, ?> getExQueryParams = (Map<String, ?>) ScriptUtils.convert(query, Map.class);
		
		// Missing patterns default to the wildcard "*".
		String relPattern = Util.getMember(getExQueryParams,"relationshipPattern", "*");
		String toPattern = Util.getMember(getExQueryParams,"typePattern", "*");
		StringList busSelect = Util.getStringList(getExQueryParams,"selectBus");
        StringList relSelect = Util.getStringList(getExQueryParams,"selectRel");
        boolean getTo = Util.getMember(getExQueryParams,"getTo", false);
        boolean getFrom = Util.getMember(getExQueryParams,"getFrom", false);
        // The level comes back as a Number and is narrowed with shortValue, which keeps only the
        // low 16 bits: a level of 70000 becomes 70000 - 65536 = 4464. The same narrowing applies
        // to limit, whose default is 0.
        short recurseToLevel = Util.getMember(getExQueryParams,"recurseToLevel", 1).shortValue();
        String objectWhereClause = Util.getMember(getExQueryParams,"objectWhereClause", "");
        String relationshipWhereClause = Util.getMember(getExQueryParams,"relationshipWhereClause", "");
        short limitRelationships = Util.getMember(getExQueryParams,"limit", 0).shortValue();
        // includeStart, includeEnd and the expansion cap of 60 are fixed here and cannot be
        // changed from a script.
        boolean includeStart = true;
        boolean preventDuplicates = Util.getMember(getExQueryParams,"preventDuplicates", false);
        int maxRelationshipsToExpand = 60;
        boolean includeEnd = true;
		StringList fixedPoints = Util.getStringList(getExQueryParams,"fixedPoints");
		boolean substitute = Util.getMember(getExQueryParams,"substitute", true);
	    // Option keys are read exactly as spelled here. The end-object clause comes from
	    // "endObjecWhereClause" and the last API flag from "derivedTypes", so scripts must use
	    // these names.
	    String endObjectWhereClause = Util.getMember(getExQueryParams,"endObjecWhereClause", "");
	    boolean checkHidden = Util.getMember(getExQueryParams,"derivedTypes", true);	

	    // Arguments must match the API signature position by position; the literal 60 is cast to
	    // short to fit it.
	    ExpansionIterator iter = this._bo.getExpansionIterator(_context, relPattern, toPattern, busSelect, relSelect, getTo, getFrom, recurseToLevel, objectWhereClause, relationshipWhereClause, limitRelationships, includeStart, preventDuplicates, (short) maxRelationshipsToExpand, includeEnd, fixedPoints, substitute, endObjectWhereClause, checkHidden);
	    // The "list" option (default true) is read after expansion. It only controls how the
	    // returned iterator presents each relationship's selected values.
	    boolean listSelect = Util.getMember(getExQueryParams,"list", true);
	    return new JSExpansionIterator(_context, iter, listSelect);
	}

	/**
	 * Returns a method override matrixJSBusinessObject
	 * @param name Name of the method to be returned
	 * @return The object that overrides javascript method
	 */
	@Override
	public Object getMember(String name) {
		// Each lookup builds a fresh callable, so repeated lookups of one name return distinct
		// objects. The outer catch turns any failure in the switch itself, such as a null name,
		// into null.
		try{
			switch (name) {
	        case "getExpansionIterator":
	            // The callable works on thiz rather than on itself, so the member must be called
	            // on a JSBusinessObject. Any other receiver raises a ClassCastException, which the
	            // MatrixException handler below does not catch.
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
	                try{
	              	  // A missing receiver or query argument is raised as a MatrixException so it
	              	  // is logged and turned into a null result.
	              	  if(thiz == null || null == args || args.length <= 0)
	                    {
	              		  throw new MatrixException("Input object, query or context object is null");
			 	        }
	                	Object query = args[0];
	                	JSBusinessObject<?> JSBusinessObject = (JSBusinessObject<?>) thiz;
	                	return JSBusinessObject.getExpansionIterator(query);
	                }catch(MatrixException ex)
	                {
	                	LOGGER.catching(ex);
	                	return null;
	                }
	              }
	            };
	        case "select":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
	                try{
	                	if(thiz == null || null == args || args.length <= 0)
	                    {
	              		  throw new MatrixException("Input object, query or context object are null");
	                    }
	                	Object selectables = args[0];
	              	  	Object queryOptions = null;
	              	  	// The second argument is taken as the options object only when exactly two
	              	  	// are passed. With one or with three or more arguments, options stay null
	              	  	// and select uses substitute true.
	              	  	if(args.length == 2)
	              	  		queryOptions = args[1];
	                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
	                	return jsBusinessObject.select(selectables, queryOptions);
	                }catch(MatrixException ex)
	                {
	                	LOGGER.catching(ex);
	                	return null;
	                }
	              }
	            };
	        case "promote":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null)
		                    {
		              		  	throw new MatrixException("Input object is null");
		                    }
		                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
		                	jsBusinessObject.promote();
		                	return null;
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        case "demote":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null)
		                    {
		              		  	throw new MatrixException("Input object is null");
		                    }
		                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
		                	jsBusinessObject.demote();
		                	return null;
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        case "approve":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null || null == args || args.length <= 0)
		                    {
		              		  throw new MatrixException("Input object, query or context object is null");
				 	        }
		                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
		                	// Exactly two arguments mean signature plus comments; any other count
		                	// of at least one uses only args[0] as the signature. Both are passed
		                	// on through toString, so non-string values are accepted.
		                	if(args.length == 2)
		                	{
		                		Object signature = args[0];
			              	  	Object comments = args[1];
		                		jsBusinessObject.approve(signature.toString(),comments.toString());
		                	}
		                	else
		                	{
		                		Object signature = args[0];
		                		jsBusinessObject.approve(signature.toString());
		                	}	                		
		                	
		                	return null;
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        // Scripts can call keySet through this entry even though keySet() does not list it, so
	        // hasMember("keySet") is false.
	        case "keySet":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null)
		                    {
		              		  	throw new MatrixException("Input object is null");
		                    }
		                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
		                	return jsBusinessObject.keySet();
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        case "remove":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null)
		                    {
		              		  	throw new MatrixException("Input object is null");
		                    }
		                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
		                	jsBusinessObject.remove();
		                	return null;
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        case "exists":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null)
		                    {
		              		  	throw new MatrixException("Input object is null");
		                    }
		                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
		                	// The Java boolean is boxed for the script; on error the script sees
		                	// null, not false.
		                	return jsBusinessObject.exists();
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        case "addBusinessInterface":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null || null == args || args.length <= 0)
		                    {
		              		  throw new MatrixException("Input object, query or context object is null");
				 	        }
		                	Object interfaceName = args[0];
		                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
		                	jsBusinessObject.addBusinessInterface(interfaceName.toString());
		                	return null;
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        case "removeBusinessInterface":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null || null == args || args.length <= 0)
		                    {
		              		  throw new MatrixException("Input object, query or context object is null");
				 	        }
		                	Object interfaceName = args[0];
		                	JSBusinessObject<?> jsBusinessObject = (JSBusinessObject<?>) thiz;
		                	jsBusinessObject.removeBusinessInterface(interfaceName.toString());
		                	return null;
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        // Takes one object whose keys name attributes, plus the special key description.
	        case "setProperties":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null || null == args || args.length <= 0)
		                    {
		              		  throw new MatrixException("Input object, query or context object is null");
				 	        }
		                	Object properties = args[0];
		                	JSBusinessObject<?> JSBusinessObject = (JSBusinessObject<?>) thiz;
		                	JSBusinessObject.setProperties(properties);
		                	return null;
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
	              }
	            };
	        // Unknown names go to the prototype, so a business object also exposes prototype
	        // members such as fetch.
	        default:
	            return _proto.getMember(name);
	        }
		}catch(Exception ex)
		{
			LOGGER.catching(ex);
			return null;
		}
	}

	/**
	 * Selects the specified information for a BusinessObject 
	 * @param names Name of the selectables
	 * @param options Object holding whether to substitute
	 * @return JSBusinessObjectWithSelect object
	 * @throws MatrixException
	 */
	public JSBusinessObjectWithSelect select(Object names, Object options) throws MatrixException {
		// names must be non-null and must convert to a non-empty string array of selectables.
		if(null == names)
        {
  		  LOGGER.error("Input object is null");
  		  throw new MatrixException("object or context are null");
        }
		String[] selectObject = (String[]) ScriptUtils.convert(names, String[].class);
		if(null == selectObject || selectObject.length <= 0)
		{
			LOGGER.error("input object is null or empty");
	    	throw new MatrixException("input object is null or empty");
		}
		
		StringList sl = new StringList(selectObject);
		// Substitution defaults to true and is only overridden when an options object is given.
		boolean substitute = true;
        if(options != null){
        	@SuppressWarnings("unchecked")
        	Map<String, ?> selectOptions = (Map<String, ?>) ScriptUtils.convert(options, Map.class);
            substitute = Util.getMember(selectOptions,"substitute", true);
        }
        // One API call fetches all selectables. The result is wrapped with listSelect false, so a
        // selectable with exactly one value is later read as a plain string.
        BusinessObjectWithSelect boWithSelect = _bo.select(_context, sl, substitute);
        return new JSBusinessObjectWithSelect(_context, boWithSelect, false, _proto);
	}	
	
	/**
	 * Update or create the attributes based on input object
	 * @param properties Object holding attributes to be created
	 * @throws MatrixException
	 */
	public void setProperties(Object properties) throws MatrixException {
		if(null == properties)
		{
			LOGGER.error("Input object is null");
	    	throw new MatrixException("Input object, query or context object are null");
		}
		@SuppressWarnings("unchecked")
		Map<String, ?> map = (Map<String, ?>) ScriptUtils.convert(properties, Map.class);
		AttributeList sl = new AttributeList();
		for( Map.Entry<String, ?> entry : map.entrySet()){
			String key= entry.getKey();
			// The description key, matched case-insensitively, is written at once with its own
			// call and never becomes an attribute; its value must be a String.
			if("description".equalsIgnoreCase(key)){
				_bo.setDescription(_context, (String)entry.getValue());
				continue;
			}
			Object value = entry.getValue();
			// A String value becomes a single-valued attribute. Any other value, such as a script
			// array, is read back by key as a StringList after the map is converted to a
			// ScriptObjectMirror, giving a multi-valued attribute.
			if(value instanceof String){
				sl.addElement(new Attribute(new AttributeType(key), (String)value));
			} else {
				StringList valueList = Util.getStringList(((ScriptObjectMirror) ScriptUtils.convert( map, ScriptObjectMirror.class)), key);
				sl.addElement(new Attribute(new AttributeType(key), valueList));
			}
		}
		// All attributes are written in one setAttributes call, which is skipped when only
		// description was given. Example: {description: "d", Weight: "5", Tags: ["a","b"]} sets
		// the description first, then writes Weight and Tags together.
		if(!sl.isEmpty()) {
			_bo.setAttributes(_context, sl);
		}
		// update runs on every call, including one whose map held only description or was empty.
		this._bo.update(_context);
	}

	/**
	 * Returns the set of keys for BusinessObject
	 */
	@Override
	public Set<String> keySet() {
		Set<String> protoKeys = _proto.keySet();
		// Capacity allows for the ten names added below on top of the prototype's keys.
		Set<String> keys = new HashSet<String>(protoKeys.size() + 10);
		keys.addAll(protoKeys);
		keys.add("select");
		keys.add("getExpansionIterator");
		keys.add("promote");
		keys.add("approve");
		keys.add("demote");
		keys.add("remove");
		keys.add("exists");
		keys.add("addBusinessInterface");
		keys.add("removeBusinessInterface");
		keys.add("setProperties");
		return keys;
	}

	/**
	 * Checks if the method exists 
	 */
	@Override
	public boolean hasMember(String name) {
		// The set is rebuilt on each call, so a subclass that overrides keySet changes what
		// hasMember reports.
		Set<String> keys = this.keySet();
		return keys.contains(name);
	}

}
