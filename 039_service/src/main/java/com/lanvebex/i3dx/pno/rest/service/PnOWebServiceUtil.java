/*
 * Holds the string literals shared by the REST handlers: select values accepted in query
 * parameters, JSON key names, person attribute selectors and the add and remove operation names.
 * It also has small string checks on pids, wildcard patterns and operations. Several constants are
 * built from others, e.g. JSON_key_collections is "collection" + "s" = "collections" and
 * JSON_key_objects is "objects".
 */
package com.lanvebex.i3dx.pno.rest.service;


public class PnOWebServiceUtil {
	
	public static String TYPE_PnO_PERSON = "Person";
	
    // Literals
    public static String OBJECT_FIRSTNAME = "firstname";
    public static String OBJECT_LASTNAME  = "lastname";
    public static String OBJECT_NAME = "name";
    public static String OBJECT_PID       = "physicalid";
    public static String OBJECT_TITLE     = "title";
    public static String OBJECT_OWNER     = "owner";
    public static String OBJECT_OBJECT     = "object";
	
    public static String OPERATION_ADD_CONTENT     = "add";
    public static String OPERATION_REMOVE_CONTENT  = "remove";

    /**
     * Derived fields copy the value once at class initialisation; since none of the fields is
     * final, reassigning OBJECT_PID later would not change SELECT_PID.
     */
    public static String SELECT_PID           =  PnOWebServiceUtil.OBJECT_PID;
    public static String SELECT_ACCESS        =  "access";
    public static String SELECT_ACCESSCONTENT =  SELECT_ACCESS + "content";
    public static String SELECT_NAME          =  PnOWebServiceUtil.OBJECT_NAME;
    
    public static String SELECT_FIRSTNAME     =  "attribute[First Name]";
    public static String SELECT_LASTNAME      =  "attribute[Last Name]";
   
    public static String EMPTY_STRING     = "";

    public static String JSON_key_collection   = "collection";
    public static String JSON_key_collections  = JSON_key_collection + "s";
    public static String JSON_key_pid          = "pid";
    public static String JSON_key_name         = PnOWebServiceUtil.OBJECT_NAME;
    public static String JSON_key_title        = PnOWebServiceUtil.OBJECT_TITLE;
    public static String JSON_key_object        = PnOWebServiceUtil.OBJECT_OBJECT;
    public static String JSON_key_objects      = JSON_key_object + "s";
    public static String JSON_key_content      = "content";
    public static String JSON_key_operation      = "operation";

    public static String JSON_key_access        = SELECT_ACCESS;
    public static String JSON_key_accesscontent = JSON_key_access + "content";
    
    public static String JSON_key_firstname     = PnOWebServiceUtil.OBJECT_FIRSTNAME;
    public static String JSON_key_lastname      = PnOWebServiceUtil.OBJECT_LASTNAME;
    
    public static String JSON_key_persons       = "persons";
    
    public static String JSON_key_owner      = PnOWebServiceUtil.OBJECT_OWNER;
    

    /**
     * Turns null into the four-letter text "null" for logging or concatenation; any other string
     * is returned unchanged.
     */
    public static String StringNull(String str) {
        if (str == null) {
          return "null";
        } else {
          return str;
        }
     }
    
    /**
     * True only when the first four characters are exactly "pid:". A null or a string shorter than
     * four characters makes the call throw, and that is caught and reported as false: "pid:x"
     * gives true, "pid" gives false.
     */
    public static boolean isPhysicalID(String str) {
        try{
        	if(str.substring(0, 4).equals("pid:") == false) return false;
        }
        catch  (Exception e) 
        {
        	return false;
        }
        return true;
    }

    /**
     * Does not call isPhysicalID: "pid:abc" gives "abc", "abcd" gives "", and a shorter string
     * throws StringIndexOutOfBoundsException.
     */
    public static String SelectPhysicalID(String str) {
    	
        return str.substring(4);
    }    


	//----------------------------------------------------------------------------
    // A pattern is not allowed if it consists only of wildcards '*' and '?'
    //----------------------------------------------------------------------------
    public static boolean isAllowedPattern(String str) {
    	
		// Counts '*' and '?' and rejects the pattern when every character is one of them. For
		// example, "a*" has n=1 and l=2 and is allowed, "**" is not, and an empty string (n=l=0)
		// is rejected too.
		int l = str.length();
		
		int n = 0;
		
		for (int i=0;i<l;i++)
		{
			if(str.charAt(i) == '*' || str.charAt(i) == '?')
				++n;
		}
		
		if (n == l)
			return false;
		
		return true;
    }
    
    //---------------------
    // Checks for the '*' wildcard
    //---------------------
    public static boolean hasWildCharacter(String str) {
    	
    	// Only '*' is checked, so a pattern whose only wildcard is '?' returns false.
    	if (str.contains("*"))
    		return true;
    	
  	    return false;
  	  }

    //---------------------
    // Operation checking
    //---------------------
    public static boolean isAllowedOperation(String str) {
    	
    	// Exact, case-sensitive match against the same literals as OPERATION_ADD_CONTENT and
    	// OPERATION_REMOVE_CONTENT; "Add" is rejected and null throws NullPointerException.
    	if (str.equals("add"))
    		return true;

    	if (str.equals("remove"))
    		return true;
    	
  	    return false;
  	  }

    
}
