/*
 * Formats dates in short, long and ISO styles after moving them by a fixed number of minutes, with
 * English as the locale when none is given. The long and short formats use the JVM default zone
 * and the ISO format uses UTC.
 */
package com.lanvebex.i3dx.appsservices.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

	private final int offset;
	private final DateFormat formatLong;
	private final DateFormat formatShort;
	private final DateFormat formatISO;

	public DateFormatter(Locale locale, int timeZoneOffset) {
		if (locale == null) {
			locale = Locale.ENGLISH;
		}

		offset = timeZoneOffset;

		formatLong = DateUtil.getDateFormat(locale);
		formatShort = DateUtil.getShortDateFormat(locale);
		formatISO = DateUtil.getISO8601DateFormat();
	}

	private Date offset(Date date) {
		// The offset is subtracted, so an offset of 120 moves a date 120 minutes earlier and an
		// offset of -60 moves it 60 minutes later.
		return DateUtil.remove(date, offset);
	}

	public String getShort(Date date) {
		return formatShort.format(offset(date));
	}

	public String getLong(Date date) {
		return formatLong.format(offset(date));
	}

	public String getISO(Date date) {
		return formatISO.format(offset(date));
	}

}
