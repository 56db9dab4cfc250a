/*
 * Sorts resource URIs by the kind of security check they need and builds one access-checking proxy
 * for each group. A class-level map ties a URI scheme to SERVICE, LOCAL or NONE, and it is filled
 * once, when the class loads, from the ServiceSecurity.properties resource. createProxies looks up
 * each URI's scheme through getSecurityType and hands each non-empty group to ServiceProxy,
 * MQLProxy or NoCheckProxy.
 */
package com.lanvebex.i3dx.rest.security;

import com.lanvebex.i3dx.core.util.I3DXActiveFeatures;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DatasourceProxyFactory {

	private static final String SERVICE_SECURITY_MAPPING_RESOURCE = "ServiceSecurity.properties";
	private static final XLogger _logger = XLoggerFactory.getXLogger(DatasourceProxyFactory.class);
	/**
	 * Read once at class load; when true, getSecurityType returns NONE for every URI, whatever the
	 * mapping says.
	 */
	private static final boolean disableCheckAccess = I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.TagDisableCheckAccess);
	public static enum SecurityType {SERVICE, LOCAL, NONE}
	private static final Map<String, SecurityType> serviceSecurityMap = new HashMap<>();
	
	static {
		
		try {
			Properties props = new Properties();
			try (InputStream inputStream = DatasourceProxyFactory.class.getResource(SERVICE_SECURITY_MAPPING_RESOURCE).openStream()) {
				props.load(inputStream);
	
				props.forEach(
						
						(k, v) -> {
							try {
								// Values are upper-cased first, so "local" maps to LOCAL; an
								// invalid value is logged and its key skipped, which leaves that
								// scheme on the SERVICE fallback.
								serviceSecurityMap.put((String) k, SecurityType.valueOf(((String) v).toUpperCase()));
							} catch (IllegalArgumentException ex) {
								_logger.error("Error in Service security mapping for {}: {} is not a valid security type", k, v);
							}
						}
					);
			}
			
		} catch (IOException e1) {
			// An unreadable resource fails class initialization, so no proxy can be created.
			throw new RuntimeException(e1);
		}
	}

	public static Set<DatasourceProxy> createProxies(Context c, Set<String> URISet) throws Exception {
		
		var proxies = new HashSet<DatasourceProxy>();
		// separate into service based, local and no check, and create proxies 
		var serviceURISet = new HashSet<String>();
		var localURISet = new HashSet<String>();
		var noCheckURISet = new HashSet<String>();
		
		for (var p : URISet) {
			
			switch (getSecurityType(p)) {
			case LOCAL:
				localURISet.add(p);
				break;
			case NONE:
				noCheckURISet.add(p);
				break;
			default: 
				serviceURISet.add(p);	
			}			 
		}

		if (!serviceURISet.isEmpty()) {
			proxies.add(new ServiceProxy(c, serviceURISet));
		}
		if (!localURISet.isEmpty()) {
			proxies.add(new MQLProxy(c, localURISet));
		}
		if (!noCheckURISet.isEmpty()) {
			proxies.add(new NoCheckProxy(c, noCheckURISet));
		}
		
		return proxies;   		
	}	
	
	private static SecurityType getSecurityType(String uri) throws Exception {
		var prefix = "ds+";
        // A URI scheme must start with a letter, so the "ds+" prefix lets schemes like "9x" parse:
        // "9x:abc" becomes "ds+9x:abc", whose scheme "ds+9x" is trimmed back to "9x". Parsing runs
        // before the disable check, so a malformed URI throws even when checks are disabled.
        var scheme = new URI(prefix + uri).getScheme().substring(prefix.length());

        if (disableCheckAccess) {
        	return SecurityType.NONE;
        }
        
        if (serviceSecurityMap.containsKey(scheme)) {
        	return serviceSecurityMap.get(scheme);
        }
        	
        // schemes not found in the mapping are service oriented
        return SecurityType.SERVICE;
	}
}
