/*
 * Lets scripts step through path query results. hasNext, next and close forward to the underlying
 * PathQueryIterator, and each result from next is wrapped as a JSPathWithSelect. Scripts reach
 * these three operations through callables returned by getMember, which act on the self they are
 * called with. Errors inside those callables are logged and give null.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSPathQueryIterator extends AbstractJSObject{

	private final PathQueryIterator _iter;
    /**
     * Context given to each wrapped result.
     */
    private Context _context;

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSPathQueryIterator.class);

	JSPathQueryIterator(Context context, PathQueryIterator iterator) {
		this._iter = iterator;
        this._context = context;
	}

	public boolean hasNext() {
		return _iter.hasNext();
	}

	/**
	 * Each result gets a new JSPathPrototype built on the same context rather than a shared
	 * prototype.
	 */
	public JSPathWithSelect next() throws MatrixException {
		PathWithSelect select = _iter.next();
		return new JSPathWithSelect(_context,
				select, new JSPathPrototype(_context));
	}

	public void close() {
		_iter.close();
	}
	
	 /**
	  * If self is null, the callable logs the error and returns null, so a script's hasNext then
	  * sees null rather than false.
	  */
	 @Override
	 public Object getMember(String name) {
	  try {
	   switch (name) {
	    case "hasNext":
	     return new AbstractJSObject() {

	      @Override
	      public Object call(Object self, Object... args) {
	       try {
	        if (self == null) {
	         throw new MatrixException("Input object is null");
	        }

	        return ((JSPathQueryIterator) self).hasNext();
	       } catch (MatrixException e) {
	        LOGGER.catching(e);
	        return null;
	       }
	      }
	     };
	    case "next":
	     return new AbstractJSObject() {

	      @Override
	      public Object call(Object self, Object... args) {
	       try {
	        if (self == null) {
	         throw new MatrixException("Input object is null");
	        }

	        return ((JSPathQueryIterator) self).next();
	       } catch (MatrixException e) {
	        LOGGER.catching(e);
	        return null;
	       }
	      }
	     };
	    case "close":
	     return new AbstractJSObject() {

	      @Override
	      public Object call(Object self, Object... args) {
	       try {
	        if (self == null) {
	         throw new MatrixException("Input object is null");
	        }

	        ((JSPathQueryIterator) self).close();
	        return null;
	       } catch (MatrixException e) {
	        LOGGER.catching(e);
	        return null;
	       }
	      }
	     };
	    default:
	     // Any other name goes to AbstractJSObject's default lookup.
	     return super.getMember(name);
	   }
	  } catch (Exception e) {
	   LOGGER.catching(e);
	   return null;
	  }
	 }
}
