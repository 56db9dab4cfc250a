/*
 * Parses request information carried in HTTP headers into a name/value table and exposes the
 * request name, request id and class name id taken from it. The header constructor takes each
 * value of the lower-cased request-information header as one name=value pair. The table
 * constructor splits the single string found under the lower-cased CATIAInformation key on commas
 * first. Both constructors then fill the three fields through setValues, and getHeaderValue
 * rebuilds a comma-separated string from the table.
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
 * Class to extract and to hold client class name info.
 * From CATIARequestInformation request http headder.
 */
public class I3DXClientClassNameExtractor
{
	// regex separateur<namevalue>
	private final String regexExp = ",";			// caractere detection
	/**
	 * Both separators go to Pattern.compile, so they act as regular expressions; here each is one
	 * plain character.
	 */
	private final String regexVal = "=";			// caractere separation name value
			
	// tableau de hachage, si vide on est avec du http pur
	private String					_className = "unknown";
	private String					_requestId = "unknown";
	private String					_classNameId = "unknown";
	
	/**
	 * Null when a constructor returns before parsing starts; an empty table when the header map
	 * exists but has no request-information entry.
	 */
	private Hashtable 				_htValues = null;

	public I3DXClientClassNameExtractor(final I3DXRequestHeader header) {

		if ( header == null ) return;

		I3DXIMultiValuedMap headers = header.getList();
		
		if ( headers == null ) return;

		_htValues = null;
		
        _htValues = new Hashtable<Object, Object>();

        // Only a lower-cased key in the header map matches this lookup.
        List lst = (List )headers.get( I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIARequestInformation.toLowerCase());
		
		if ( lst ==null) return;
        
    	String[] ta = new String[lst.size()];
        lst.toArray(ta);
        
		// Commas are not split here, so a value such as 'a=1,b=2' splits on '=' into three parts
		// and is dropped.
		for (int i=0; i<ta.length; i++)
			splitNameValue( ta[i] );

		setValues();
	}
	
	
	// constructeur a base de table de hachage specifique
	public I3DXClientClassNameExtractor(final Hashtable map ) {

		if ( map == null ) return;
		
		String valueHeader = (String )(map.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAInformation.toLowerCase()));
		
		split(valueHeader);
	}
	
	/**
	 * Example: 'a=1,b,c=x=y' yields a→1 and b→'' while c=x=y, having three parts, is skipped;
	 * Pattern.split drops trailing empty strings, so 'b=' also maps b to the empty string.
	 */
	private void split(String valueHeader)
	{
		_htValues = null;
		
		if ( valueHeader != null ) {
        
        _htValues = new Hashtable<Object, Object>();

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
	 * Hashtable.get returns null for an absent key, so a missing entry replaces the 'unknown'
	 * default with null; the class name id constant is looked up without lower-casing, unlike the
	 * other two.
	 */
	private void setValues() {
        if ( _htValues == null ) return;

		// si present
		_className = (String )_htValues.get( I3DXHttpHeadderContent.CATIARequestInformation_requestname.toLowerCase() );
		_requestId = (String )_htValues.get( I3DXHttpHeadderContent.CATIARequestInformation_requestid.toLowerCase() );
		_classNameId=(String )_htValues.get( I3DXHttpHeadderContent.CATIARequestInformation_classnameid );
	}
	
	/**
	 * A pair with more than one '=' gives three or more parts and adds nothing; a later pair with
	 * the same key replaces the earlier value.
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

	
	/** return the full hash table interpreted or null if http pur */ 
	public Hashtable getInfo() {
		return _htValues;
	}
	
	
	public String getClassName() {
		return _className;
	}

	public String getRequestId() {
		return _requestId;
	}
	
	public String getClassNameId() {
		return _classNameId;
	}
	
	
	/**
	 * Entries come out in Hashtable iteration order, not header order; an empty value is written
	 * as 'b=' because the empty string is not null. An empty table gives an empty string.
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
	
    /**
     * Compiles the pattern again on each call.
     */
    private String[] splitExp(String element, final String exp) {
        Pattern p = Pattern.compile(exp);
        return p.split(element);
    }
    
}
