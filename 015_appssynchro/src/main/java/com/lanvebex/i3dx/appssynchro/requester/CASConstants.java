package com.lanvebex.i3dx.appssynchro.requester;

/**
 * Define constants used for CAS authentication
 */
public class CASConstants {

	/**
	 * Matches any URI that calls a CAS login service with a service parameter.
	 */
	public final static String loginPattern = ".*/login\\?service=.*";
	
}
