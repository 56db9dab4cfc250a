package com.lanvebex.i3dx.engineadapter.base;

import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;
import com.lanvebex.i3dx.engineadapter.util.I3DXMultiValuedMapImpl;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parameter of a resquest
 */
public class I3DXRequestParam
{
    //
    // Private attributes
    //
       I3DXIMultiValuedMap<String,String> _queryParameters ;

    /**
       * Constructor. 
       * <p>
       * @param inUrl
       * @param encode  When the option is set to true, the parameter values
       *                are URL-decoded as well as the names
       */
   public I3DXRequestParam(URL inUrl , boolean encode) 
    {
        // A null URL leaves the parameter map null, so getList() and toString() will then fail or
        // return null.
        if ( inUrl == null )
            return ;
        else
        	_queryParameters = decodeQuery(inUrl.getQuery(), encode)  ;
    }
    
   /**
    * Constructor. 
    * when the request paramter content is set by hand
     * @param query
    * @param encode  When the option is set to true, the parameter values
    *                are URL-decoded as well as the names
    */
	public I3DXRequestParam(String query , boolean encode)
	{
        // A null query leaves the parameter map null, unlike an empty query, which yields an empty
        // map.
        if ( query == null )
            return ;
   	    _queryParameters = decodeQuery(query, encode);
        
	}
   
   
   	/**
   	 * Names and values are stored as given, with no URL-decoding; each key gets exactly one value.
   	 */
   	public I3DXRequestParam(Map<String,String> mapServletRequestParameters)
   	{
   		_queryParameters = new I3DXMultiValuedMapImpl();
   		for (Map.Entry<String, String> ParameterEntry : mapServletRequestParameters.entrySet()) {
			this._queryParameters.add(ParameterEntry.getKey(), ParameterEntry.getValue());
		}
   	}
    
    
    public I3DXIMultiValuedMap<String,String> getList()
    {
        return _queryParameters;
    }
    
    /**
     * Decode the query string (if any)
     * @param query
     * @param encode
     * @return
     */
    private I3DXIMultiValuedMap<String,String> decodeQuery(String query, boolean encode)
    {
        // decodeQuery also assigns the field, so callers that store its result assign the same map
        // twice.
        _queryParameters = new I3DXMultiValuedMapImpl();

        // Is there any query?
        if (query == null || query.length() == 0) 
        {
            return _queryParameters;
        }
    
        // Loop to empty the query
        int pos = 0;
        int token = 0;
        // Splits on '&'. For "a=1&&b=2" the empty piece between the two '&' is skipped because
        // token equals pos, giving a=1 and b=2.
        do 
        {
            // Get the next query parameter
    		token = query.indexOf((int) '&', pos);
    		if (token == -1) 
            { // Decode the query (if any)
    	    	decodeQueryParam(_queryParameters, query.substring(pos), encode);
    
            }
    		else if( token > pos)
    		{
                decodeQueryParam(_queryParameters, query.substring(pos, token),encode);
            }
            // When no '&' is left, token is -1, so pos becomes 0 and the loop condition pos > 0
            // ends the loop. A trailing '&' makes pos equal the length, which also ends it.
            pos = token + 1;
        } while (pos > 0 && pos < query.length());
        
        // Parsing is over
        return _queryParameters ;
    }
     
    /**
     * Decode and a parameter in the request
     * @param params
     * @param querySubString String
     * @param encode Boolean
     */
    private void decodeQueryParam(I3DXIMultiValuedMap<String,String>params, String querySubString, boolean encode) 
    {
        try 
        {
            // Only the first '=' splits, so "k=a=b" gives name "k" and value "a=b".
            int pos = querySubString.indexOf('=');

            // The name is always decoded; the value is decoded only when encode is true, so "+"
            // and "%xx" in values stay raw otherwise.
            if(pos > 0)
            {
         	   // Repeated names add further values under the same key rather than replacing
         	   // earlier ones.
         	   params.add(URLDecoder.decode(querySubString.substring(0, pos),"UTF-8"),(encode )? URLDecoder.decode(querySubString.substring(pos+1),"UTF-8") : querySubString.substring(pos+1));
            }
            else if (pos != 0)
            {
         	   if (querySubString.length() > 0)
            	   params.add(URLDecoder.decode(querySubString,"UTF-8"),"");

            }
        } 
        catch (java.io.UnsupportedEncodingException e) 
        {
            // UTF-8 is always supported, so this wrapping exists only to satisfy the checked
            // exception.
            throw new IllegalArgumentException(e);
        }
    }
    
	/**
	 * Produces one "name=v1,v2" line per key, joined by newlines; throws if the map was left null.
	 */
	public String toString()
	{
       StringBuffer sb = new StringBuffer();	
       I3DXIMultiValuedMap<String,String> params = getList();
       boolean bFirst = false;
       for(Iterator<Map.Entry<String,List<String>>> it=params.entrySet().iterator();it.hasNext();)
       {
    	   if(bFirst)
    		   sb.append("\n");
    	   bFirst = true;
    	   Map.Entry<String,List<String>> entry = it.next();
    	   
  		   sb.append(entry.getKey());
  		   sb.append("=");
    	   boolean bFirstValue = false;
    	   for(String value:params.get(entry.getKey()))
    	   {
    		   if(bFirstValue)
    			   sb.append(",");
    		   sb.append(value);
    		   bFirstValue = true;
    	   }
       }
	   return sb.toString();
	}
}
