/*
 * Converts RDF tenant names, user names and literals into plain names and language maps, using
 * prefix tests and one regex. The two name methods try a fixed list of full IRI and prefixed forms
 * in order and return the input unchanged when none fits. rdf2erAttr turns a literal into a
 * one-entry map keyed by language.
 */
package com.lanvebex.i3dx.appsservices.messagebus;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Utility class to perform string conversions using regex.
 *
 */
public class UsersGroupSyncUtil implements UsersGroupSyncConstants {

	static final Logger logger = LoggerFactory.getLogger(UsersGroupSyncUtil.class);
	/**
	 * Matches a whole quoted literal: group 1 is the text between the outer quotes, and group 2 is
	 * either "^^rdf:langString" or "@" followed by two word characters.
	 */
	private static final Pattern pattern = Pattern.compile("^\"(.*)\"" + "(\\^\\^rdf:langString|@\\w\\w)$"); // $NON-NLS-1$

	/**
	 * A match at index 0 means the name starts with the full IRI, and the rest is the tenant. A
	 * match at index 1 means one wrapping character on each side, so the last character is dropped
	 * too: "<" + EXPANDED_TENANT + "T1>" gives "T1". The prefixed forms are tested only at index
	 * 0, and a null name throws NullPointerException.
	 */
	public static String rdf2erTenant(String rdfName) {
		int index;
		if ((index = rdfName.indexOf(EXPANDED_TENANT)) == 0) {
			return rdfName.substring(index + EXPANDED_TENANT.length(), rdfName.length());
		}
		if ((index = rdfName.indexOf(EXPANDED_TENANT)) == 1) {
			return rdfName.substring(index + EXPANDED_TENANT.length(), rdfName.length() - 1);
		}
		if ((index = rdfName.indexOf(EXPANDED_TENANT_DEFAULT)) == 0) {
			return rdfName.substring(index + EXPANDED_TENANT_DEFAULT.length(), rdfName.length());
		}
		if ((index = rdfName.indexOf(EXPANDED_TENANT_DEFAULT)) == 1) {
			return rdfName.substring(index + EXPANDED_TENANT_DEFAULT.length(), rdfName.length() - 1);
		}
		if ((index = rdfName.indexOf(PREFIX_TENANT)) == 0) {
			return rdfName.substring(index + PREFIX_TENANT.length());
		}
		if ((index = rdfName.indexOf(PREFIX_TENANT_DEFAULT)) == 0) {
			return rdfName.substring(index + PREFIX_TENANT_DEFAULT.length());
		}
		return rdfName;
	}

	/**
	 * Uses the same scheme as rdf2erTenant for user forms. uuid: is also accepted after one
	 * wrapping character, while the iam: and dskern:Person. prefixes are tested only at index 0.
	 */
	public static String rdf2erUser(String rdfName) {
		int index;
		if ((index = rdfName.indexOf(EXPANDED_IAM)) == 0) {
			return rdfName.substring(index + EXPANDED_IAM.length(), rdfName.length());
		}
		if ((index = rdfName.indexOf(EXPANDED_IAM)) == 1) {
			return rdfName.substring(index + EXPANDED_IAM.length(), rdfName.length() - 1);
		}
		if ((index = rdfName.indexOf(PREFIX_UUID)) == 0) {
	 		return rdfName.substring(index + PREFIX_UUID.length(), rdfName.length());
		}
		if ((index = rdfName.indexOf(PREFIX_UUID)) == 1) {
			return rdfName.substring(index + PREFIX_UUID.length(), rdfName.length() - 1);
		}
		if ((index = rdfName.indexOf(EXPANDED_PERSON_DEFAULT)) == 0) {
			return rdfName.substring(index + EXPANDED_PERSON_DEFAULT.length(), rdfName.length());
		}
		if ((index = rdfName.indexOf(EXPANDED_PERSON_DEFAULT)) == 1) {
			return rdfName.substring(index + EXPANDED_PERSON_DEFAULT.length(), rdfName.length() - 1);
		}
		if ((index = rdfName.indexOf(PREFIX_IAM)) == 0) {
			return rdfName.substring(index + PREFIX_IAM.length());
		}
		if ((index = rdfName.indexOf(PREFIX_PERSON_DEFAULT)) == 0) {
			return rdfName.substring(index + PREFIX_PERSON_DEFAULT.length());
		}
		return rdfName;
	}

	/**
	 * Converts an RDF literal such as "\"label\"@en" into a map of language to value.
	 * Values without language default to "en".
	 */
	public static Map<String, String> rdf2erAttr(String rdfName) {
		Map<String, String> attr = new HashMap<>();
		if (rdfName.startsWith(QUOTE) && rdfName.contains(LANGUAGE)) {
			logger.debug("rdfname contains LANGUAGE: {}", rdfName); //$NON-NLS-1$
			int idx = rdfName.indexOf(LANGUAGE);
			// For "\"label\"@en", idx is 6, so the key is "en" and the value is "label", taken
			// from index 1 up to idx.
			attr.put(rdfName.substring(idx + LANGUAGE.length()), rdfName.substring(1, rdfName.indexOf(LANGUAGE)));
		} else {
			Matcher matcher = UsersGroupSyncUtil.pattern.matcher(rdfName);
			if (matcher.matches()) {
				logger.debug("rdfname matches: {}", rdfName);
				// Any "@xx" literal already takes the first branch, so here the pattern only
				// matches the langString form. "\"x\"^^rdf:langString" gives the key
				// "^rdf:langString" (group 2 minus its first character) and the value "x".
				attr.put(matcher.group(2).substring(1), matcher.group(1));
			} else {
				// Anything else, such as an unquoted name or "\"x\"" with no tag, is stored whole
				// under "en", quotes included.
				attr.put("en", rdfName);
			}
		}
		return attr;
	}
}
