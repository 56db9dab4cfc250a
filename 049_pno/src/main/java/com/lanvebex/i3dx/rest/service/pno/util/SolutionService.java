/*
 * Reads a user's UI solution preference from a person property through MQL and normalizes it to
 * solution labels. Two deprecated instance methods remain: one repeats the property read, the
 * other derives the label from the project of the session's security context.
 */
package com.lanvebex.i3dx.rest.service.pno.util;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplm.posmodel.VPLMSecurityContext;

import matrix.db.Context;

public class SolutionService {
	 public  static String getUserUIPreference(Context context, String uiPreferenceName) {
	        String userName = context.getUser();
	        String userPref = "";
	        try {
	        	// Prints the person's property and takes the text after "<name> value " as the
	        	// preference.
	        	String strPref = MqlUtil.mqlCommand(context, "print person $1 select $2", new String[]{userName, "property["+uiPreferenceName+"]"});
	            // If "value" appears but not the exact separator, the split yields one element,
	            // index 1 throws, and the catch leaves "".
	            if(strPref.indexOf("value") != -1){
	                userPref = strPref.split(uiPreferenceName+" value ")[1];
	            }
	        }
	        catch (Exception e) {
	            // Any failure is printed and the method returns "".
	            e.printStackTrace();
	        }
	        return userPref;
	    }
	 
	 public static String getUserPreferredUISolution(Context context) {
		 String uiPref = getUserUIPreference(context, "preference_Solution");
		 // "" or "TEAM" becomes "Team" and "VPLM" becomes "VPM"; any other stored value is
		 // returned unchanged.
		 if ("".equals(uiPref) || "TEAM".equals(uiPref)) uiPref = "Team";
		 else if ("VPLM".equals(uiPref)) uiPref = "VPM";
		 return uiPref;
		 
	 }
	 
	    /**
	     * Same property read and parsing as getUserUIPreference, but as an instance method.
	     */
	    @Deprecated
	    public String getUserUIPreferenceOld(Context context, String preferenceName) {
	        String userName = context.getUser();
	        String userPref = "";
	        try {
	        	String strPref = MqlUtil.mqlCommand(context, "print person $1 select $2", new String[]{userName, "property["+preferenceName+"]"});
	            if(strPref.indexOf("value") != -1){
	                userPref = strPref.split(preferenceName+" value ")[1];
	            }
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	        return userPref;
	    }

	    @Deprecated
	    public String getUserPreferredSolution(Context context) throws Exception {
	    	matrix.db.Context _context = context;
	        // Builds the security context from the session role and reads the solution of its
	        // project.
	        VPLMSecurityContext securityCtx = new VPLMSecurityContext(_context.getRole());
	        String adaptor = securityCtx.getProject(_context).getSolution(_context);
	        
	        String solutionName = "";
			// Same mapping as getUserPreferredUISolution: "" or "TEAM" gives "Team", "VPLM" gives
			// "VPM", others pass through.
			if ("".equals(adaptor) || "TEAM".equals(adaptor)) solutionName = "Team";
			else if ("VPLM".equals(adaptor)) solutionName = "VPM";
			else solutionName = adaptor;
			
	        return solutionName;
	    }


}
