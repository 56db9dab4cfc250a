/*
 * Provides date arithmetic on a UTC calendar, factories for locale and protocol date formats, and
 * a count of calendar days between two instants.
 */
package com.lanvebex.i3dx.appsservices.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	
	public static Date add(Date date, int m) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		cal.add(Calendar.MINUTE, m);
		return cal.getTime();
	}
	
	public static Date remove(Date date, int m) {
		return add(date, -m);
	}

	public static Date addMonths(Date date, int m) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		// Calendar clamps the day, so a day 31 plus one month lands on the last day of a 30-day
		// month.
		cal.add(Calendar.MONTH, m);
		return cal.getTime();
	}

	public static DateFormat getDateFormat(Locale l){
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, l!=null?l:Locale.ENGLISH);
	}
	
	public static DateFormat getShortDateFormat(Locale l){
		return DateFormat.getDateInstance(DateFormat.SHORT, l!=null?l:Locale.ENGLISH);
	}
	
	public static DateFormat getISO8601DateFormat(){
		// With the zone set to UTC, the X pattern prints the offset as "Z".
		final SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat;
	}

	public static DateFormat getRFC1123DateFormat(){
		final SimpleDateFormat simpleDateFormat=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US); //must be US to match even with non-US locales
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return simpleDateFormat;
		
	}

	
	public static long daysBetween(Date startDate, Date endDate) {
	    // Returns 0 whenever the start is not strictly before the end.
	    if( startDate.before(endDate) ) {
	        int sign = 1;  // we are counting days in the future
	        Calendar sDate = new GregorianCalendar();
	        Calendar eDate = new GregorianCalendar();
	        sDate.setTime(startDate);
	        eDate.setTime(endDate);
	        // Whole elapsed days, truncated. For example, 23:00 to 01:00 the next day gives 2
	        // hours and so 0, which the steps below then raise to 1.
	        int daysBetween = (int) ((eDate.getTimeInMillis() - sDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
	        // step day by day until the day of year matches when the millisecond count is off
	        Calendar tmpDate = (Calendar) sDate.clone();
	        tmpDate.add(Calendar.DAY_OF_YEAR, daysBetween);
	        int intermediate = tmpDate.get(Calendar.DAY_OF_YEAR);
	        int end = eDate.get(Calendar.DAY_OF_YEAR);
	        // The elapsed-time count is kept only when it already lands on the end date's day of
	        // year in the default zone.
	        if( intermediate == end ) {
	            return (daysBetween*sign);
	        }
	        sign = intermediate < end ? 1 : -1;
	        // Steps one day at a time until the day of year matches, counting each step into
	        // daysBetween.
	        do {
	            tmpDate.add(Calendar.DAY_OF_YEAR, sign);
	            intermediate = tmpDate.get(Calendar.DAY_OF_YEAR);
	            daysBetween += sign;
	        } while( intermediate != end );
	        return daysBetween;
	    }
	    return 0;
	}
}
