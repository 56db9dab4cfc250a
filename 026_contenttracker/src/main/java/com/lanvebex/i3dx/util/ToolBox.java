package com.lanvebex.i3dx.util;

import java.util.Locale;
import java.util.UUID;

/**
 * Shared helpers of the i3dx code. This copy holds only what 026_contenttracker calls
 * (the full ToolBox is written in 001_com's module; the two are to be merged into one).
 */
public final class ToolBox {

    private ToolBox() {
    }

    /**
     * A new identifier: 32 upper-case hex digits (a random UUID without dashes), the form of the
     * kernel's physical ids, so it fits the 32-character id columns and reads as a base-16 number.
     */
    public static String genUUID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
