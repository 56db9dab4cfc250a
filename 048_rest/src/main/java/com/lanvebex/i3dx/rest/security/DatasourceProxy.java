/*
 * Base for access checkers. It holds a database context and a URI set for checkAccess, which
 * returns the URIs the subject may read.
 */
package com.lanvebex.i3dx.rest.security;

import java.util.Set;

import matrix.db.Context;

public abstract class DatasourceProxy {
	
	Context _context = null ;
	Set<String> _URISet ;

	public DatasourceProxy (Context context, Set<String> uris) {
		_context = context;
		_URISet = uris ;
	}
	
	public abstract Set<String> checkAccess(String platformId, String subject) throws Exception ;
}
