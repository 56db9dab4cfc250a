/*
 * Turns one line of history text into a HistoryEvent. First, parse picks a handler by substring.
 * The handler pulls out each value as the space-separated token that follows a marker word.
 * makeMessage then assembles the readable message from those values. findDate reads the three
 * tokens after "time:" and rewrites them in the DateFormatUtil generic format, which HistoryEvent
 * then parses. A line that matches no handler, or a modify line without "Email Address:", yields
 * null instead of an exception.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.model.HistoryEvent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.DateFormatUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryEventUtil {

    private static final Logger logger = LoggerFactory.getLogger(HistoryEvent.class);

    /**
     * The checks run in this order, so any line containing "modify" goes to parseModifyAttribute
     * even if it also contains connect or change-name text. Null or empty text returns null
     * without logging. Unmatched text logs an error and returns null.
     */
    public static HistoryEvent parse(String text) {
        HistoryEvent historyEvent = null;
        if (text != null && !text.isEmpty()) {
            if (text.contains("modify")) {
                historyEvent = parseModifyAttribute(text);
            } else if (text.contains("connect Has Members from Computing Environment")) {
                historyEvent = parseConnect(text);
            } else if (text.contains("change name")) {
                historyEvent = parseModifyName(text);
            } else {
                logger.error("Unrecognized type when parsing to HistoryEvent of {}", text);
                return null;
            }
            logger.debug("Parsing to HistoryEvent of {}, to {}", text, historyEvent);
        }

        return historyEvent;
    }

    public static HistoryEvent parseModifyAttribute(String text) {
        HistoryEvent historyEvent = new HistoryEvent();

        // Process the text and store the needed information in the variable tmp
        Map<String, String> tmp = new HashMap<String, String>();
        historyEvent.setType(HistoryEvent.Type.MODIFY_EMAIL);

        // Only email changes are handled. The new value is the token after "Address:" and the old
        // value is the token after "was:". For example, "modify Email Address: a@b was: c@d" gives
        // new a@b and old c@d.
        if (text.contains("modify") && text.contains("Email Address:")) {
            tmp.put("attribute", "Email Address");
            tmp.put("newValue", findWordAfter(text, "Address:"));
            tmp.put("oldValue", findWordAfter(text, "was:"));

            historyEvent = makeEvent(HistoryEvent.Type.MODIFY_EMAIL, text, tmp);
        } else {
            historyEvent = null;
        }

        return historyEvent;
    }

    public static HistoryEvent parseModifyName(String text) {
        HistoryEvent historyEvent = new HistoryEvent();

        // Process the text and store the needed information in the variable tmp
        Map<String, String> tmp = new HashMap<String, String>();
        historyEvent.setType(HistoryEvent.Type.MODIFY_NAME);

        if (text.contains("change name")) {
            // Each value is the token after its marker, or null if the marker is absent or is the
            // last token. makeMessage simply leaves out the null parts.
            tmp.put("newValue", findWordAfter(text, "name:"));
            tmp.put("oldValue", findWordAfter(text, "was:"));
            tmp.put("author", findWordAfter(text, "user:"));

            historyEvent = makeEvent(HistoryEvent.Type.MODIFY_NAME, text, tmp);
        } else {
            historyEvent = null;
        }

        return historyEvent;
    }

    public static HistoryEvent parseConnect(String text) {
        HistoryEvent historyEvent = new HistoryEvent();

        // Process the text and store the needed information in the variable tmp
        Map<String, String> tmp = new HashMap<String, String>();
        historyEvent.setType(HistoryEvent.Type.INVITED_ON_NEW_TENANT);

        if (text.contains("connect Has Members from Computing Environment")) {
            // The environment is the first token after a word equal to "Environment", ignoring
            // case. In the matched phrase, that is the word directly following it.
            tmp.put("environment", findWordAfter(text, "Environment"));
            tmp.put("author", findWordAfter(text, "user:"));

            historyEvent = makeEvent(HistoryEvent.Type.INVITED_ON_NEW_TENANT, text, tmp);
        } else {
            historyEvent = null;
        }

        return historyEvent;
    }

    public static String findDate(String text) {
        // Expects a date, a time and an AM/PM marker after "time:". The three tokens are joined
        // with spaces and passed to makeDate. Fewer than three tokens gives null, and HistoryEvent
        // then receives a null date string.
        List<String> dates = findNWordsAfter(text, "time:", 3);
        if (dates != null) {
            return makeDate(String.join(" ", dates));
        }
        return null;
    }

    public static HistoryEvent makeEvent(HistoryEvent.Type type, String text, Map<String, String> tmp) {
        String message = makeMessage(type, tmp);
        String date = findDate(text);

        return new HistoryEvent(type, date, message);

    }

    public static String makeDate(String text) {
        // This is a 12-hour pattern with an AM/PM marker, and the marker is read in the JVM
        // default locale because no Locale is given. A new formatter is created on each call, so
        // no SimpleDateFormat state is shared between callers. On ParseException the stack trace
        // is printed and null is returned.
        DateFormat inputFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
        Date date = null;
        try {
            date = inputFormatter.parse(text);
            return DateFormatUtil.getGenericDateFormat().format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String makeMessage(HistoryEvent.Type type, Map<String, String> tmp) {

        StringBuilder message = new StringBuilder();

        // The type selects the opening phrase. Then " from old", " to new" and " by author" are
        // appended, each only when present. For example, MODIFY_NAME with old a, new b and author
        // c gives "Change username from a to b by c". An invitation without an environment, an
        // email change without an attribute, or any other type returns null.
        if (type == HistoryEvent.Type.INVITED_ON_NEW_TENANT) {
            if (tmp.containsKey("environment") && (tmp.get("environment") != null)) {
                message.append("Invited on ").append(tmp.get("environment"));
            } else {
                return null;
            }
        } else if (type == HistoryEvent.Type.MODIFY_EMAIL) {
            if (tmp.containsKey("attribute") && (tmp.get("attribute") != null)) {
                message.append("Change ").append(tmp.get("attribute"));
            } else {
                return null;
            }
        } else if (type == HistoryEvent.Type.MODIFY_NAME) {
            message.append("Change username");
        } else {
            return null;
        }

        if (tmp.containsKey("oldValue") && tmp.get("oldValue") != null) {
            message.append(" from ").append(tmp.get("oldValue"));
        }
        if (tmp.containsKey("newValue") && (tmp.get("newValue") != null)) {
            message.append(" to ").append(tmp.get("newValue"));
        }
        if (tmp.containsKey("author") && tmp.get("author") != null) {
            message.append(" by ").append(tmp.get("author"));
        }
        return message.toString();

    }

    public static int findIndexWord(String text, String word) {
        // Tokens come from splitting on single spaces, so repeated spaces leave empty tokens. The
        // search starts at index 1 because ++i runs before the first test, so a match in the first
        // token is never found. The first case-insensitive match after that wins. If the loop
        // never breaks, i ends at words.length and the check below returns -1.
        String[] words = text.split("[ ]");
        int i = 0;
        while (++i < words.length) {
            if (words[i].equalsIgnoreCase(word)) {
                break;
            }
        }
        if (i < words.length && words[i].equalsIgnoreCase(word)) {
            return i;
        } else {
            return -1;
        }
    }

    public static String findWordAfter(String text, String word) {
        List<String> result = findNWordsAfter(text, word, 1);
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    public static List<String> findNWordsAfter(String text, String word, int n) {
        String[] words = text.split("[ ]");
        List<String> result = new ArrayList<String>();
        int index = findIndexWord(text, word);

        if (index > -1) {
            // Requires n whole tokens after the match. For example, with ["a","time:","x","y","z"]
            // and n 3, index 1 plus 3 is 4, which is less than 5, so x, y and z are returned. With
            // one token fewer, the result is null rather than a shorter list.
            if (index + n < words.length) {
                for (int i = 0; i < n; i++) {
                    result.add(words[index + i + 1]);
                }
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
