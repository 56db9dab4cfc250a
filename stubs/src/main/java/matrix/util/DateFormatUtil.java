/*
 * Stand-in for the PLM kernel's matrix.util.DateFormatUtil: the kernel's date form for a session.
 * The kernel stand-in writes and compares dates as text in this form (UTC, most significant field
 * first), so text order is date order (see README: stubs/).
 */
package matrix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import matrix.db.Context;

public final class DateFormatUtil {

    public static final String KERNEL_DATE_PATTERN = "yyyy/MM/dd HH:mm:ss.SSS";

    private DateFormatUtil() {
    }

    public static DateFormat initDateFormat(Context context) {
        SimpleDateFormat f = new SimpleDateFormat(KERNEL_DATE_PATTERN, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static DateFormat initDateFormat(Context context, Locale locale) throws MatrixException {
        SimpleDateFormat f = new SimpleDateFormat(KERNEL_DATE_PATTERN, locale);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** The kernel's generic date form (the same as initDateFormat). */
    public static DateFormat getGenericDateFormat() {
        return initDateFormat(null);
    }

    public static java.util.Date parseGeneric(String date) throws MatrixException {
        try {
            if (date == null) {
                throw new java.text.ParseException("no date", 0);
            }
            return getGenericDateFormat().parse(date);
        } catch (java.text.ParseException e) {
            throw new MatrixException("not a kernel date: " + date);
        }
    }
}
