/*
 * Static helpers for audit events. They provide the enum vocabularies used as filter keys,
 * categories, payload keys and sort columns, plus UTC formatting and parsing with one pattern.
 * They also cover required-attribute validation, choosing a filter strategy from a filter map,
 * mapping user text to categories and sort columns, and in-memory paging and relative-date
 * filtering of event lists. filterByDate calls matchDate, which uses the isSame* calendar
 * comparisons, and listOfAuditEventContains, which keeps each event id once. Apart from the logger
 * no state is shared, and each date method builds its own SimpleDateFormat per call.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.model.AuditEvent;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventUtil {

	private final static class AUDIT_EVENT_DATE_FORMAT {

		/**
		 * T and Z are quoted literals, so the Z is printed as a plain letter and no zone is
		 * written or read; the formatters that use this pattern set UTC themselves so the letter
		 * holds.
		 */
		private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	}


	private static Logger _LOG = LoggerFactory.getLogger(AuditEventUtil.class);


	/**
	 * Keys of the filter maps read by whichFilterStrategy and dumpFilter.
	 */
	public static enum AuditEventFilter {

		PLATFORM_ID,
		OFFSET,
		LIMIT,
		SORT_BY,
		SORT_DIRECTION,
		QUERY,
		CATEGORIES,
		DATE,
		EVENT_TYPE,


		;
	}


	public static enum FilterStrategy {

		DEFAULT_PAGINATION_STRATEGY,
		ADVANCE_FILTER_STRATEGY,
		CUSTOM_QUERY_STRATEGY,


		;
	}


	public static enum Category {

		MEMBERS_AND_ROLES,
		LEGAL,
		CONFIGURATION,


		;
	}


	public static enum DataKey {

		ROLE_NAME,
		PREVIOUS_ROLE_NAME,
		USER_NAME,
		COUNT,
		FILE_NAME,
		ACTION_NAME,
		STATE,
		LOCATION,
		PLATFORM_NAME,
		PREVIOUS_PLATFORM_NAME,
		PLATFORM_GEO,
		BUSINESS_EXPERIENCE,
		FIRST_NAME,
		LAST_NAME,
		LIST_SIZE,
		GROUP_NAME,


		;
	}


	public static enum SortBy {

		DATE_TIME,
		CATEGORY,
		ADMIN_NAME,


		;
	}


	/**
	 * Text containing "admin" or "name" (case-sensitive) returns DATE_TIME before the category
	 * test runs; only an exact case-insensitive "category" or "categories" gives CATEGORY, and any
	 * other text gives DATE_TIME.
	 */
	public static String sortByWhichColumn(String sortBy) {

		if (sortBy.contains("admin") || sortBy.contains("name"))

			return SortBy.DATE_TIME.name();

		else if (sortBy.equalsIgnoreCase("category") || sortBy.equalsIgnoreCase("categories"))

			return SortBy.CATEGORY.name();

		else

			return SortBy.DATE_TIME.name();
	}


	public static String getEventAuditDateFormat() {

		return AUDIT_EVENT_DATE_FORMAT.ISO8601;
	}


	/**
	 * Formats the current instant in UTC, so a moment at 09:05:03 UTC ends with "T09:05:03Z"
	 * whatever the server zone.
	 */
	public static String getTimesStamp() {

		final TimeZone tz = TimeZone.getTimeZone("UTC");

		final DateFormat df = new SimpleDateFormat(getEventAuditDateFormat());

		df.setTimeZone(tz);

		return df.format(new Date());
	}


	/**
	 * This parser has its time zone set to UTC, so the text is read as UTC, matching the trailing
	 * 'Z'.
	 */
	public static Date serialize(String stringDate) throws ParseException {

		final DateFormat df = new SimpleDateFormat(getEventAuditDateFormat());

		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Text that lacks the literal T or trailing Z does not match the pattern and raises
		// ParseException.
		return df.parse(stringDate);
	}


	/**
	 * Formats in UTC with the same pattern, so its output parses back through serialize(String) to
	 * the same second.
	 */
	public static String serialize(Date date) throws ParseException {

		final DateFormat df = new SimpleDateFormat(getEventAuditDateFormat());

		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		return df.format(date);
	}


	/**
	 * Checks seven required attribute names and collects every missing one rather than stopping at
	 * the first, so the error log lists them all before returning false.
	 */
	public static boolean isAuditEventValid(AuditEvent auditEvent) {

		List<String> missingAttributes = new ArrayList<>();

		if (!auditEvent.hasAttribute("EVENT_ID"))

			missingAttributes.add("EVENT_ID");

		if (!auditEvent.hasAttribute("USER_ID"))

			missingAttributes.add("USER_ID");

		if (!auditEvent.hasAttribute("PLATFORM"))

			missingAttributes.add("PLATFORM");

		if (!auditEvent.hasAttribute("EVENT_TYPE"))

			missingAttributes.add("EVENT_TYPE");

		if (!auditEvent.hasAttribute("PAYLOAD"))

			missingAttributes.add("PAYLOAD");

		if (!auditEvent.hasAttribute("EVENT_SUCCESS"))

			missingAttributes.add("EVENT_SUCCESS");

		if (!auditEvent.hasAttribute("DATE_TIME"))

			missingAttributes.add("DATE_TIME");

		if (!missingAttributes.isEmpty()) {

			_LOG.error("Cannot save {} without : ", "AUDITEVENT");

			missingAttributes.forEach((String s) -> _LOG.error(s));

			return false;

		}

		// The guard skips walking the attribute map entirely when debug logging is off.
		if (_LOG.isDebugEnabled()) {

			_LOG.debug("AuditEvent to be saved : ");

			auditEvent.getAttributes().getAttributes().forEach((name, attribute) -> {

				_LOG.debug("{} : {}", name, attribute);

			});
		}

		return true;
	}


	/**
	 * Only key presence counts, not values: QUERY wins over EVENT_TYPE and DATE, so a map holding
	 * QUERY and DATE yields CUSTOM_QUERY_STRATEGY, and a map with neither key pages by default.
	 */
	public static FilterStrategy whichFilterStrategy(Map<AuditEventFilter, Object> filter) {

		if (filter.containsKey(AuditEventFilter.QUERY))

			return FilterStrategy.CUSTOM_QUERY_STRATEGY;

		else if (filter.containsKey(AuditEventFilter.EVENT_TYPE) || filter.containsKey(AuditEventFilter.DATE))

			return FilterStrategy.ADVANCE_FILTER_STRATEGY;

		else

			return FilterStrategy.DEFAULT_PAGINATION_STRATEGY;
	}


	public static void dumpFilter(Map<AuditEventFilter, Object> filter) {

		if (_LOG.isDebugEnabled()) {

			_LOG.debug("AuditEventFilter :");

			filter.forEach((AuditEventFilter af, Object o) -> {

				// A null value in the map makes toString throw here, but only while debug logging
				// is enabled.
				_LOG.debug("{} : {}", af.name(), o.toString());
			});
		}
	}


	/**
	 * Exact, case-sensitive match of the UI key to a stored attribute name: "category" maps to
	 * EVENT_TYPE and "admin" to USER_ID; unknown keys fall back to DATE_TIME, and a null key
	 * throws NullPointerException from the switch.
	 */
	public static String sortBy(String s) {

		switch (s) {

		case "datetime":

			return "DATE_TIME";

		case "category":

			return "EVENT_TYPE";

		case "admin":

			return "USER_ID";

		default:

			return "DATE_TIME";
		}
	}


	public static Category categoryValueOf(String s) {

		// && binds tighter than ||, so this reads as an exact enum name or (contains "member" and
		// contains "role"); the substring checks are case-sensitive, so "Legal Notice" matches
		// nothing and returns null.
		if (s.equalsIgnoreCase(Category.MEMBERS_AND_ROLES.name()) || s.contains("member") && s.contains("role"))

			return Category.MEMBERS_AND_ROLES;

		else if (s.equalsIgnoreCase(Category.LEGAL.name()) || s.contains("legal"))

			return Category.LEGAL;

		else if (s.equalsIgnoreCase(Category.CONFIGURATION.name()) || s.contains("configuration"))

			return Category.CONFIGURATION;

		else

			return null;
	}


	public static Category matchCategory(String input) {

		// Lowercasing and removing all whitespace first lets "Members And Roles" become
		// "membersandroles" and match; legal and config must then equal the whole normalized text,
		// otherwise null is returned.
		input = input.toLowerCase().replaceAll("\\s+", "");

		if ((input.contains("member") || input.contains("members")) && (input.contains("role") || input.contains("roles")))

			return Category.MEMBERS_AND_ROLES;

		else if (input.equalsIgnoreCase("legal"))

			return Category.LEGAL;

		else if (input.equalsIgnoreCase("config") || input.equalsIgnoreCase("configuration"))

			return Category.CONFIGURATION;

		else

			return null;
	}


	/**
	 * Expects a JSON array of objects that each have a string "id", and keeps what follows the
	 * first colon: "abc:XYZ" gives "XYZ", while an id with no colon is kept whole since indexOf
	 * returns -1 and the cut starts at 0.
	 */
	public static List<String> deserializeLicenses(String payload) {

		JsonReader reader = Json.createReader(new StringReader(payload));

		JsonArray array = reader.readArray();

		List<String> licenses = new ArrayList<>();

		array.forEach((JsonValue jv) -> {

			String id = ((JsonObject) jv).getJsonString("id").getString();

			licenses.add(id.substring(id.indexOf(":") + 1, id.length()));
		});

		return licenses;
	}


	public static List<AuditEventDTO> pagination(List<AuditEventDTO> auditEventDTO, int limit, int offset) {

		List<AuditEventDTO> res = auditEventDTO;

		// Clamps offset to the last page start: with 25 items and limit 10, (24 / 10) * 10 = 20,
		// so offset 30 returns items 20 to 24; an empty list gives (-1 / 10) = 0. limit must be
		// greater than zero.
		int maxOffset = ((auditEventDTO.size() - 1) / limit) * limit;

		if (offset > maxOffset)

			offset = maxOffset;

		if (offset > 0) {

			if ((auditEventDTO.size() - offset) > limit) {

				if (_LOG.isDebugEnabled()) {

					_LOG.debug("Adapting list AuditEventDTO object found for pagination : get from {}th AuditEventDTO object (include) to {}th AuditEventDTO object(exclude), maxOffset is {}", offset, limit + offset, maxOffset);
				}

				// subList returns a view backed by the input list, so changes to the input show
				// through the page.
				res = auditEventDTO.subList(offset, limit + offset);

			} else {

				if (_LOG.isDebugEnabled()) {

					_LOG.debug("Adapting list AuditEventDTO object found for pagination : get from {}th AuditEventDTO object (include) to {}th AuditEventDTO object (exclude), maxOffset is {}", offset, auditEventDTO.size(), maxOffset);
				}

				res = auditEventDTO.subList(offset, auditEventDTO.size());
			}

		} else if (offset == 0) {

			int size = auditEventDTO.size();

			if (size > limit) {

				if (_LOG.isDebugEnabled()) {

					_LOG.debug("Adapting list AuditEventDTO object found for pagination : get from first AuditEventDTO object (include) to {}th AuditEventDTO object (exclude), maxOffset is {}", limit, maxOffset);
				}

				res = auditEventDTO.subList(0, limit);

			} else

				res = auditEventDTO;
		}

		// A negative offset matches neither branch, so the whole input list is returned unchanged.
		return res;
	}


	/**
	 * An event is kept if it matches any of the date keywords; duplicates are suppressed by id,
	 * and input order is preserved. An empty dates list gives an empty result.
	 */
	public static List<AuditEvent> filterByDate(List<AuditEvent> listOfAuditEvent, List<String> dates) {

		List<AuditEvent> res = new ArrayList<>();

		listOfAuditEvent.forEach((AuditEvent auditEvent) -> {

			dates.forEach((String filter) -> {

				if (matchDate(auditEvent, filter) && !listOfAuditEventContains(res, auditEvent))

					res.add(auditEvent);
			});
		});

		return res;
	}


	private static boolean listOfAuditEventContains(List<AuditEvent> listOfAuditEvent, AuditEvent auditEvent) {

		boolean found = false;

		for (int i = 0; i < listOfAuditEvent.size(); i++) {

			if (listOfAuditEvent.get(i).getId().equals(auditEvent.getId())) {

				found = true;

				break;
			}
		}

		return found;
	}


	/**
	 * Calendars come from the default time zone and locale, so "today" is judged in server local
	 * time even though stored dates are UTC; unknown keywords and unparsable event dates both
	 * return false.
	 */
	private static boolean matchDate(AuditEvent auditEvent, String filter) {

		Date date;

		try {

			date = auditEvent.getDateTime();

		} catch (ParseException e) {

			_LOG.error("AuditEventUtil.matchDate : failed to parse date from auditEvent Entity Object : {}", auditEvent.dump());

			return false;
		}

		Calendar dateToMatch = Calendar.getInstance();

		dateToMatch.setTime(date);

		Calendar now = Calendar.getInstance();

		if (filter.equalsIgnoreCase("today"))

			return isSameDay(dateToMatch, now);

		else if (filter.equalsIgnoreCase("yesterday")) {

			// Calendar.add carries across month and year, so from the first day of a year this
			// lands on the last day of the previous year, which isSameDay still matches by year
			// and day-of-year.
			now.add(Calendar.DAY_OF_MONTH, -1);

			return isSameDay(dateToMatch, now);

		} else if (filter.equalsIgnoreCase("thisweek"))

			return isSameWeek(dateToMatch, now);

		else if (filter.equalsIgnoreCase("lastweek")) {

			now.add(Calendar.WEEK_OF_YEAR, -1);

			return isSameWeek(dateToMatch, now);

		} else if (filter.equalsIgnoreCase("thismonth"))

			return isSameMonth(dateToMatch, now);

		else if (filter.equalsIgnoreCase("lastmonth")) {

			now.add(Calendar.MONTH, -1);

			return isSameMonth(dateToMatch, now);
		}

		_LOG.error("AuditEventUtil.matchDate : unknow date filter : {}", filter);

		return false;
	}


	/**
	 * Year must match too, so the same month in different years does not match.
	 */
	public static boolean isSameMonth(Calendar cal1, Calendar cal2) {

		if ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)))

			return true;

		return false;
	}


	public static boolean isSameWeek(Calendar cal1, Calendar cal2) {

		// This mutates both passed calendars so that weeks start on Monday before WEEK_OF_YEAR is
		// read.
		cal1.setFirstDayOfWeek(Calendar.MONDAY);

		cal2.setFirstDayOfWeek(Calendar.MONDAY);

		if ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)))

			return true;

		return false;
	}


	/**
	 * Compares year and day-of-year, so the time of day is ignored.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {

		if ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)))

			return true;

		return false;
	}
}
