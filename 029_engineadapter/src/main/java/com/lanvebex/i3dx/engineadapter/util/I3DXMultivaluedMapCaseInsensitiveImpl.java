package com.lanvebex.i3dx.engineadapter.util;

import java.util.List;

/**
 * An I3DXIMultiValuedMap implementation with key in-sentitive
 */
public class I3DXMultivaluedMapCaseInsensitiveImpl extends I3DXMultiValuedMapImpl {
	
	public I3DXMultivaluedMapCaseInsensitiveImpl(){
		super();
	}

	
	/**
	 * Keys are lower-cased on write and read, so "Accept" and "accept" share one list; a null key
	 * throws here.
	 */
	public void putSingle(String key, String value){
		
		super.putSingle(key.toLowerCase(), value);
		
	}

	public void add(String key, String value){
		super.add(key.toLowerCase(), value);
		
	}
	
	public String getFirst(String key){
		return super.getFirst(key.toLowerCase());
		
	}
	
	/**
	 * Get the list of string values associated with the passed key.
	 * The key will be matched by ignoring the case.
	 * @param key	the key for which the list of string values is to be returned.
	 * @return the list of string values, or null if the key is unknown or not a String.
	 */
	@Override
	public List<String> get(Object key){
		if(key instanceof String)
		{
			return super.get(((String)key).toLowerCase());
		}
		return null;
	}


}
