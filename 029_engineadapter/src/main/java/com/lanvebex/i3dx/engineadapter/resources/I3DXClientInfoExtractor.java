/*
 * Parses client-identification headers into a name/value table and exposes the client IP, MAC,
 * host name, process id and thread id found there. Both constructors read the lower-cased
 * CATIAInformation header. From a request header each value is taken as a single name=value pair,
 * while from a plain table the one string is first split on commas. setValues then copies the five
 * entries, and getHeaderValue serializes the table back to comma-joined pairs.
 */
package com.lanvebex.i3dx.engineadapter.resources;

import com.lanvebex.i3dx.engineadapter.base.I3DXRequestHeader;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/** 
 * Class to extract and to hold client info.
 * From CATIAInformation request http headder.
 */
public class I3DXClientInfoExtractor
{
	// regex separateur<namevalue>
	private final String regexExp = ",";			// caractere detection
	/**
	 * Both separators pass through Pattern.compile and are therefore treated as regular
	 * expressions.
	 */
	private final String regexVal = "=";			// caractere separation name value
			
	// tableau de hachage, si vide on est avec du http pur
	private String					_ip = "unknown";
	private String					_mac = "unknown";
	private String					_host = "unknown";
	private String					_pid = "unknown";
	/**
	 * These defaults survive only if parsing never reaches setValues; otherwise a missing key sets
	 * the field to null.
	 */
	private String					_tid = "unknown";
	
	/**
	 * Stays null when the header, its map, the table or the table's value is null; the
	 * request-header constructor leaves it empty when the header is absent from the map.
	 */
	private Hashtable 				_htValues = null;

	public I3DXClientInfoExtractor(final I3DXRequestHeader header) {

		if ( header == null ) return;

		I3DXIMultiValuedMap headers = header.getList();
		
		if ( headers == null ) return;

		_htValues = null;
		
        _htValues = new Hashtable<Object, Object>();

        // Only a lower-cased key in the header map matches this lookup.
        List lst = (List )headers.get( I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAInformation.toLowerCase());

		if ( lst ==null) return;

    	String[] ta = new String[lst.size()];
        lst.toArray(ta);
        
		// No comma split here: a value such as 'a=1,b=2' holds two '=' and splits into three
		// parts, so splitNameValue drops it.
		for (int i=0; i<ta.length; i++)
			splitNameValue( ta[i] );

		setValues();
	}

	
	// constructeur a base de table de hachage specifique
	public I3DXClientInfoExtractor(final Hashtable map ) {

		if ( map == null ) return;
		
		String valueHeader = (String )(map.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAInformation.toLowerCase()));
		
		split(valueHeader);
	}
	
	private void split(String valueHeader)
	{
		// Any earlier table is discarded, so a null value leaves getInfo returning null and the
		// fields at their defaults.
		_htValues = null;
		
		if ( valueHeader != null ) {
        
        _htValues = new Hashtable<Object, Object>();

        // For 'a=10,b=h,flag' the loop stores a→10, b→h and flag→''.
        String[] ta = splitExp(valueHeader, regexExp);
        
		for (int i=0; i<ta.length; i++) {
            String tb[] = splitExp(ta[i], regexVal);
            if ( tb.length == 2 ) {
            	if ( tb[0] != null && tb[1] != null ) _htValues.put(tb[0], tb[1]);
            }
            else if ( tb.length == 1  ) {
            	if ( tb[0] != null ) _htValues.put(tb[0], "");
            }
		}
		
		setValues();
		}
	}
	
	/**
	 * All five constants are lower-cased before lookup, but table keys keep the case they had in
	 * the header, so a key with capitals is stored yet not found.
	 */
	private void setValues() {
        if ( _htValues == null ) return;

		// si present
		_ip = (String )_htValues.get( I3DXHttpHeadderContent.CATIAInformation_ip.toLowerCase() );
		_mac = (String )_htValues.get( I3DXHttpHeadderContent.CATIAInformation_mac.toLowerCase() );
		_host = (String )_htValues.get( I3DXHttpHeadderContent.CATIAInformation_hostname.toLowerCase() );
		_pid=(String )_htValues.get( I3DXHttpHeadderContent.CATIAInformation_pid.toLowerCase() );
		_tid=(String )_htValues.get( I3DXHttpHeadderContent.CATIAInformation_tid.toLowerCase() );
	}

	/**
	 * A key seen twice keeps its last value; an element that is null or holds more than one '='
	 * adds nothing.
	 */
	private void splitNameValue(final String element ) {

		if ( _htValues == null ) return;

		if ( element != null )
        {
            String values[] = splitExp(element, regexVal);
            if ( values.length == 2 ) {
            	if ( values[0] != null && values[1] != null ) _htValues.put(values[0], values[1]);
            }
            else if ( values.length == 1  ) {
            	if ( values[0] != null ) _htValues.put(values[0], "");
            }
        }
	}
	
	
	/**
	 * Pairs come out in the Hashtable's iteration order, which may differ from the header's, and a
	 * key with an empty value comes back as 'flag='.
	 */
	public String getHeaderValue() {

        StringBuffer buf = new StringBuffer();

        if ( _htValues == null ) return null;
        
        boolean flagFirst = true;
        
        for(Iterator keyIterator = _htValues.keySet().iterator(); keyIterator.hasNext();)
        {
            Object key = keyIterator.next();
            Object value = _htValues.get(key);
            
            if ( flagFirst ) flagFirst = false;
            else buf.append(regexExp);
            
            if ( key != null ) {
            	buf.append(key);
            	if ( value != null ) {
            		buf.append(regexVal);
            		buf.append(value);
            	}
            }
        }
            
        return buf.toString();
	}
	
	
	/** return the full hash table interpreted or null if http pur */ 
	public Hashtable getInfo() {
		return _htValues;
	}
	
	
	public String getIP() {
		return _ip;
	}

	public String getMac() {
		return _mac;
	}
	
	public String getHost() {
		return _host;
	}
	
	public String getPid() {
		return _pid;
	}
	
	public String getTid() {
		return _tid;
	}
	
    /**
     * Pattern.split removes trailing empty strings, which is why 'k=' yields a single part.
     */
    private String[] splitExp(String element, final String exp) {
        Pattern p = Pattern.compile(exp);
        return p.split(element);
    }
    
}
