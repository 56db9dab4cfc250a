/*
 * Declares two operations for implementations: authenticating with a port, header-style map, base
 * URL and session ID, and logging out from CAS.
 */
package com.lanvebex.i3dx.authentication;

import java.util.List;
import java.util.Map;

public interface AuthenticationHandler{
	
	/**
	 * Returns a String result; callers must handle any checked Exception.
	 */
	public String authenticate(int portNumber,Map<String, List<String>> map,String baseURL, String jSessionID) throws Exception;
	
	public void logoutFromCAS() throws Exception;
	
}
