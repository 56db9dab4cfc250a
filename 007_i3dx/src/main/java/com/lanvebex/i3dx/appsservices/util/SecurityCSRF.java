package com.lanvebex.i3dx.appsservices.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class for CSRFToken check
 *
 * <p>This class is used to check that the CSRFToken is valid.</p>
 *
 * <p>While this class can be used anywhere, it should mostly be server side.</p>
 */
public final class SecurityCSRF {

	private static final Logger LOGGER = LoggerFactory.getLogger(SecurityCSRF.class);

	/**
	 * Name of the request header meant to carry the token that checkTokenCSRF compares.
	 */
	public static final String HEADER_CSRF 					= "X-DS-CSRFTOKEN";
	private static final String CSRF_TOKEN_ATTRIBUTE			= "CSRF_TOKEN_3DCOMPASS";
	public static final String CSRF_ERROR_001			 		= "CSRF001";
	public static final String CSRF_ERROR_002			 		= "CSRF002";
	public static final String CSRF_ERROR_003			 		= "CSRF003";


	/**
	 * Private constructor to prevent instantiating this class
	 * @throws SecurityError
	 */
	private SecurityCSRF() throws SecurityError {
		throw new SecurityError("Utility class can't be instantiated");
	}	
	
    /**
     * Get/Generate the CSRF Token
     * It will be stored in the session to be verified later on untrusted/unsecure calls
     * @param request: HttpServletRequest
     * @return CSRF Token
     */
    public static String getOrGenerateTokenCSRF(HttpServletRequest request) {

        String csrfTokenValue = null;
        try {
        	// Generate new CSRFToken if none is stored in the session yet
            HttpSession session = request.getSession(true);
        	Object csrfToken = session.getAttribute(CSRF_TOKEN_ATTRIBUTE);
			if (csrfToken == null) {
				csrfTokenValue = generateCSRFToken();
				session.setAttribute(CSRF_TOKEN_ATTRIBUTE, csrfTokenValue);
				LOGGER.debug("GetCSGSessionId - Define new CSRF Token in session " + csrfTokenValue);
			} else {
				csrfTokenValue = csrfToken.toString();
			}
        } catch (Exception ex) {
        	// On any failure the method returns null, so callers must handle a null token.
        	LOGGER.error("Fail to define CSRF ID.", ex);
        }
        return csrfTokenValue;
    }

    /**
     * Generate a token made of the last 8 characters of a random UUID
     * @return token string
     */	
    private static String generateCSRFToken() {
        String token = UUID.randomUUID().toString();
        // Keeps 8 hex digits of the random UUID, which is 32 bits of token.
        return token.substring(token.length()-8, token.length());
    }
    
    /**
	* Check if the csrfToken parameter is the same as the  value in session.
	*
	* @param request
	* @param csrfToken assumed csrfToken
	* @throws SecurityError
	*/
	public static void checkTokenCSRF(HttpServletRequest request, String csrfToken) throws SecurityError {
		LOGGER.debug("checkCSRFToken - CSRFToken is : " + csrfToken );
		
		// Checked before the session lookup, so a missing token always reports CSRF003 whatever
		// the session state.
		if (csrfToken == null || csrfToken.isEmpty()) {
			LOGGER.debug("CSRF003: Missing CSRF Token");
			throw new SecurityError(CSRF_ERROR_003);
		}
		
		// Creates an empty session when none exists, and that session then fails with CSRF001.
		HttpSession session = request.getSession(true);
		Object csrfAttribute = session.getAttribute(CSRF_TOKEN_ATTRIBUTE);
		if (csrfAttribute == null) {
			LOGGER.debug("checkCSRFToken - Session is null");
			throw new SecurityError(CSRF_ERROR_001);
		}

		String csrfTokenAttribute = csrfAttribute.toString();
		LOGGER.debug("checkCSRFToken - CSRFToken should be  : " + csrfTokenAttribute );
		
		// Exact, case-sensitive comparison of the whole token.
		if (!csrfToken.equals(csrfTokenAttribute) ) {
			LOGGER.debug("checkCSRFToken - Unauthorized call with Session Id " + csrfToken + " != " + csrfTokenAttribute);
			throw new SecurityError(CSRF_ERROR_002);
		}
	}

}
