package com.lanvebex.i3dx.appsmodel.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;

import jakarta.xml.bind.DatatypeConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
    /**
     * Return the intersection of two sets
     */
    public static Set<String> intersect(Set<String> a, Set<String> b) {
        Set<String> result = new HashSet<>();
        // A null or empty input on either side yields an empty, modifiable set rather than null.
        if (a != null && !a.isEmpty() && b != null && !b.isEmpty()) {
            for (String s : a) {
                if (b.contains(s)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    public static String nvl(String s, String defaultValue) {
        if (s == null || s.isEmpty()) {
            return defaultValue;
        } else {
            return s;
        }
    }

    /**
     * Replace user-entered line breaks in a string with html line breaks
     */
    public static String nl2br(String s) {
        // The two-character pairs come first in the alternation so that "\r\n" and "\n\r" each
        // become a single break rather than two.
        return s.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "<br>");
    }

    /**
     * Insert newlines back into a string with html line breaks
     */
    public static String br2nl(String s) {
        // Matches "<br>", "<br/>", "<br />" and "<br /"; the replacement uses the platform line
        // separator, so the result differs between operating systems.
        return s.replaceAll("<br\\s?/?>", System.getProperty("line.separator"));
    }

    public static String dump(List<String> list) {
        return dump(list, ",");
    }

    public static String dump(Set<String> list) {
        return dump(list, ",");
    }

    public static String dump(String[] list) {
        return dump(Arrays.asList(list), ",");
    }

    public static String dump(List<String> list, String separator) {
        if (list == null) return "<NULL>";
        StringBuilder l = new StringBuilder();
        for (String str : list) {
            l.append(str).append(separator);
        }

        // Only a separator found past index 0 is trimmed, so a single empty element followed by
        // the separator is returned unchanged.
        if (l.lastIndexOf(separator) > 0)
            l.setLength(l.lastIndexOf(separator));

        return l.toString();
    }

    public static String dump(Set<String> list, String separator) {
        if (list == null) return "<NULL>";
        StringBuilder l = new StringBuilder();
        for (String str : list) {
            l.append(str).append(separator);
        }

        if (l.lastIndexOf(separator) > 0)
            l.setLength(l.lastIndexOf(separator));

        return l.toString();
    }

    public static String dump(Map<String, String> m) {
        return dump(m, true);
    }

    public static String dumpMapObject(Map<String, Object> m) {
        return dumpMapObject(m, true);
    }

    public static String dump(Map<String, String> m, boolean mono) {
        // A null map throws a NullPointerException here; only the list and set variants return
        // "<NULL>".
        if (m.isEmpty()) return "Map{}";
        StringBuilder l = new StringBuilder();
        if (mono) l.append("Map{");
        else l.append("Map{\n");

        for (Map.Entry<String, String> e : m.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (mono)
                l.append(k).append("=").append(v).append(";");
            else
                l.append(k).append("=").append(v).append("\n");
        }
        // Only the single-line form drops the trailing ";"; the multi-line form keeps its final
        // newline before "}".
        if (mono)
            if (l.lastIndexOf(";") > 0) l.setLength(l.lastIndexOf(";"));
        l.append("}");
        return l.toString();
    }

    public static String dumpMapSet(Map<String, Set<String>> m, boolean mono) {
        if (m.isEmpty()) return "Map{}";
        StringBuilder l = new StringBuilder();
        if (mono) l.append("Map{");
        else l.append("Map{\n");

        for (Map.Entry<String, Set<String>> e : m.entrySet()) {
            String k = e.getKey();
            Set<String> v = e.getValue();
            if (mono)
                l.append(k).append("=").append(dump(v)).append(";");
            else
                l.append(k).append("=").append(dump(v)).append("\n");
        }
        if (mono)
            if (l.lastIndexOf(";") > 0) l.setLength(l.lastIndexOf(";"));
        l.append("}");
        return l.toString();
    }

    public static String dumpMapObject(Map<String, Object> m, boolean mono) {
        if (m.isEmpty()) return "Map{}";
        StringBuilder l = new StringBuilder();
        if (mono) l.append("Map{");
        else l.append("Map{\n");

        for (Map.Entry<String, Object> e : m.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            // Null values are printed as "null" so toString is never called on null.
            if (v == null) v = "null";
            if (mono)
                l.append(k).append("=").append(v.toString()).append(";");
            else
                l.append(k).append("=").append(v.toString()).append("\n");
        }
        if (mono)
            if (l.lastIndexOf(";") > 0) l.setLength(l.lastIndexOf(";"));
        l.append("}");
        return l.toString();
    }

    public static List<String> stringListToListOfString(StringList sl) {
        if (sl == null) return new ArrayList<>();
        List<String> l = new ArrayList<>();
        // Each element is cast to String, so a non-string element throws ClassCastException.
        for (Iterator iterator = sl.iterator(); iterator.hasNext();) {
            String s = (String) iterator.next();
            l.add(s);
        }
        return l;
    }

    /**
     * Parse Delimiter Separated Values in String to build a List<String> object
     *
     * @param input      a string contains DSV
     * @param delimiters the delimiters to separate tokens
     * @return a list of token
     */
    public static List<String> dsvToList(String input, String delimiters) {
        List<String> entries = new ArrayList<>();

        if (input == null || input.isEmpty() || delimiters == null || delimiters.isEmpty())
            return entries;

        // StringTokenizer treats every character of delimiters as a separator and merges
        // consecutive ones, so empty fields are never returned.
        StringTokenizer st = new StringTokenizer(input, delimiters);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token != null && !token.isEmpty())
                entries.add(token);
        }

        return entries;
    }

    /**
     * Parse Delimiter Separated Values in String to build a Set<String> object
     *
     * @param input      a string contains DSV
     * @param delimiters the delimiters to separate tokens
     * @return a Set of token
     */
    public static Set<String> dsvToSet(String input, String delimiters) {
        // Duplicate tokens collapse and order is not kept.
        Set<String> entries = new HashSet<>();

        if (input == null || input.isEmpty() || delimiters == null || delimiters.isEmpty())
            return entries;

        StringTokenizer st = new StringTokenizer(input, delimiters);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token != null && !token.isEmpty())
                entries.add(token);
        }

        return entries;
    }

    /**
     * Build a List<String> from a String containing comma separate values
     *
     * @param csv a comma separate values
     * @return a list of value
     */
    public static List<String> csvToList(String csv) {
        return dsvToList(csv, ",");
    }

    /**
     * Build a Set<String> from a String containing comma separate values
     *
     * @param csv a comma separate values
     * @return a set of value
     */
    public static Set<String> csvToSet(String csv) {
        return dsvToSet(csv, ",");
    }

    /**
     * Convert a Set<String> to a List<String>
     *
     * @param set a set to convert
     * @return a list
     */
    public static List<String> setToList(Set<String> set) {
        if (set == null || set.isEmpty())
            return new ArrayList<>();

        List<String> list = new ArrayList<>(set.size());

        for (String s : set) {
            list.add(s);
        }

        return list;
    }

    /**
     * Convert a List<String> to a Set<String>
     *
     * @param list a list to convert
     * @return a set
     */
    public static Set<String> listToSet(List<String> list) {
        if (list == null || list.isEmpty())
            return new HashSet<>();

        Set<String> set = new HashSet<>(list.size());

        for (String s : list) {
            set.add(s);
        }

        return set;
    }

    /**
     * From a string formatted "KEY=VALUE" builds a Map<String,String>
     *
     * @param couple    a string that contains a couple "KEY=VALUE"
     * @param separator must be non-empty; KEY and VALUE are always split at "="
     * @return a pair extracted from the string
     */
    public static Map<String, String> parseCouple(String couple, String separator) {
        if (separator == null || separator.isEmpty() || couple == null)
            return new HashMap<>();

        Map<String, String> map = new HashMap<>();

        // The split always happens at the first "=", whatever separator is passed; the separator
        // only guards against null or empty.
        int idx = couple.indexOf("=");

        // An "=" at index 0 is treated as absent, so "=x" becomes the key "=x" with an empty
        // value.
        if (idx > 0) {
            // This test is always true once idx was found, so "KEY=" yields the key with an empty
            // value via substring(idx + 1).
            if (couple.length() > idx)
                map.put(couple.substring(0, idx), couple.substring(idx + 1));
            else
                map.put(couple.substring(0, idx), "");
        } else {
            map.put(couple, "");
        }

        return map;
    }

    /**
     * From a string builds a Map<String,String> using token and couple separators
     *
     * @param input     input string
     * @param separator the couple expression used to separate KEY and VALUE
     * @return a pair extracted from the string
     */
    public static Map<String, String> parseTuples(String input, String tokenSeparator, String separator) {
        if (separator == null || separator.isEmpty())
            return new HashMap<>();

        List<String> entries = dsvToList(input, tokenSeparator);

        Map<String, String> map = new HashMap<>();

        for (String s : entries) {
            if (s.contains(separator)) {
                // The separator is a regular expression for split, and trailing empty strings are
                // dropped, so "a=" gives one element and maps to an empty value.
                String[] details = s.split(separator);

                // More than two parts, such as "a=b=c", keep only the key and store an empty
                // value.
                if (details.length == 2)
                    map.put(details[0], details[1]);
                else
                    map.put(details[0], "");
            } else {
                map.put(s, "");
            }
        }
        return map;
    }

    /**
     * From a Stringlist builds a Map<String,String> using separator
     *
     * @param sl        the stringlist to parse
     * @param separator the couple expression used to separate KEY and VALUE
     * @return a pair extracted from the stringlist
     */
    public static Map<String, String> parseStringList(StringList sl, String separator) {
        if (sl == null || separator == null || separator.isEmpty())
            return new HashMap<>();

        Map<String, String> map = new HashMap<>();

        // Each element is converted with toString, so a null element throws a
        // NullPointerException.
        for (Object o : sl) {
            String entry = o.toString();

            if (entry.contains(separator)) {
                // Same rule as in parseTuples: the separator is a regex, and anything other than
                // exactly two parts stores an empty value.
                String[] details = entry.split(separator);

                if (details.length == 2)
                    map.put(details[0], details[1]);
                else
                    map.put(details[0], "");
            } else {
                map.put(entry, "");
            }
        }
        return map;
    }

    public static DateFormat getDateFormat(Locale locale) {
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
    }

    // Counts calendar days, correcting the millisecond-based estimate for DST shifts
    public static long daysBetween(Date one, Date two) {
        if (one.before(two)) {
            long difference = 0;
            Calendar earlier = new GregorianCalendar();
            Calendar later = new GregorianCalendar();
            earlier.setTime(one);
            later.setTime(two);
            long diffDay;
            // The millisecond difference is floored to whole days, so a DST shift can leave gap
            // one short or one long; the calendar walk below corrects it.
            int gap = (int) ((later.getTimeInMillis() - earlier.getTimeInMillis()) / (1000 * 60 * 60 * 24));
            Calendar earlierPlus = (Calendar) earlier.clone();
            earlierPlus.add(Calendar.DAY_OF_YEAR, gap);
            int earlyDay = earlierPlus.get(Calendar.DAY_OF_YEAR);
            int laterDay = later.get(Calendar.DAY_OF_YEAR);

            if (earlyDay == laterDay) {
                diffDay = gap;
            }
            else {
                // Steps one day at a time toward the later date until the day-of-year matches, so
                // gap ends as the calendar-day count, not the 24-hour count.
                int sign = earlierPlus.before(later) ? 1 : -1;
                do {
                    earlierPlus.add(Calendar.DAY_OF_YEAR, sign);
                    diffDay = gap + sign;
                    gap += sign;
                } while (earlierPlus.get(Calendar.DAY_OF_YEAR) != laterDay);
            }
            difference = diffDay;
            return (int) difference;
        }
        else {
            // Returns 0 when the first date is equal to or after the second; the result is never
            // negative.
            return 0L;
        }
    }

    public static boolean isValidEmail(String emailString) {
        // The "+-/" inside the character class is a range from '+' to '/', so ',' and '.' are also
        // accepted before the "@".
        return emailString.matches("[\\w!#$%&'*+-/=?^_`{|}~]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+");
    }

    public static boolean isValidWindowsPathForTextFile(String pathString) {
        return pathString.matches("^((([a-zA-Z]:)|(%[^%]+%))(([\\\\/])[^/\\\\:*?\"><| ]([^/\\\\:*?\"><|]*[^/\\\\:*?\"><| ])?)+|(\\\\\\\\[.\\w-]+)(\\\\[^/\\\\:*?\"><| ]([^/\\\\:*?\"><|]*[^/\\\\:*?\"><| ])?)+)\\.txt$");
    }

    public static boolean isValidWindowsPathForScriptFile(String pathString) {
        return pathString.matches("^((([a-zA-Z]:)|(%[^%]+%))(([\\\\/])[^/\\\\:*?\"><| ]([^/\\\\:*?\"><|]*[^/\\\\:*?\"><| ])?)+|(\\\\\\\\[.\\w-]+)(\\\\[^/\\\\:*?\"><| ]([^/\\\\:*?\"><|]*[^/\\\\:*?\"><| ])?)+)\\.bat$");
    }

    public static boolean isValidUnixPathForTextFile(String pathString) {
        return pathString.matches("^(/?\\$\\w*)*((/[\\w-][\\w-]*)|(/\\$\\w*))+\\.txt$");
    }

    public static boolean isValidUnixPathForScriptFile(String pathString) {
        return pathString.matches("^(/?\\$\\w*)*((/[\\w-][\\w-]*)|(/\\$\\w*))+\\.sh$");
    }

    public static boolean isValidUnixScriptFile(String scriptName) {
        if (scriptName == null || scriptName.isEmpty())
            return false;

        // Names longer than 255 characters are rejected before the pattern is tried.
        if (scriptName.length() > 255)
            return false;

        // The unescaped '.' matches any character, and matches needs the whole name, so "abcsh"
        // also passes.
        return scriptName.matches("\\w*.sh$");
    }

    public static final Character[] INVALID_WINDOWS_SPECIFIC_CHARS = {'"', '*', ':', '<', '>', '?', '\\', '|', (char) 127};

    public static boolean isValidWindowBatchFile(String scriptName) {
        if (scriptName == null || scriptName.isEmpty())
            return false;

        if (scriptName.length() > 255)
            return false;

        // Only the listed characters and DEL are rejected; the extension is not checked.
        return Arrays.stream(INVALID_WINDOWS_SPECIFIC_CHARS).noneMatch((entry) -> scriptName.contains(entry.toString()));
    }

    /**
     * Given a <code>String</code>, produces its MD5 hash as a hex
     * <code>String</code> (lowercase).
     *
     * @return A hex <code>String</code> representing the MD5 hash of the input.
     */
    public static String hexMD5(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // differently configured hosts.
        byte[] bytes = md.digest(input.getBytes());
        return DatatypeConverter.printHexBinary(bytes).toLowerCase();
    }

    public static String escapeMQLWhereParameters(String str) {
        // Each single quote is prefixed with a backslash; backslashes already present are left as
        // they are.
        return str.replaceAll("'", "\\\\'");
    }

    public static String getEnvType(Matrix matrix) {
        Logger log = LoggerFactory.getLogger(Util.class);
        try {
            // Academia is checked before cloud, so an environment reporting both is classed as
            // ACADEMIA.
            if (EnvPropertyUtil.isAcademia(matrix.getContext())) {
                return "ACADEMIA";
            }
            if (EnvPropertyUtil.isCloud(matrix.getContext())) {
                return "ONCLOUD";
            }
            return "ONPREMISE";
        } catch (Exception e) {
            log.error("Cannot determined Env setup : ", e);
            // Any failure while reading the environment falls back to ONCLOUD.
            return "ONCLOUD";
        }
    }

    public static boolean isNotNullAndNotEmpty(String string) {
        // Whitespace-only strings count as empty here, unlike nvl which only checks for zero
        // length.
        if (null != string && !string.trim().isEmpty()) {
            return true;
        }
        return false;
    }
}
