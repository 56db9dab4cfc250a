/*
 * Stand-in for the PLM framework's text helpers (com.calnera.apps.domain.util.StringUtil) (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import com.calnera.vplm.posmodel.VPLMAdminUtil;

import matrix.util.StringList;

public class StringUtil {

    public static StringList splitString(String text, String separator) {
        return VPLMAdminUtil.split(text, separator);
    }
}
