/*
 * Checks access for a dashboard datasource by handing the check to a ServiceProxy built from the
 * same context and URI set.
 */
package com.lanvebex.i3dx.rest.security;

import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DashboardProxy extends DatasourceProxy {
	private final static XLogger LOGGER = XLoggerFactory.getXLogger(DashboardProxy.class);

	public DashboardProxy(Context context, Set<String> uris) {
		super(context, uris);
	}

	@Override
	public Set<String> checkAccess(String xTransactionId, String user) throws Exception {
		LOGGER.entry(new Object[] {xTransactionId, user});
		// A new ServiceProxy is built on each call from the inherited fields, and its result set
		// is returned unchanged.
		return new ServiceProxy(_context, _URISet).checkAccess(xTransactionId, user) ;
	}
}
