/*
 * Holds static helpers for a REST service: a table from PNO codes to error messages, string checks
 * on search patterns, selectable lists and identifiers that may carry a "pid:" prefix, and two
 * guards that reject a request. The only shared state is errorMap, which is filled once when the
 * class loads and only read after that. The guards report failure only by throwing Exception,
 * mostly with an empty message, so callers must catch it and choose the error code themselves.
 */
package com.lanvebex.i3dx.rest.service.pno.api;

import com.calnera.apps.domain.util.ENOCsrfGuard;
import com.calnera.vplm.posbusinessmodel.SecurityContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.Context;

public class PnOWebServiceUtility {
	/**
	 * Maps each PNO code constant to its message text. The static block below fills it with 18
	 * entries, so a code that is not listed there gives null from get.
	 */
	static final public HashMap<String, String> errorMap = new HashMap();
	
	public static final String PNO001 = "PNO001";
	public static final String PNO006 = "PNO006";
	public static final String PNO012 = "PNO012";
	public static final String PNO014 = "PNO014";
	public static final String PNO015 = "PNO015";
	public static final String PNO018 = "PNO018";
	public static final String PNO019 = "PNO019";
	public static final String PNO020 = "PNO020";
	public static final String PNO021 = "PNO021";
	public static final String PNO022 = "PNO022";
	public static final String PNO023 = "PNO023";
	public static final String PNO024 = "PNO024";
	public static final String PNO025 = "PNO025"; 
	public static final String PNO026 = "PNO026";
	public static final String PNO027 = "PNO027";
	public static final String PNO028 = "PNO028";
	public static final String PNO029 = "PNO029";
	public static final String PNO030 = "PNO030"; 


	final static public String _ERROR_UNAUTHORIZED_REQUEST_ = "Forbidden request issued, invalid Context";
	/**
	 * Ends with a colon and a space so the failing identifier can be appended to the message.
	 */
	final static public String _ERROR_GROUP_NOT_EXISTS_ = "Group does not exist for identifier : ";
	final static public String _ERROR_INVALID_OPERATION_ = "Invalid operation specified ";
	final static public String _ERROR_UNSUPPORT_ENVIRONMENT_ = "Service is not supported OnCloud Environment ";
	final static public String _ERROR_NOTADMIN_USER_ = "User has no ADMIN privileges to do the job ";
	final static public String _ERROR_INVALID_CSRF_ = "CSRF Enabled environment and valid CSRF token is required as Request Header";
	final static public String _ERROR_INVALID_CS_DEFINITION = "Invalid Collaborative Space definition";
	final static public String _ERROR_INVALID_CS_FAMILY = "Invalid Collaborative Space family specified";
	final static public String _ERROR_INVALID_CS_VISIBILITY = "Invalid Collaborative Space visibility specified";
	final static public String _ERROR_INVALID_CS_PATCH_OP = "Allowed operations are \'add\' and \'remove\'";
	final static public String _ERROR_CS_DIFFERENT_FAMILY = "Collaborative Space family should be the same as the one specified at creation";
	final static public String _ERROR_CS_DIFFERENT_OWNER = "Collaborative Space owner should be the same as the one specified at creation";
	final static public String _ERROR_CS_NOT_EXISTING = "Specified Collaborative Space does not exist";
	final static public String _ERROR_NO_OWNER_SPECIFIED = "Please specify an owner for the Collaborative Space";
	final static public String _ERROR_EMPTY_TITLE = "The title of the Collaborative Space cannot be an empty value";
	final static public String _ERROR_INVALID_TOP = "The number of collaborative spaces returned is between 1 and 40.";
	final static public String _ERROR_INVALID_SKIP = "The skip must be greater or equal 0.";
	final static public String _ERROR_CS_NOT_EMPTY = "Specified Collaborative Space is not empty";


