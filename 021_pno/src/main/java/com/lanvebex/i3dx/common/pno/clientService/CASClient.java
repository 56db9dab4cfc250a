/*
 * Contract for a client that is set up once with a session, group URIs and configuration, then run
 * to fetch JSON replies.
 */
package com.lanvebex.i3dx.common.pno.clientService;

import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.List;

public abstract class CASClient {
		
	public abstract void initialize(HttpSession session, List<String> groupURI, boolean sync, HashMap<String, String> clientConfig, boolean async) throws Exception;
	
	/**
	 * Valid only after initialize has succeeded.
	 */
	public abstract List<JsonReader> execute() throws Exception;

}
