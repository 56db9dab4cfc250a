/*
 * Lets scripts walk the result of a business object expansion one relationship at a time. Scripts
 * call hasNext before each next and close when done, and each call is forwarded to the wrapped
 * ExpansionIterator. next wraps each relationship in a JSRelationshipWithSelect. It passes on the
 * listSelect flag taken from the query's "list" option, together with a new
 * JSRelationshipPrototype.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSExpansionIterator extends AbstractJSObject {
	
	/**
	 * Set once at construction; all three script members act on it.
	 */
	private final ExpansionIterator _iter;
	private boolean _listSelect;
	private Context _context;
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSExpansionIterator.class);

	JSExpansionIterator(Context context, ExpansionIterator iter, boolean listSelect) {
		_iter = iter;
		_listSelect = listSelect;
		_context = context;
	}
	
	public boolean hasNext(){
		return _iter.hasNext();
	}
	
	public JSRelationshipWithSelect next() throws MatrixException {
		RelationshipWithSelect r =_iter.next();
		// A new prototype is built for each relationship rather than shared, using the same
		// context.
		return new JSRelationshipWithSelect(_context, r, _listSelect, new JSRelationshipPrototype(_context));
	}
	
	public void close(){
		_iter.close();
	}

	
	@Override
	public Object getMember(String name) {
	
		try{
			switch (name) {
	        case "hasNext":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
	                try{
	                	// Each callable needs a non-null receiver and casts it to
	                	// JSExpansionIterator; a null receiver is logged and returns null.
	                	if(thiz == null)
	                    {
	              		  	throw new MatrixException("Input object is null");
	                    }
	                	JSExpansionIterator jsExpansionIterator = (JSExpansionIterator) thiz;
	                	// The Java boolean is boxed for the script; null instead means the call
	                	// failed.
	                	return jsExpansionIterator.hasNext();
	                }catch(MatrixException ex)
	                {
	                	LOGGER.catching(ex);
	                	return null;
	                }
	              }
	            };
	        case "next":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
	                try{
	                	if(thiz == null)
	                    {
	              		  	throw new MatrixException("Input object is null");
	                    }
	                	JSExpansionIterator jsExpansionIterator = (JSExpansionIterator) thiz;
	                	// A MatrixException from next is logged and the script receives null,
	                	// which cannot be told apart from a null element, so scripts test hasNext
	                	// first.
	                	return jsExpansionIterator.next();
	                }catch(MatrixException ex)
	                {
	                	LOGGER.catching(ex);
	                	return null;
	                }
	              }
	            };
	        case "close":
	            return new AbstractJSObject() {
	              @Override
	              public Object call(Object thiz, Object... args) {
	                try{
	                	if(thiz == null)
	                    {
	                		throw new MatrixException("Input object is null");
	                    }
	                	JSExpansionIterator jsExpansionIterator = (JSExpansionIterator) thiz;
	                	jsExpansionIterator.close();
	                	return null;
	                }catch(MatrixException ex)
	                {
	                	LOGGER.catching(ex);
	                	return null;
	                }
	              }
	            };
	        default:
	        	// Any other name uses the default lookup of AbstractJSObject.
	        	return super.getMember(name);
			}
		}catch(Exception ex)
		{
			LOGGER.catching(ex);
			return null;
		}
	}
	
}