	static {
		// PNO028 is paired with the skip message and PNO029 with the top message, so the two codes
		// do not follow the order in which the messages are declared.
		errorMap.put(PnOWebServiceUtility.PNO001, PnOWebServiceUtility._ERROR_UNAUTHORIZED_REQUEST_);
		errorMap.put(PnOWebServiceUtility.PNO006, PnOWebServiceUtility._ERROR_GROUP_NOT_EXISTS_);
		errorMap.put(PnOWebServiceUtility.PNO012, PnOWebServiceUtility._ERROR_INVALID_OPERATION_);
		errorMap.put(PnOWebServiceUtility.PNO014, PnOWebServiceUtility._ERROR_UNSUPPORT_ENVIRONMENT_);
		errorMap.put(PnOWebServiceUtility.PNO015, PnOWebServiceUtility._ERROR_NOTADMIN_USER_);
		errorMap.put(PnOWebServiceUtility.PNO018, PnOWebServiceUtility._ERROR_INVALID_CSRF_);
		errorMap.put(PnOWebServiceUtility.PNO019, PnOWebServiceUtility._ERROR_INVALID_CS_DEFINITION);
		errorMap.put(PnOWebServiceUtility.PNO020, PnOWebServiceUtility._ERROR_INVALID_CS_FAMILY);
		errorMap.put(PnOWebServiceUtility.PNO021, PnOWebServiceUtility._ERROR_INVALID_CS_VISIBILITY);
		errorMap.put(PnOWebServiceUtility.PNO022, PnOWebServiceUtility._ERROR_INVALID_CS_PATCH_OP);
		errorMap.put(PnOWebServiceUtility.PNO023, PnOWebServiceUtility._ERROR_CS_DIFFERENT_FAMILY);
		errorMap.put(PnOWebServiceUtility.PNO024, PnOWebServiceUtility._ERROR_CS_DIFFERENT_OWNER);
		errorMap.put(PnOWebServiceUtility.PNO025, PnOWebServiceUtility._ERROR_CS_NOT_EXISTING);
		errorMap.put(PnOWebServiceUtility.PNO026, PnOWebServiceUtility._ERROR_NO_OWNER_SPECIFIED);
		errorMap.put(PnOWebServiceUtility.PNO027, PnOWebServiceUtility._ERROR_EMPTY_TITLE);		
		errorMap.put(PnOWebServiceUtility.PNO028, PnOWebServiceUtility._ERROR_INVALID_SKIP);
		errorMap.put(PnOWebServiceUtility.PNO029, PnOWebServiceUtility._ERROR_INVALID_TOP);
		errorMap.put(PnOWebServiceUtility.PNO030, PnOWebServiceUtility._ERROR_CS_NOT_EMPTY);


		
		
	}
	
	
	/**
	 * Counts the wildcard characters '*' and '?' and rejects the pattern only when every character
	 * is one. For example, "a*" gives count 1 against length 2 and returns true, while "**"
	 * returns false. An empty string also returns false because 0 equals 0, and a null pattern
	 * throws.
	 */
	public static boolean isAllowedPattern(String pattern) {
		int count = 0;
		for (int i=0; i<pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*' || c == '?') {
				count ++;
			}
		}
		if (count == pattern.length()) {
			return false;
		}
		return true;
	}

	/**
	 * Joins the items with single spaces and adds no trailing space after the last item. For
	 * example, ["a","b"] gives "a b", and an empty list gives "".
	 */
	public static String ListToString (List<String> ls) {
		String res = "";
		for (int i = 0; i < ls.size(); i++)
		{
				if (i == ls.size()-1) {
					res += ls.get(i);

				}
				else  {
				res += ls.get(i) + " ";
				}
		}
		return res;
	}
	/**
	 * Returns true only when every entry of selectables also appears in by_selectables, so an
	 * empty selectables list is always accepted. The entries that are missing are collected in
	 * test but are not returned.
	 */
	public static boolean isListSelectableCorrect(List<String> by_selectables, List<String> selectables) {

		List<String> test = new ArrayList();

		for (int i=0; i<selectables.size(); i++) {
			
			if (!by_selectables.contains(selectables.get(i))) {
				test.add(selectables.get(i));
			}
		}



		if (test.isEmpty()) {
			return true;
		} else  {
			return false;
		}
	}
	
	public static boolean isNull(String name) {
		if (name == null) {
			return true;
		}
		return false;
	}
	
	public static boolean isPhysicalID(String _identifier) {
		try {
			// A null or shorter-than-four-character identifier makes substring throw, and the
			// catch below turns that into false.
			if (!_identifier.substring(0,4).equals("pid:"))
				return false;
			else
				return true;
		}  catch (Exception e) {
			return false;
		}
	}
	/**
	 * Strips the first four characters without checking the prefix first, so callers should test
	 * isPhysicalID beforehand. Input shorter than four characters throws.
	 */
	public static String SelectPhysicalID(String _identifier) {
			return _identifier.substring(4);
	}

	/**
	 * For example, "pid:ABC" gives "ABC", while "name" or a null value is returned unchanged.
	 */
	public static String SelectNameOrPhysicalID(String _identifier) {
		if (PnOWebServiceUtility.isPhysicalID(_identifier)) {
			return _identifier.substring(4);
		}
		return _identifier;
	}

	public static void validateCSRFToken( HttpServletRequest request, Context context) throws Exception  {


		String TempDirPath = System.getenv("ADL_ODT_TMP");
		String CAEDirPath = System.getenv("ADL_ODT_OUT");

		boolean cfdAbaqusRun = false;

		//Special code for no CSRF request for ODT
		try { 
			// When both environment variables are set and non-empty, the CSRF check below is
			// skipped entirely.
			if((CAEDirPath != null) && (TempDirPath != null) && !(CAEDirPath.isEmpty()) && !(TempDirPath.isEmpty())) {
				cfdAbaqusRun = true;	         
			}

		} catch (Exception sErr) {
			cfdAbaqusRun = false;
		}

		// If CSRF is not enabled on the context, this branch throws as well, so a request passes
		// only after a successful token validation or through the environment bypass.
		if(!cfdAbaqusRun) {
			// Mandatory to enforce CSRF
			if(ENOCsrfGuard.isCSRFEnabled(context)) {			
				// Passing false means no new session is created, so a request that has no existing
				// session is rejected instead of being given an empty token map.
				HttpSession si = request.getSession(false);
				if(si == null)
					throw new Exception("");

				// The token map gives the name of the request header that carries the token, and
				// that header's value is then checked against the session.
				String s = (String)ENOCsrfGuard.getCSRFTokenMap (context, si).get("csrfTokenName");
				String s1 = request.getHeader(s);

				ENOCsrfGuard.validateRequest(context, si, s, s1);
			}		   else {
				throw new Exception(""); 
			}
		}

	}

	public static void isContextAdmin(Context context, boolean log) throws Exception {
		SecurityContext sc = null;
		try { 

			// Removes the "ctx::" prefix (five characters) from the role to look up the security
			// context. A role shorter than the prefix makes substring throw, and that exception is
			// rethrown.
			sc = SecurityContext.getSecurityContext(context, context.getRole().substring("ctx::".length()));
			// The comparison is exact and case-sensitive, so any family other than "Admin",
			// including a null one, ends in an exception.
			if (!"Admin".equals(sc.getRole(context).getFamily(context))) {
				throw new Exception("");	
			}

		} catch (Exception er) {
			throw er;
		}
	}

}
