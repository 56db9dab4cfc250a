package com.lanvebex.i3dx.requester.core;

/**
 * The pattern is used with String.matches, so it must cover the whole URI, and "service" must be
 * the first query parameter. "/cas/login?service=x" matches, but "/cas/login?lang=en&service=x"
 * does not.
 */
public class CASConstants {

	/**
	 * This is the regex used to match requests to get a CAS login ticked or
	 * to make a CAS authentication.
	 * These requests are crafted around the following rules :
	 * <ul>
	 * <li>they contain the command <b>login</b>
	 * <li>they contain <b>service</b> as a URI query parameter
	 * </ul>
	 * 
	 * Examples of valid CAS login requests :
	 * <ul>
	 * <li>GET https://myportal:92045/cas/login?service=https%3A%2F%2Fmyportal%3A92045%2Fvtrinity%2Fdws
	 * <li>POST https://myportal/cas/login?service=https%3A%2F%2Fmyportal%3A92045%2Fvtrinity%2Fdws
	 * </ul>
	 * <i>service</i> parameter value is <b>https%3A%2F%2Fmyportal%3A92045%2Fvtrinity%2Fdws</b>
	 * 
	 * 
	 * Example of query that will not match :
	 * 
	 * <li>GET https://myportal:92045/logintoken
	 */
	public static final String loginPattern = ".*/login\\?service=.*";

}
