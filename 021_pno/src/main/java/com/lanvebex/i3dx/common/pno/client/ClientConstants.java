/*
 * Shared string constants for the group-data client: HTTP header names sent or stored with
 * requests, and the keys of the configuration map that GroupProxyClient and ClientManager read and
 * fill.
 */
package com.lanvebex.i3dx.common.pno.client;

public interface ClientConstants {
	
	
	/**
	 * Header names, used both on the wire and as configuration keys that override the default
	 * header values.
	 */
	public static final String HEADER_CONTENT_TYPE			= "Content-Type";
	public static final String HEADER_CONTENT_LENGTH		= "Content-Length";
	public static final String HEADER_CACHE_CONTROL			= "Cache-Control";
	public static final String HEADER_COOKIE_DATA			= "Cookie";
	public static final String HEADER_ACCEPT				= "Accept";
	public static final String HEADER_HOST					= "Host";
	public static final String HEADER_X_USERGROUP			= "X-USERGROUP";
	
	
	/**
	 * Configuration map keys. TIMEOUT and Cookie get defaults when missing, while SYNC and ASYNC
	 * are always overwritten by ClientManager.
	 */
	public static final String CONNECTION_TIMEOUT			= "TIMEOUT";
	public static final String SYNC_MODE					= "SYNC";
	public static final String ASYNC_MODE					= "ASYNC";
	public static final String CONNECTION_POOLING			= "CONNECTION_POOL";
	public static final String MAX_PARALLEL_REQUESTS		= "PARALLEL_REQUESTS";
	public static final String CONNECTIONS_IN_POOL			= "POOL_COUNT";
	
	/**
	 * SERVICE first holds a service name, and in sync mode it is replaced by the resolved base
	 * URL.
	 */
	public static final String SERVICE_VERSION				= "SERVICE_VERSION";
	public static final String TENANT_ID					= "TENANT_ID";
	public static final String SERVICE						= "SERVICE";
	
	
	

}
