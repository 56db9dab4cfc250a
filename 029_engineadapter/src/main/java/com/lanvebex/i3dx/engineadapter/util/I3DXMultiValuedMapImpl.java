package com.lanvebex.i3dx.engineadapter.util;

import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of the I3DXIMultiValuedMap API
 */
public class I3DXMultiValuedMapImpl extends HashMap<String, List<String>> implements I3DXIMultiValuedMap<String, String> {

	public I3DXMultiValuedMapImpl(){
		super();
	}
	
	/**
	 * Replaces every earlier value for the key with exactly one value.
	 */
	public void putSingle(String key, String value){
		List<String> list = getList(key);
		
		list.clear();
		
		// A null value is stored as an empty string, so lists never hold null and getFirst returns
		// null only for a missing or empty key.
		if(value!=null){
			list.add(value);	
		}else{
			list.add("");
		}
		
	}

	public void add(String key, String value){
		List<String> list = getList(key);	
		if(value!=null){
			list.add(value);	
		}else{
			list.add("");
		}
	}
	
	/**
	 * Unlike getList, this never creates an entry for an unknown key.
	 */
	public String getFirst(String key){
		List<String> list = get(key);
		if(list!=null && list.size()>0){
			return list.get(0);
		}else{
			return null;
		}
	}
	
	/**
	 * Get the list of string values associated with the passed key.
	 * To simplify other coding aspects the method never returns 'null' - if the passed key is unknown,
	 * an empty list is added for this key. 
	 * @param key	the key for which the list of string values is to be returned.
	 * @return the list of string values.
	 */
	private List<String> getList(String key){
		List<String> list = get(key);
		
		if(list==null){
			list = new LinkedList<String>();
			// The new list is stored before returning, so callers add straight into the map's own
			// list.
			put(key,list);
		}
						
		return list;
	}


}
