/*
 * Acts as the script constructor for relationship queries; JSRequire registers it as
 * "RelationshipQuery". With no arguments it builds an empty query, and with one argument it passes
 * args[0] as a criteria object to JSRelationshipQuery.build. Build failures are logged and
 * newObject returns null.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class  JSRelationshipQueryPrototype    extends AbstractJSObject {

	  private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSRelationshipQueryPrototype.class);

 	  final Context _context;
	  
	  public JSRelationshipQueryPrototype(Context ct) {
		 _context = ct;
	  }
	  
	@Override
	public JSRelationshipQuery   newObject(Object... args) {
		try {		
		    if (null == args || args.length <= 0) {
		    	return  JSRelationshipQuery.build(_context);   
		    }		
		    return   JSRelationshipQuery.build(_context,args[0]);			
		} catch (MatrixException e) {			
			LOGGER.catching(e);		
		}	
		return null;		
	}
	
	
}
