/*
 * Builds Tcl list strings from plain strings, string lists, physical-to-content id maps and
 * commit-reference/iteration maps. The string overload sits at the bottom of every path: it wraps
 * each value in braces and puts a backslash before each brace or backslash. The list and map
 * overloads nest those braced values inside further brace pairs. Only the tcl format exists, and
 * the default switch branches return null.
 */
package com.lanvebex.i3dx.versioning.js;

import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.model.Iteration;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FormatUtil {
	enum Format {
		tcl;
	}

	enum StagingEntryProfile {
		CHECKOUT, CHECKIN, COMMIT;
	}

	/**
	 * Matches one brace or one backslash, so replacing with a backslash plus the match turns "a{b"
	 * into "a\{b".
	 */
	private static final Pattern PATTERN_TO_REPLACE = Pattern.compile("[\\{\\}\\\\]"); //$NON-NLS-1$

	static String format(final Format format, final List<String> list) {
		final StringBuilder buffer = new StringBuilder();
		append(format, list, buffer);
		return buffer.toString();
	}

	/**
	 * Items are written compact, so the list ["r1","b1"] becomes "{{r1}{b1}}". An empty list
	 * becomes "{{}}".
	 */
	static void append(final Format format, final List<String> list, final StringBuilder buffer) {
		switch (format) {
		case tcl:
			buffer.append("{"); //$NON-NLS-1$
			if (list == null || list.isEmpty()) {
				buffer.append("{}"); //$NON-NLS-1$
			}
			for (final String item : list) {
				append(format, item, buffer, true);
			}
			buffer.append("}"); //$NON-NLS-1$
		}
	}

	/**
	 * With compact false the value gets an extra brace pair: "r1" becomes "{{r1}}". A null value
	 * gives the same "{}" core as an empty string, so the two look the same in the output.
	 */
	static void append(final Format format, final String string, final StringBuilder buffer, final boolean compact) {
		if (!compact) {
			buffer.append("{"); //$NON-NLS-1$
		}
		if (string == null) {
			buffer.append("{}"); //$NON-NLS-1$
		} else {
			final Matcher matcher = PATTERN_TO_REPLACE.matcher(string);
			// In the replacement, "\\\\$0" is a literal backslash followed by the whole match.
			buffer.append("{").append(matcher.replaceAll("\\\\$0")).append("}"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!compact) {
			buffer.append("}"); //$NON-NLS-1$
		}
	}

	/**
	 * Entry groups are joined with no separator, in the map's own iteration order.
	 */
	static String format(final Format format, final Map<CommitReference, ? extends Iteration> map,
			final StagingEntryProfile profile) {
		switch (format) {
		case tcl:
			final StringBuilder buffer = new StringBuilder();
			for (final Map.Entry<CommitReference, ? extends Iteration> entry : map.entrySet()) {
				append(format, entry.getKey(), entry.getValue(), buffer, profile);
			}
			return buffer.toString();
		default:
			return null;
		}
	}

	/**
	 * Writes repo, branch and iteration reference first, then the profile's fields, with cestamp
	 * always last. A COMMIT entry becomes "{{{r}}{{b}}{{ref}}{{it}}{{ce}}}", and CHECKIN adds
	 * nothing between reference and cestamp.
	 */
	static void append(final Format format, final CommitReference commitReference, final Iteration iteration,
			final StringBuilder buffer, final StagingEntryProfile profile) {

		buffer.append("{"); //$NON-NLS-1$
		append(format, commitReference.getRepoId(), buffer, false);
		append(format, commitReference.getBranchId(), buffer, false);
		append(format, commitReference.getIterationReference(), buffer, false);

		switch (profile) {
		case CHECKOUT:
			// The three-argument overload takes a list, so each of these values is written as one
			// braced list of compact items.
			append(format, iteration.getContentAsPhysicalid(), buffer);
			append(format, iteration.getContentAsContentid(), buffer);
			append(format, iteration.getParentCommitId(), buffer, false);
			break;
		case COMMIT:
			append(format, iteration.getIterationId(), buffer, false);
			break;
		default:
		}
		append(format, iteration.getCestamp(), buffer, false);
		buffer.append("}"); //$NON-NLS-1$
	}

	/**
	 * Formats a map of physical id to content id.
	 *
	 * @return the formatted map of physical id to content id
	 */
	static String formatContentIdMap(final Format format, final Map<String, String> map) {
		switch (format) {
		case tcl:
			final StringBuilder buffer = new StringBuilder();
			buffer.append("{"); //$NON-NLS-1$
			// Each pair is written as "{{key}}{{value}}" without the pattern replacement, so
			// {p1=c1} yields "{{{p1}}{{c1}}}". An empty map yields "{}".
			map.entrySet().stream()
					.forEach(entry -> buffer.append("{{").append(entry.getKey()).append("}}{{").append(entry.getValue())
							.append("}}"));
			buffer.append("}"); //$NON-NLS-1$

			return buffer.toString();
		default:
			return null;
		}
	}

}
