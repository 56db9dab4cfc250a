/*
 * Keeps a user's person records and product licences in sync through MQL commands run on a
 * caller-supplied Context. A user needs an admin person plus a Person business object whose
 * PersonUniqueID attribute holds a stable id; createOrupdateUser checks which of these exist and
 * creates or fills in only what is missing. The licence methods read the person's
 * onlineinstance/casualhour/product selection as text, split it into lines and bracketed ids, and
 * issue add and remove commands to match the incoming licence data. The remaining helpers
 * authenticate as a tenant admin, toggle a person's active type, hash a name with a secret prefix
 * and check e-mail syntax.
 */
package com.lanvebex.i3dx.appsservices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaggerServices {

    private static final Logger logger = LoggerFactory.getLogger(TaggerServices.class);

    /**
     * The three outcomes of exists(): no Person object, Person with a non-empty PersonUniqueID, or
     * Person with that value empty.
     */
    private enum UserAndID {DOESNOTEXIST, EXISTANDIDVALUE, EXISTANDIDNOVALUE};


    /**
     * Decides from exists() alone: create everything, leave it unchanged, or only write the
     * missing PersonUniqueID; an existing non-empty id is never overwritten with personuniqueid.
     */
    public static void createOrupdateUser(Context ctx, String username, String personuniqueid) throws Exception {
        logger.debug("TAGGER -> createOrupdateUser, username:{}", username);
        UserAndID status = exists(ctx, username);
        logger.debug("TAGGER -> createOrupdateUser, status:{}", status);

        if(UserAndID.DOESNOTEXIST.equals(status)){
            logger.debug("person does not exist");
            createForTagger(ctx, username, personuniqueid);
            logger.debug("user created with stableId:{}", personuniqueid);
        }else if(UserAndID.EXISTANDIDVALUE.equals(status)){
            logger.debug("person already exist and PersonUniqueID already set -> nothing to do");
        }else if(UserAndID.EXISTANDIDNOVALUE.equals(status)){
            logger.debug("person already exist and PersonUniqueID not set -> update stableId:{}", personuniqueid);
            personUpdate(ctx, username, personuniqueid);
            logger.debug("user PersonUniqueID updated");
        }
    }
    /**
     * Takes the first platform-1 entry of licensesArray as the wanted licence, then either adds it
     * when the person has no online instance, or compares it with each instance already listed and
     * replaces any that differs. Any exception inside the MQL part is printed and logged at debug,
     * not rethrown, so callers see success.
     */
    public static void updateLicenses(Context context, JsonArray licensesArray, String userName) throws MatrixException {
    	logger.debug("roles {}", licensesArray);
    	if(licensesArray == null) {
    		logger.debug("roles is null");
    		return;
    	}
    	Map<String, Object> licenses = new HashMap<String, Object>();
    	// Parse to get 1st licenses, normally only one
    	for(int i = 0; i < licensesArray.size(); i++) {
    		JsonObject licence = licensesArray.getJsonObject(i);
    		logger.debug(licence.toString());
    		// only platform 1 licenses are kept
    		if(licence.getInt("platform") == 1) {
    			licenses.put("trigram" , licence.getString("id"));
    			licenses.put("customerid" , licence.getString("customerid"));
    			licenses.put("casual", licence.getInt("casual"));
    			break;
    		}
    	}
    	if(licenses == null && !licensesArray.isEmpty()) {
    		return;
    	}
    	try {
			String outPut = MQLCommand.exec(context, "list person $1 select $2", new String[] {userName, "onlineinstance.casualhour.product"});
			Map<String, String> rules = new HashMap<String, String>();

			// The raw output is checked as text: any occurrence of "onlineinstance" counts as the
			// person already having an instance.
			if(!outPut.contains("onlineinstance") && !licenses.isEmpty()) {
				logger.debug("product {} : onlineinstance {} : person {} :", licenses.get("trigram"), licenses.get("customerid"), userName);
				MQLCommand.exec(context, "mod product $1 add onlineinstance $2 casualhour $3 person $4", new String[] {(String)licenses.get("trigram"), (String)licenses.get("customerid"), Integer.toString((Integer)licenses.get("casual")), userName});
				return;
			} else {
				// For a line such as "onlineinstance[C1].casualhour[4].product = X", product is
				// "X", idOnline "C1" and idCasual "4"; lines without '=' are skipped.
				String[] tokens = outPut.split("\n");
		        String idOnline = "";
		        String attrOnline = "";
		        String idCasual = "";
		        // idOnline and idCasual are declared outside this loop, so a line lacking one of
		        // the segments keeps the value read from an earlier line.
		        for (String token : tokens) {
		        	if(token.contains("=")) {
			            String product = token.split("=")[1].trim();
			            StringTokenizer tok = new StringTokenizer(token.split("=")[0],".");
			            int i = 0;
			            while (tok.hasMoreTokens()) {
			                String token1 = tok.nextToken();
			                if (token1 != null && !token1.isEmpty()) {
			                    if (token1.contains("onlineinstance")) {
			                        idOnline = token1.substring(token1.indexOf("[")+1, token1.indexOf("]"));
			                    }
			                    if (token1.contains("casualhour")) {
			                        idCasual = token1.substring(token1.indexOf("[")+1, token1.indexOf("]"));
			                    }
			                }
			            }
			            if(licenses != null) {
			            	// The casual count is compared as text, so stored "4" matches the
			            	// licence integer 4; a change in either the customer id or the count
			            	// triggers a remove followed by an add on the same product.
			            	if(!idOnline.equals(licenses.get("customerid")) || !idCasual.equals(Integer.toString((Integer) licenses.get("casual")))) {
				            	MQLCommand.exec(context, "mod product $1 rem onlineinstance $2 person $3", new String[] {product, idOnline, userName});
				            	MQLCommand.exec(context, "mod product $1 add onlineinstance $2 casualhour $3 person $4", new String[] {product, (String)licenses.get("customerid"), Integer.toString((Integer) licenses.get("casual")), userName});
				            }
			            } else if (licensesArray.isEmpty()){
			            	MQLCommand.exec(context, "mod product $1 rem onlineinstance $2 person $3", new String[] {product, idOnline, userName});
			            }
		        	}
		        }
		    }
        } catch (Exception ex) {
        	ex.printStackTrace();
             logger.debug(ex.getMessage());
        }
    }

    /**
     * Removes every online instance found in the person's listing, one remove command per line
     * containing '=', using the same line parsing as updateLicenses. Failures are printed and
     * logged at debug and swallowed.
     */
    public static void removeLicenses(Context context, String userName) throws MatrixException {
    	try {
			String outPut = MQLCommand.exec(context, "list person $1 select $2", new String[] {userName, "onlineinstance.casualhour.product"});
			Map<String, String> rules = new HashMap<String, String>();

			String[] tokens = outPut.split("\n");
	        String idOnline = "";
	        String attrOnline = "";
	        String idCasual = "";
	        for (String token : tokens) {
	        	if(token.contains("=")) {
		            String product = token.split("=")[1].trim();
		            StringTokenizer tok = new StringTokenizer(token.split("=")[0],".");
		            int i = 0;
		            while (tok.hasMoreTokens()) {
		                String token1 = tok.nextToken();
		                if (token1 != null && !token1.isEmpty()) {
		                    if (token1.contains("onlineinstance")) {
		                        idOnline = token1.substring(token1.indexOf("[")+1, token1.indexOf("]"));
		                    }
		                    if (token1.contains("casualhour")) {
		                        idCasual = token1.substring(token1.indexOf("[")+1, token1.indexOf("]"));
		                    }
		                }
		            }

		            // Runs once per parsed line, so a person with several products loses the
		            // instance on each of them.
		            MQLCommand.exec(context, "mod product $1 rem onlineinstance $2 person $3", new String[] {product, idOnline, userName});
	            }
	        }
        } catch (Exception ex) {
        	ex.printStackTrace();
             logger.debug(ex.getMessage());
        }
    }

    /**
     * Unlike the JSON overload, this one only adds: when the printed person shows no online
     * instance, it attaches stableId as an instance of the fixed product "IFW"; an existing
     * instance is left as it is, whatever its id.
     */
    public static void updateLicenses(Context context, String userName, String stableId) throws MatrixException {
    	String outPut = MQLCommand.exec(context, "print person $1 select $2", new String[] {userName, "onlineinstance.product"});

    	if(!outPut.contains("onlineinstance")) {
			MQLCommand.exec(context, "mod product $1 add onlineinstance $2 person $3", new String[] {"IFW", stableId, userName});
    	}
	}

    /**
     * Creates the admin person first if "list person" finds none, then the Person business object
     * only when exists() reports none; an existing Person is not updated here.
     */
    public static void createForTagger(Context ctx, String name, String stableId) throws Exception {
        if(!existsAdmin(ctx, name)) {
            adminPersonCreate(ctx, name);
        }
        UserAndID status = exists(ctx, name);
        logger.debug("TAGGER -> createForTagger, status:{}", status);

        if(UserAndID.DOESNOTEXIST.equals(status)){
            personCreate(ctx, name, stableId);
        }
    }

    /**
     * True when "list person" returns any non-empty text for the name; a null result also yields
     * false. MQL failures are logged and rethrown wrapped in a plain Exception.
     */
    public static boolean existsAdmin(final Context ctx,final String name ) throws Exception {
        boolean result = false;
        String query = "list person $1";
        List<String> params = Arrays.asList(name);
        try {
            final String queryResult = MQLCommand.exec(ctx, query, params);

            if(queryResult != null) {
                result = !queryResult.isEmpty();
            }
        } catch(MatrixException e) {
            LoggerFactory.getLogger(TaggerServices.class).error(e.getMessage(), e);
            throw new Exception("Impossible to check admin object existence", e);
        }
        return result;
    }

    /**
     * Queries the Person object with revision "-" selecting PersonUniqueID and the active flag,
     * and classifies the trimmed output: empty means DOESNOTEXIST, otherwise the part after the
     * first '=' decides between the two exist states.
     */
    public static UserAndID exists(final Context ctx,final String name ) throws Exception {
        logger.debug("TaggerServices , exists -> name:{}", name);
        UserAndID status = UserAndID.DOESNOTEXIST;

        try {
            String query = "temp query bus Person $1 $2 select $3 $4;";
            String[] commands = new String[] {name, "-", "attribute[PersonUniqueID]", "active"};
            final String queryResult = MQLCommand.exec(ctx, query, commands).trim();
            logger.debug("TaggerServices , exists -> result:{}", queryResult);

            if(queryResult != null && !queryResult.isEmpty()) {

                if(queryResult != null) {
                    // If the output has no '=', indexOf gives -1 and the whole result is kept, so
                    // that case also counts as EXISTANDIDVALUE.
                    String substr = queryResult.substring(queryResult.indexOf("=")+1, queryResult.length());
                    logger.debug("TaggerServices , exists -> PersonUniqueID value:{}", substr);

                    if(!substr.isEmpty())
                        status = UserAndID.EXISTANDIDVALUE;
                    else
                        status = UserAndID.EXISTANDIDNOVALUE;
                }
            } else {
                status = UserAndID.DOESNOTEXIST;
            }
        } catch(MatrixException e) {
            LoggerFactory.getLogger(TaggerServices.class).error(e.getMessage(), e);
            throw new Exception("Impossible to check businessobject existence", e);
        }
        return status;
    }

    /**
     * Only the empty string is rejected up front; the person is always created in the fixed vault
     * "eService Production".
     */
    public static void adminPersonCreate(final Context ctx, final String name) throws Exception {
        if(name.isEmpty()) {
            throw new Exception("Impossible to create admin person without name");
        }

        String query = "add person $1 vault $2";
        List<String> params = Arrays.asList(name, "eService Production");
        try {
            MQLCommand.exec(ctx, query, params);
        } catch(MatrixException e) {
            LoggerFactory.getLogger(TaggerServices.class).error(e.getMessage(), e);
            throw new Exception("Impossible to create admin person", e);
        }
    }

    public static void personCreate(final Context ctx, final String name, final String stbId) throws Exception {
        logger.debug("TaggerServices , personCreate -> name:{}", name);
        logger.debug("TaggerServices , personCreate -> stableId:{}", stbId);

        try {
            // Creates the Person with revision "-" and policy Person and sets PersonUniqueID to
            // stbId in the same command, so no separate update is needed after creation.
            String query = "add bus Person $1 $2 policy $3 vault $4 $5 $6 ";
            List<String> params = Arrays.asList(name, "-", "Person", "eService Production", "PersonUniqueID", stbId);
            MQLCommand.exec(ctx, query, params);
        } catch(MatrixException e) {
            LoggerFactory.getLogger(TaggerServices.class).error(e.getMessage(), e);
            throw new Exception("Impossible to create businessobject", e);
        }
        logger.debug("TaggerServices , personCreate -> OK");
    }

    /**
     * Sets the admin person's type to inactive; personActivate reverses it with the same command
     * shape.
     */
    public static void personInactivate(Context ctx, String username) throws Exception {
    	logger.debug("TaggerServices , personInactivate -> name:{}", username);
        try {
            String query = "mod person $1 type $2 ";
            List<String> params = Arrays.asList(username, "inactive");
            MQLCommand.exec(ctx, query, params);
        } catch(MatrixException e) {
            LoggerFactory.getLogger(TaggerServices.class).error(e.getMessage(), e);
            throw new Exception("Impossible to inactivate person", e);
        }
        logger.debug("TaggerServices , personInactivate -> OK");
    }

    public static void personActivate(Context ctx, String username) throws Exception {
    	logger.debug("TaggerServices , personActivate -> name:{}", username);
        try {
            String query = "mod person $1 type $2 ";
            List<String> params = Arrays.asList(username, "active");
            MQLCommand.exec(ctx, query, params);
        } catch(MatrixException e) {
            LoggerFactory.getLogger(TaggerServices.class).error(e.getMessage(), e);
            throw new Exception("Impossible to activate person", e);
        }
        logger.debug("TaggerServices , personActivate -> OK");
    }

    /**
     * Overwrites PersonUniqueID on the Person named name, revision "-", with stableId; the object
     * must already exist or the MQL call fails and is rethrown wrapped.
     */
    public static void personUpdate(final Context ctx, final String name, final String stableId) throws Exception {
        try {
        	logger.debug("TaggerServices , personUpdate -> name : {}", name, stableId);
            String query = "mod bus Person $1 $2 $3 $4";
            List<String> params = Arrays.asList(name, "-", "PersonUniqueID", stableId);
            MQLCommand.exec(ctx, query, params);
        } catch(MatrixException e) {
            LoggerFactory.getLogger(TaggerServices.class).error(e.getMessage(), e);
            throw new Exception("Impossible to modify businessobject", e);
        }
    }

    /**
     * Builds a fresh Context for the tenant-specific admin user, whose password is read from a
     * file named after the MATRIXHOME environment value plus ".cldusr".
     */
    public static Context authenticateAsDBAdmin(final String tenant) throws MatrixException {
        Context context = new Context("");
        String user = "ENOVIA_CLOUD@@" + tenant;
        String key = Environment.getValue(context, "MATRIXHOME") + ".cldusr";
        logger.debug("authenticateAsDBAdmin , user:" + user + " pwdfilepath:" + key);
        context.resetContext(user, Context.makeFileBasedPassword(key), null);
        context.setLocale(new Locale("en-US"));
        return context;
    }

    /**
     * The secret is read from the system property on every call, so changing the property affects
     * later hashes without a restart.
     */
    public static String synchroSecurity(final String userName) throws Exception {
        // shared secret prefixed to the user name before hashing (setting synchro.secret, placeholder by default)
        final String token = System.getProperty("synchro.secret", "<SYNCHRO_SECRET>");
        return sha1(token + userName);
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes as 40 lowercase hex characters.
     */
    public static String sha1(final String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] sha1 = md.digest(textBytes);
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<sha1.length; i++) {
            // Adding 0x100 forces three hex digits so dropping the first keeps a zero-padded pair:
            // byte 0x0A gives 266, "10a", then "0a"; byte 0xFF gives 511, "1ff", then "ff".
            int r = (sha1[i] & 0xFF) + 0x100;
            sb.append(Integer.toString(r, 16).substring(1));
        }
        return sb.toString();
    }

    public static boolean isValidEmail(String email) {
        String regex = "[\\w!#$%&'*+-/=?^_`{|}~]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
        return email.matches(regex);
    }

}
