/*
 * Holds request state for ClientManager: header values by name, an optional servlet session and a
 * cookie manager. Header and session getters return null when nothing is stored.
 */
package com.lanvebex.i3dx.common.pno.client;

import jakarta.servlet.http.HttpSession;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;

public final class ResourcesManager  {
	
	private CookieManager _cookieManager;
	
	/**
	 * Installs a process-wide default CookieHandler, shared by all code that uses java.net cookie
	 * handling. It must run before getCookie, which otherwise dereferences a null field.
	 */
	protected void initCookieManager() throws Exception {
		_cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault( _cookieManager );
	}
	
	protected void destroyCookieManager() throws Exception {
		CookieHandler.getDefault();
	}

	protected String getCookie(String cookieName) throws Exception {
		 String retVal = null;
		 
		 List<HttpCookie> cookies = _cookieManager.getCookieStore().getCookies();

		 for(HttpCookie cookie : cookies) {
			 // The first cookie whose name matches wins; if none matches, null is returned.
			 if(cookie.getName().equals(cookieName)) {
				 retVal = cookie.getValue();
				 break;
			 }
		 }
		 return retVal;
	 }
	
	
	private HashMap<String, String> _headersMap = new HashMap<String, String>();
	
	protected void setHeader(String header, String value) throws Exception {
		// A later call for the same header replaces the earlier value.
		_headersMap.put(header, value);
	}
	
	protected String getHeaderValue(String header) throws Exception {
		String retVal = null;
		
		String value = _headersMap.get(header);
		if(value != null) {
			retVal = value;
		}
		return retVal;
	}
	
	
	private HttpSession _clientSession;
	
	protected void setClientSession(HttpSession session) {
		_clientSession = session;
	}
	
	protected HttpSession getClientSession () {
		return _clientSession;
	}
	
	protected Object getSessionAttribute(String key) throws Exception {
		Object retVal = null;
		// Without a session, every key yields null.
		if(_clientSession != null) {
			retVal = _clientSession.getAttribute(key);
		}
		
		return retVal;
	}
	
	

}
