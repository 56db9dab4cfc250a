/*
 * Stand-in for the PLM framework's XSSUtil: encodes text for HTML (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import matrix.db.Context;

public final class XSSUtil {

    private XSSUtil() {
    }

    public static String encodeForHTML(Context context, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#x27;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
