/*
 * Checks a semicolon-separated list of CatEnv preferences, where each entry is either "[name]path"
 * or a bare path. Blank entries, invalid paths and duplicate names or paths are rejected. The
 * static check records the names and paths seen so far while scanning and returns false at the
 * first bad entry. The class cannot be instantiated.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation of CatEnv preference lists ("[name]path" or "path" entries
 * separated by ';').
 */
public class CatEnvServices {

	/**
	 * To hide the implicit constructor
	 */
	private CatEnvServices() {
		// Throwing also blocks instantiation through reflection.
		throw new IllegalStateException("CatEnvServices class");
	}

	public final static Logger logger = LoggerFactory.getLogger(CatEnvServices.class);

	public final static String UserCatEnvPreferenceKey = "catEnvPreferences";

	public static boolean isCatEnvListValid(String catEnvList) {

		// A blank list counts as valid so the preferences can be reset; a null list throws
		// NullPointerException here.
		if (catEnvList.trim().isEmpty()) {

			logger.debug("CatEnvList is empty, intend to re-initialize catEnvList to empty");

			return true;

		}

		List<String> catEnvNames = new ArrayList<>();
		List<String> catEnvPaths = new ArrayList<>();

		// String.split drops trailing empty strings, so "a.txt;" yields one entry, while
		// "a.txt;;b.txt" yields a blank middle entry and is rejected.
		String[] listOfCatEnvPreferences = catEnvList.split(";");

		for (int i = 0; i < listOfCatEnvPreferences.length; i++) {

			if (listOfCatEnvPreferences[i].trim().isEmpty()) {

				logger.debug("CatEnvList contain a empty catEnvName or Path : {}", listOfCatEnvPreferences[i]);

				return false;

			} else if (listOfCatEnvPreferences[i].contains("]")) {

				// Assumes the name starts at index 1 after a leading '['; the first character is
				// dropped without being checked. An entry where ']' is the first character is
				// rejected.
				if (listOfCatEnvPreferences[i].indexOf(']') == 0) {

					logger.debug("CatEnvList contain a empty catEnvName or Path : {}", listOfCatEnvPreferences[i]);

					return false;

				}

				// For "[cfg]/home/env.txt" the name is "cfg" and the path "/home/env.txt". The
				// path is not trimmed, so it is checked and compared with any surrounding spaces.
				String catEnvName = listOfCatEnvPreferences[i].substring(1, listOfCatEnvPreferences[i].indexOf(']'));

				String catEnvPath = listOfCatEnvPreferences[i].substring(listOfCatEnvPreferences[i].indexOf(']') + 1);

				if (null == catEnvName || null == catEnvPath) {

					logger.debug("CatEnvList contain a null catEnvName or Path : {}, {}", catEnvName, catEnvPath);

					return false;

				} else if (catEnvName.isEmpty() || catEnvName.trim().length() == 0 || catEnvPath.isEmpty() || catEnvPath.trim().length() == 0) {

					logger.debug("CatEnvList contain a empty catEnvName or Path : {}, {}", catEnvName, catEnvPath);

					return false;

				} else if (!Util.isValidWindowsPathForTextFile(catEnvPath) && !Util.isValidUnixPathForTextFile(catEnvPath)) {

					logger.debug("CatEnv with name {} has a invalid path : {}", catEnvName, catEnvPath);

					return false;

				} else if (catEnvNames.contains(catEnvName)) {

					logger.debug("CatEnvList contain duplicated configuration name : {}", catEnvName);

					return false;

				}

				// Names and paths are tracked apart; a path used by a named entry also blocks the
				// same path in a bare entry, and the reverse.
				catEnvNames.add(catEnvName);

				if (catEnvPaths.contains(catEnvPath)) {

					logger.debug("CatEnvList contain duplicated configuration path : {}", catEnvPath);

					return false;

				}

				catEnvPaths.add(catEnvPath);

			} else {

				// Bare entries are trimmed before they are checked, unlike the path part of a
				// named entry.
				String catEnvPath = listOfCatEnvPreferences[i].trim();

				if (null == catEnvPath) {

					logger.debug("CatEnvList contain a null Path : {}", catEnvPath);

					return false;

				} else if (catEnvPath.isEmpty() || catEnvPath.trim().length() == 0) {

					logger.debug("CatEnvList contain a empty Path : {}", catEnvPath);

					return false;

				} else if (!Util.isValidWindowsPathForTextFile(catEnvPath) && !Util.isValidUnixPathForTextFile(catEnvPath)) {

					logger.debug("CatEnv has a invalid path : {}", catEnvPath);

					return false;

				}
				if (catEnvPaths.contains(catEnvPath)) {

					logger.debug("CatEnvList contain duplicated configuration path : {}", catEnvPath);

					return false;

				}

				catEnvPaths.add(catEnvPath);
			}

		}

		// Reached only when every entry passed and no name or path repeated.
		return true;

	}

}
