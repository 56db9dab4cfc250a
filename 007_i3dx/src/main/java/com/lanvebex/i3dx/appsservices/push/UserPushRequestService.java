/*
 * Deprecated holder of a Service enum with eight constants.
 */
package com.lanvebex.i3dx.appsservices.push;

@Deprecated
public class UserPushRequestService
{	
	public static enum Service { Enovia, Swym, IFWE, RTC, Tagger, Drive, Ebom, Passport } 

}
