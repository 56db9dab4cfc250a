/*
 * Returns the key unchanged for both found and missing tags, and turns a format error into an
 * IllegalArgumentException that carries the error text, the catalog message and the key.
 */
package com.lanvebex.i3dx.appsservices.util;

public class DefaultCatalogHandler implements ICatalogHandler {

	public String onCorrectTag(String k){
		return k;
	}
	
	public String onWrongTag(String k){
		return k;
	}
	
	public String onWrongFormat(Exception e,String k,String catalogMessage) throws IllegalArgumentException {
		throw new IllegalArgumentException("Err=Format["+e.getMessage()+"], in message ["+catalogMessage+"] from key ["+k+"]",e);
	}

}
