/*
 * Stand-in for the VPLM administration helpers com.calnera.vplm.posmodel.VPLMAdminUtil (see README: stubs/).
 */
package com.calnera.vplm.posmodel;

import java.util.Arrays;
import java.util.regex.Pattern;

import matrix.util.StringList;

public class VPLMAdminUtil {

    public static final String TYPE_PLANT = "Plant";

    /** The parts of the text between the separators (empty parts kept); no text gives no parts. */
    public static StringList split(String text, String separator) {
        StringList out = new StringList();
        if (text != null && !text.isEmpty()) {
            out.addAll(Arrays.asList(text.split(Pattern.quote(separator), -1)));
        }
        return out;
    }
}
