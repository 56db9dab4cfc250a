package com.lanvebex.i3dx.appsservices.util;

/**
 * Callbacks that choose the text for a catalog lookup: found key, missing key, or format error. A
 * format error may be answered by throwing.
 */
public interface ICatalogHandler {
	

	
	/**
	 * reaction for catalog items
	 * @param k
	 * @return
	 */
	String onCorrectTag(String k);
	
	/**
	 * reaction for missing key
	 * @param k
	 * @return
	 */
	String onWrongTag(String k);
	

	/**
	 * reaction on catalog format error
	 * @param e
	 * @param k
	 * @param catalogMessage
	 * @return
	 * @throws IllegalArgumentException
	 */
	String onWrongFormat(Exception e,String k,String catalogMessage) throws IllegalArgumentException;
}
