package com.lanvebex.i3dx.appsservices.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/** String helpers of the apps services: HTML escaping for mails and notifications, e-mail checks, list parsing. */
public final class StringUtil {

    /**
     * Domain labels start and end with a letter or digit, and the last label has at least two
     * letters, so "x@localhost" fails for want of a dot.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");
    /**
     * Exactly one '@', with no blanks anywhere.
     */
    private static final Pattern EMAIL_LAX = Pattern.compile("^[^@\\s]+@[^@\\s]+$");
    /**
     * Matches <br>, <br/> and <BR />; all of them come out as "<br>" in escapeBRSafe.
     */
    private static final Pattern BR = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Strict address check: local part, '@', dotted domain ending in a top-level name. */
    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /** Lax address check: one '@' with text and no blanks on each side. */
    public static boolean isValidEmailLax(String s) {
        return s != null && EMAIL_LAX.matcher(s).matches();
    }

    /** HTML-escapes text put in mails and notifications. */
    public static String escape(String s) {
        if (s == null) {
            return null;
        }
        // The length is only a starting capacity; each entity makes the text longer.
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reverses {@link #escape(String)}. */
    public static String unescape(String s) {
        if (s == null) {
            return null;
        }
        // "&amp;" is turned back last, so the escaped text "&amp;lt;" gives "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    /** Escapes like {@link #escape(String)} but keeps the line breaks (&lt;br&gt;) of the text. */
    public static String escapeBRSafe(String s) {
        if (s == null) {
            return null;
        }
        // Limit -1 keeps trailing empty parts, so a text ending in <br> keeps that break.
        String[] parts = BR.split(s, -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append("<br>");
            }
            sb.append(escape(parts[i]));
        }
        return sb.toString();
    }

    /** Replaces the line breaks of a one-line text by blanks. */
    public static String cleanNl(String s) {
        // Blanks around a run of breaks collapse into one blank: "Two\r\n lines" gives "Two
        // lines".
        return s == null ? null : s.replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }

    /** Search text put between quotes in MQL where clauses: no quote or backslash, trimmed, never null. */
    public static String sanitizeQuery(String s) {
        return s == null ? "" : s.replaceAll("[\"\\\\]", "").trim();
    }

    /** Splits on the separator; empty entries are dropped, an empty or null text gives an empty list. */
    public static List<String> stringParser(String s, String separator) {
        List<String> list = new ArrayList<>();
        if (s == null) {
            return list;
        }
        // The separator is quoted so "." or "|" split literally. Empty parts are dropped, so
        // "A,,B" gives [A, B] and "" gives an empty list.
        for (String part : s.split(Pattern.quote(separator))) {
            if (!part.isEmpty()) {
                list.add(part);
            }
        }
        return list;
    }

    /** Joins the values with the separator. */
    public static String dumpSet(Collection<String> values, String separator) {
        // A null collection throws NullPointerException; a null element is written as "null".
        return String.join(separator, values);
    }
}
