/*
 * Collects response headers as a name-to-list map. The default constructor uses a case-insensitive
 * map. The Hashtable constructor uses a plain map and splits each value on commas into separate
 * entries. toString(key) joins one header's values back with commas, and toString() renders all
 * headers as name:values lines.
 */
package com.lanvebex.i3dx.engineadapter.base;

import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;
import com.lanvebex.i3dx.engineadapter.util.I3DXMultiValuedMapImpl;
import com.lanvebex.i3dx.engineadapter.util.I3DXMultivaluedMapCaseInsensitiveImpl;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class I3DXResponseHeader{
	private I3DXIMultiValuedMap<String,String> _header;
	
	//specifie le separateur lors de la recréation d'un header depuis une hasktable M1
	private final String regexExp=",";

	public I3DXResponseHeader(){
		_header = new I3DXMultivaluedMapCaseInsensitiveImpl();
	}
	/**
	 * Values are split without trimming, and trailing empties are dropped. For example, "a, b"
	 * gives "a" and " b", and "a,b,," gives "a" and "b".
	 */
	public I3DXResponseHeader(Hashtable<String,String> htHeader){
		_header = new I3DXMultiValuedMapImpl();
		for (String name : htHeader.keySet()) {
			String[] values = splitExp(htHeader.get(name),regexExp);
			for (int i = 0; i < values.length; i++)
				{if (values[i]!=null){_header.add(name,values[i]);}}
			}
		}

	public void add(String key, String value) {
		_header.add(key,value);
	}

	public I3DXIMultiValuedMap<String,String> getList() {
		return _header;
	}

	/**
	 * Null values are skipped, so [a, null, b] gives "a,b".
	 */
	public String toString(String key) {
		List<String> listValues=_header.get(key) ;
		StringBuilder res = null ; 
		if(listValues !=null)
		{
			boolean bFirst = false;
			res =  new StringBuilder();
			for (String value : listValues) 
			{
				if(value != null)
				{
					if (bFirst == true)
						res.append(",");
					res.append(value);
					bFirst = true ;
				}
			}
		}
		return res.toString();
	}


	/**
	 * One line per header, joined by newlines, for example "Accept:x,y\nVary:z".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		I3DXIMultiValuedMap<String,String> headers = getList();
		boolean bFirst = false;
		Set<Map.Entry<String, List<String>>> setEntry = headers.entrySet();
		for (Iterator<Map.Entry<String, List<String>>> iterator = setEntry
				.iterator(); iterator.hasNext();) {
			if (bFirst)
				sb.append("\n");
			bFirst = true;
			Map.Entry<String, List<String>> entry = iterator.next();

			sb.append(entry.getKey());
			sb.append(":");
			boolean bFirstValue = false;
			for (String value : headers.get(entry.getKey())) {
				if (bFirstValue)
					sb.append(",");
				sb.append(value);
				bFirstValue = true;
			}

		}
		return sb.toString();
	}
	
	/*
	 * Fonction pour reproduire split à partir d'un separateur
	 * @param exp l'expression à splitter
	 * @param regExp l'expression regulieres
	 * @return String[] retourn un tableau de String 
	 */
		private String[] splitExp(String exp,String regExp){
		// Compiles the pattern on each call; the comma is treated as a regular expression.
		Pattern p = Pattern.compile(regExp);
		return p.split(exp);}
		
	
}
