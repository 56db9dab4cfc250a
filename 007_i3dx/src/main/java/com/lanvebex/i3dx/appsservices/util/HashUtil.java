package com.lanvebex.i3dx.appsservices.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some hash implementation util for widgets
 */
public class HashUtil {

	private static final Logger logger = LoggerFactory.getLogger(HashUtil.class);
	
	/**
	 * Function to build a Hash code (a sha1 hex string) from a secret key and a uuid
	 * 
	 * @return a sha1 hex encoded string built from ( secretKey + uuid )
	 */
	public static String synchroSecurity(String uuid) throws Exception {
		// The hash depends on the synchro.secret system property, so both sides must run with the
		// same value to get matching hashes.
		return sha1(System.getProperty("synchro.secret", "<SYNCHRO_SECRET>") + uuid); // same setting as 006's TaggerServices
	}

	/**
	 * Function to build a Hash code (a sha1 hex string) from a secret key, a uuid and a username
	 * 
	 * @return a sha1 hex encoded string built from ( secretKey + uuid + username )
	 */
	public static String deleteSessionSecurity(String uuid, String username) throws Exception {
		return sha1("SECRET_KEY_PLACEHOLDER" + uuid + username);
	}

	/**
	 * Function to build a Hash code (a sha1 hex string) from a string that is unique for every widget.
	 * 
	 * @param tenantUrl
	 *            used to build the secured hash code
	 * @param uuid
	 *            used to build the secured hash code
	 * @param creationDate
	 *            used to build the secured hash code
	 * @return a sha1 hex encoded string built from ( secretKey + tenantUrl + uuid + creationDate )
	 */
	public static String widgetSecurity(String tenantUrl, String uuid, String creationDate) throws Exception {
		// The inputs are logged only at trace level.
		logger.trace("widgetSecurity parameters = {} {} {}", tenantUrl, uuid, creationDate);
		return sha1("SECRET_KEY_PLACEHOLDER" + tenantUrl + uuid + creationDate);
	}

	/**
	 * Function to build a Hash code (a sha1 hex string) from a tenant url and an instance name.
	 * 
	 * @param tenantUrl
	 *            used to build the secured hash code
	 * @param instanceName
	 *            used to build the secured hash code
	 * @return a sha1 hex encoded string built from ( secretKey + tenantUrl + instanceName )
	 */
	public static String businessExperienceServicesSecurity(String tenantUrl, String instanceName) throws Exception {
		logger.trace("BusinessExperienceServicesSecurity parameters = {} {}", tenantUrl, instanceName);
		return sha1("SECRET_KEY_PLACEHOLDER" + tenantUrl + instanceName);
	}

	/**
	 * Returns 40 lowercase hex characters. Adding 0x100 and dropping the first digit keeps leading
	 * zeros: byte 0x0a gives "10a", which becomes "0a".
	 */
	public static String sha1(String str) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte byteData[] = md.digest(str.getBytes(StandardCharsets.UTF_8));

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < byteData.length; i++) {
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();

	}
	
	/**
	 * Based on the current millisecond, so two calls in the same millisecond return the same hash.
	 * The salted variant appends the salt before hashing.
	 */
	public static String sha1Timestamp() throws NoSuchAlgorithmException {
		return sha1(Long.toString(Calendar.getInstance().getTimeInMillis()));
	}
	
	public static String sha1Timestamp(String salt) throws NoSuchAlgorithmException {
		return sha1(Long.toString(Calendar.getInstance().getTimeInMillis()) + salt);
	}

}
