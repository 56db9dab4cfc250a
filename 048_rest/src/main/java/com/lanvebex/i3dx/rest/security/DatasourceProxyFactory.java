/*
 * Groups URIs by scheme prefix and creates one proxy for each non-empty group, all sharing the
 * same context. "swym:" URIs go to SwymProxy, "pid:" URIs go to CollabProxy, and every other URI
 * goes to DashboardProxy.
 */
package com.lanvebex.i3dx.rest.security;

import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;

public class DatasourceProxyFactory {
	public static Set<DatasourceProxy> createProxies ( Context context, Set<String> URIs ) {
		Set<DatasourceProxy> proxies = new HashSet<DatasourceProxy>() ;
		
		Set<String> pushURIs = new HashSet<String>() ;
		Set<String> pullURIs = new HashSet<String>() ;
		Set<String> dashURIs = new HashSet<String>() ;

		for (String currentURI : URIs) {
			if (currentURI.startsWith("swym:")) {
				pushURIs.add(currentURI);
			} else if (currentURI.startsWith("pid:")) {
				pullURIs.add(currentURI);
			} else {
				dashURIs.add(currentURI);
			}
		}

		// An empty group creates no proxy, so an empty URI set yields an empty proxy set.
		if ( pushURIs.size() > 0 ) proxies.add(new SwymProxy(context, pushURIs)) ;
		if ( pullURIs.size() > 0 ) proxies.add(new CollabProxy(context, pullURIs)) ;
		if ( dashURIs.size() > 0 ) proxies.add(new DashboardProxy(context, dashURIs)) ;

		return proxies;
	}
}
