/*
 * Collects every value of the lower-cased User-Agent header into one buffer and returns it as a
 * string, either as is or with semicolons blanked for logging.
 */
package com.lanvebex.i3dx.engineadapter.resources;

import com.lanvebex.i3dx.engineadapter.base.I3DXRequestHeader;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;

import java.util.List;

/** 
 * Class to extract and to hold client UserAgent info. 
 */
public class I3DXClientUserAgentExtractor
{
	// string Buffer
	StringBuffer _ua = null;
	
	public I3DXClientUserAgentExtractor(final I3DXRequestHeader header) {

		if ( header == null ) return;
		boolean flagFirst = true;

		I3DXIMultiValuedMap headers = header.getList();
		
		if ( headers == null ) return;
        
		List lst = (List )headers.get( I3DXHttpHeadderContent.REQ_HEADER_NAME_UserAgent.toLowerCase());
		if ( lst == null ) return;
    	String[] ta = new String[lst.size()];
        lst.toArray(ta);
        
		// Values are appended with no separator, so 'A' and 'B' give 'AB'.
		for (int i=0; i<ta.length; i++)
		{
		    if (flagFirst)
		    {
                _ua = new StringBuffer();
                flagFirst = false;
            }
            _ua.append(ta[i]);
		}
		    
	}
	
	public String toString() {
	    if (_ua == null) return null;
	    return _ua.toString();
	}

	public String toStringForLogger() {
	    if (_ua == null) return null;
	    
	    String strToBeLogged = _ua.toString();
	    if (strToBeLogged == null) return null;
	    
	    // replace the ; before the string is logged
	    strToBeLogged = strToBeLogged.replaceAll(";", " ");

	    
	    return strToBeLogged;
	}
	
}
