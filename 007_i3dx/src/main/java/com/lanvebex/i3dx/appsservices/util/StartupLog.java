package com.lanvebex.i3dx.appsservices.util;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class to build a JsonObject log with the startup or error message
 *
 */

public class StartupLog {
    private static final Logger logger = LoggerFactory.getLogger(StartupLog.class);

    /**
     * Build a String from a Json containing the user, time , start up situation and error message
     * Used for web service return value
     *
     * @param userId
     * @param str
     * @param errorMsg
     * @return
     */
    public String saveLog(String userId, String str, String errorMsg) {
        // Uses the JVM default locale and time zone, so the month abbreviation follows the server
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
        // JsonObjectBuilder.add rejects null values, so userId, str and errorMsg must all be
        // non-null.
        jsonObjectBuilder.add("user", userId);
        jsonObjectBuilder.add("timestamp_hr", dateFormat.format(new Date()));
        jsonObjectBuilder.add("startup", str);
        jsonObjectBuilder.add("errorMessage", errorMsg);
        String jsonStartup = jsonObjectBuilder.build().toString();
        logger.debug(jsonStartup);
        return jsonStartup;
    }
}
