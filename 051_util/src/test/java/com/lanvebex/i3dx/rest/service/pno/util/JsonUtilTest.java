/*
 * Pins how JsonUtil handles null. StringNull turns null into the text null and leaves the empty
 * string alone, and isNull holds for null but not for the empty string.
 */
package com.lanvebex.i3dx.rest.service.pno.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JsonUtilTest {

    @Test
    void nullBecomesTheTextNullAndEmptyStaysEmpty() {
        assertEquals("null", JsonUtil.StringNull(null));
        assertEquals("", JsonUtil.StringNull(""));
        assertTrue(JsonUtil.isNull(null));
        assertFalse(JsonUtil.isNull(""));
    }
}
