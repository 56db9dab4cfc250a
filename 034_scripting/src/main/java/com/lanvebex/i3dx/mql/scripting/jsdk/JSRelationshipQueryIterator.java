/*
 * Adapts a RelationshipQueryIterator for scripts, which loop on hasNext and next and then call
 * close. getMember returns callables that forward to the Java methods of the receiving iterator.
 * Each row from next is wrapped in a JSRelationshipWithSelect that gets a new
 * JSRelationshipPrototype on the same context, together with this iterator's list flag. Callable
 * failures are logged and return null.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSRelationshipQueryIterator extends  AbstractJSObject {
	
	private final RelationshipQueryIterator _iter;
    /**
     * Passed unchanged to every row; JSRelationshipQuery.getIterator creates iterators with it set
     * to false.
     */
    private boolean _boolIsListSelect;
    private Context  _context;
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSRelationshipQueryIterator.class);
	
	JSRelationshipQueryIterator(Context c,RelationshipQueryIterator iter , boolean isListSelect) {
		_iter = iter;
		_boolIsListSelect = isListSelect;	
		_context = c;
	}
	
	public boolean   hasNext(){
		return 	_iter.hasNext();
	}
	
	public JSRelationshipWithSelect  next() throws MatrixException {
		RelationshipWithSelect rws = _iter.next();
		// Each row gets its own new prototype, so rows share no prototype state.
		return   new  JSRelationshipWithSelect(_context,rws,_boolIsListSelect,new JSRelationshipPrototype(_context) );
	}
	
	public void   close(){
		// Forwards to the underlying iterator's close; scripts reach it through the "close"
		// callable.
		_iter.close();
	}


	@Override
	public Object    getMember(final String name){
		
		try {
			
			switch(name) {
				case "hasNext": 
					return 	 new AbstractJSObject() {
						
						public  Object call(final Object  self, final Object... args){
							// A null receiver passes the cast and is then rejected with a
							// MatrixException, which is logged before null is returned.
							try {
								 JSRelationshipQueryIterator c = (JSRelationshipQueryIterator)self;
								if (self == null) { 
									throw  new MatrixException("Input object is null");
								}
								return c.hasNext();
							} catch (MatrixException  e) {
								LOGGER.catching(e);
								return null;
							} 
						} 
					 };
					 
				case "next": 
					return 	 new AbstractJSObject() {
						public  Object call(final Object  self, final Object... args){
							try {
								 JSRelationshipQueryIterator c = (JSRelationshipQueryIterator)self;
								if (self == null ) { 
									throw  new MatrixException("Input object is null");
								}
								return c.next();
							} catch (MatrixException  e) {
								LOGGER.catching(e);
								return null;
							} 
						} 
					 };
					 
				case "close": 
					return 	 new AbstractJSObject() {
						// Returns null on both success and failure, so scripts cannot tell from
						// the return value whether close ran.
						public  Object call(final Object  self, final Object... args){
							try {
								 JSRelationshipQueryIterator c = (JSRelationshipQueryIterator)self;
								if (self == null ) { 
									throw  new MatrixException("Input object is null");
								}
								c.close();
							} catch (MatrixException  e) {
								LOGGER.catching(e);
								return null;
							} 
							return  null;
						} 
					 };
				
				default:
					return super.getMember(name);
			}	
			
		} catch (Exception e) {	
			LOGGER.catching(e);
			return null;
		} 
	}	

}
