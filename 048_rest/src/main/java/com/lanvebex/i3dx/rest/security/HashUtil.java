/*
 * Produces lowercase hex SHA-1 digests of UTF-8 text. synchroSecurity hashes a login after
 * prepending a fixed salt.
 */
package com.lanvebex.i3dx.rest.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	public static String synchroSecurity(String login) throws Exception {
		String salt = "<SALT>" ;
		return sha1(salt + login) ; 
	}

	public static String sha1(String input) throws NoSuchAlgorithmException {
		MessageDigest mDigest = MessageDigest.getInstance("SHA1");
		byte[] result = mDigest.digest(input.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < result.length; i++) {
			// Adding 0x100 and then dropping the first character gives two hex digits per byte.
			// For example, 0x0a becomes 0x10a, which prints as "10a" and is cut to "0a".
			sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}
	
}
