/*
 * Renders parallel arrays of entry names and date strings as one JSON object holding a "user"
 * string and a "files" array of objects with "id" and "dc" fields. Both arrays are read by the
 * same index, so the date array must be at least as long as the name array.
 */
package com.lanvebex.i3dx.service.engine;

public class DirectoryList {
    //___________________________________________________________________ Internal Data
    private String[]        _dllist;
    /**
     * Parallel to _dllist: index i holds the date text written for entry i.
     */
    private String[] _datecreatedlist;

    //___________________________________________________________________ Constructors
    public DirectoryList(String[] locations, String[] datecreatedlist) {
        _dllist = locations;
        _datecreatedlist = datecreatedlist;
    }
    //____________________________________________________________________ Methods
    public String[] getDLocationList() {return _dllist;}
    public static DirectoryList getDLList(String[] locations, String[] datecreatedlist){return new DirectoryList(locations, datecreatedlist); }
    public String getJSONFormat(String user) {
        StringBuffer json = new StringBuffer();
        // Listing of files JSON start
        json.append("{");
        // User
        json.append("\"user\":");
        // A null user is written as an empty JSON string rather than null.
        if (user == null) {
            json.append("\"\",");
        } else {
            json.append("\"" + escapeJson(user) + "\",");
        }

        // Files
        json.append("\"files\":");

        // true until the first file has been written
        boolean firstFile = true;
        json.append("[");

        // A null name skips the whole entry, including its date, and leaves firstFile unchanged,
        // so no stray comma appears; names {null,"a"} yield [{"id":"a","dc":...}].
        for (int i = 0; i < _dllist.length; i++) {
            if (_dllist[i] == null) {
                continue;
            }

            // Insert comma between each file
            if (!firstFile) {
                json.append(",");
            }
            json.append("{");
            json.append("\"id\":");
            json.append("\"" + escapeJson(_dllist[i]) + "\"");
            json.append(",");
            // Insert creation dates
            json.append("\"dc\":\"");
            if (_datecreatedlist[i] != null) {
                // Date text goes in unescaped, unlike user and id, and a null date gives "dc":"".
                json.append(_datecreatedlist[i]);
            }
            json.append("\"");
            json.append("}");

            firstFile = false;
        }

        // JSON listing end
        json.append("]");
        json.append("}");
        return json.toString();

    }

    // Escape quotes, backslashes and control characters for a JSON string value
    private static String escapeJson(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
