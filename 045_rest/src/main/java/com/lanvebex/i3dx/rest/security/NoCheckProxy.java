/*
 * Grants access to every URI it was given without any check, returning the stored set itself;
 * tenant and user are only logged.
 */
package com.lanvebex.i3dx.rest.security;

import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class NoCheckProxy extends DatasourceProxy {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(NoCheckProxy.class);

	public NoCheckProxy(Context c, Set<String> URISet) {
		super(c, URISet);  
	}

	@Override
	public Set<String> checkAccess(String tenant, String user) throws Exception {
		LOGGER.entry(tenant, user);
		return _URISet;
	}

}
