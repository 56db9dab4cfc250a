package com.lanvebex.i3dx.util;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Small helpers shared by the scripting and content parts: fresh ids and the loggers given to scripts.
 */
public final class ToolBox {

    private ToolBox() {
    }

    /** A new unique id: 32 upper-case hexadecimal digits. */
    public static String genUUID() {
        // Removing the four dashes leaves 32 digits. Locale.ROOT keeps A to F as upper case under
        // any default locale.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    /** The logger of one script, keyed by its name and version. */
    public static XLogger getLogger(String name, String version) {
        // Name and version are joined with dots. A dot inside either one adds a level to the
        // logger name.
        return XLoggerFactory.getXLogger("script." + name + "." + version);
    }

    /** Logs a script's message at the named level (trace, debug, info, warn or error; info otherwise). */
    public static void log(XLogger logger, String level, String message) {
        // A null level logs at info. Locale.ROOT avoids locale-specific case rules when matching,
        // and "warning" is taken as warn.
        switch (level == null ? "" : level.toLowerCase(Locale.ROOT)) {
        case "trace":
            logger.trace(message);
            break;
        case "debug":
            logger.debug(message);
            break;
        case "warn":
        case "warning":
            logger.warn(message);
            break;
        case "error":
            logger.error(message);
            break;
        default:
            logger.info(message);
        }
    }
}
