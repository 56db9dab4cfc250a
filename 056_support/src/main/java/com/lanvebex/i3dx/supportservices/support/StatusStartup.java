/*
 * Reports today's failed startups from a JSON-lines log. StartupHistory opens a fixed log file,
 * computes today's day prefix and hands the reader to startupLogByUser, which groups today's
 * entries per user. StartupHistory then keeps only users whose entries include a "startup":"ko"
 * pair and wraps each as an object keyed by user name. It returns these with a count of such
 * users; a missing file yields BadRequest and a failure while closing the streams yields
 * Forbidden.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsservices.exception.RestException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusStartup {

    private static final Logger logger = LoggerFactory.getLogger(StatusStartup.class);



    public JsonObjectBuilder StartupHistory() throws RestException, IOException {

        File file = new File("/mnt/log/myapps/startuplog.log");

        if (file.exists()) {

            logger.debug("Path of startup file : {}", file.getAbsolutePath());

            InputStream fis = new FileInputStream(file.getAbsolutePath());
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            String timestamp = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new GregorianCalendar().getTime());
            // Keeps the first 11 characters, which in this pattern are the day, month and year
            // part. startupLogByUser cuts timestamp_hr the same way, so the log and the server
            // must format dates alike for any line to count as today's.
            timestamp = timestamp.substring(0, 11);
            logger.debug("Date of today : {}", timestamp);

            Map<String, JsonArrayBuilder> dataStartupByUser = new HashMap<>();
            dataStartupByUser = startupLogByUser(br, timestamp);

            JsonArrayBuilder jsonArrayData = Json.createArrayBuilder();
            int countldap = 0;


            // Only users with at least one ko entry are output, so countldap ends equal to the
            // number of objects in data.
            for (Map.Entry entry : dataStartupByUser.entrySet()) {
                JsonObjectBuilder jsonObjets = Json.createObjectBuilder();
                JsonArrayBuilder jabUser = (JsonArrayBuilder) entry.getValue();
                JsonArray json = jabUser.build();
                logger.debug("json Array By User : {}", json);


                // The check is a text search on the array's serialized form, so the pair matches
                // wherever it occurs among the user's entries.
                if (json.toString().contains("\"startup\":\"ko\"")==true) {
                    logger.debug("this user contains startup ko : {}", entry.getKey());
                    // Each output element is a one-key object mapping the user name to all of that
                    // user's entries for today, successful ones included.
                    jsonObjets.add((String) entry.getKey(), json);
                    jsonArrayData.add(jsonObjets);
                    logger.debug("content in JsonArrayData : {}",jsonArrayData);
                    countldap++;
                }


            }

            try {

                fis.close();
                isr.close();
                br.close();

            } catch (IOException e) {
                logger.error("Problem during the closure of BufferReader : {}", e);
                throw new RestException("Problem during the closure of BufferReader", RestException.errorRest.Forbidden);
            }

            JsonObjectBuilder jsonObj = Json.createObjectBuilder();

            jsonObj.add("name", "status startup");
            jsonObj.add("data", jsonArrayData);
            jsonObj.add("countUserKo", countldap);

            return jsonObj;

        } else {
            logger.error("The file startup.log was not found.");
            throw new RestException("The file startup.log was not found", RestException.errorRest.BadRequest);

        }


    }


    /**
     * Reads every remaining line and skips blank ones. Every other line must be one JSON object
     * with string fields timestamp_hr and user; otherwise parsing or getString throws and the
     * exception propagates.
     */
    public HashMap<String, JsonArrayBuilder> startupLogByUser(BufferedReader br, String timestamp) throws IOException {

        JsonArrayBuilder jsonArray;
        String lineFileLog;
        String user, dateInLineFileLog;
        HashMap<String, JsonArrayBuilder> startupLog = new HashMap<>();

        while ((lineFileLog = br.readLine()) != null) {

            logger.debug("Content by Line : {}", lineFileLog);

            if (!lineFileLog.isEmpty()) {
                JsonReader reader = Json.createReader(new StringReader(lineFileLog));
                JsonObject json = reader.readObject();
                reader.close();

                dateInLineFileLog = json.getString("timestamp_hr");
                // A timestamp_hr shorter than 11 characters makes substring throw.
                dateInLineFileLog = dateInLineFileLog.substring(0, 11);
                logger.debug("dateInLineFileLog : {}",dateInLineFileLog);
                user = json.getString("user");
                logger.debug("user : {}",user);

                // Lines from other days are dropped. Today's lines are appended to the user's
                // builder in file order, so two lines for the same user give one array with both
                // objects.
                if (dateInLineFileLog.equals(timestamp)) {
                    if (startupLog.containsKey(user) == true) {
                        jsonArray = Json.createArrayBuilder();
                        // add appends to the existing builder and returns it, so put stores that
                        // same builder again.
                        startupLog.put(user, startupLog.get(user).add(json));
                        logger.debug("content Startup File of Today: {}",startupLog.get(user));
                    } else {
                        jsonArray = Json.createArrayBuilder();
                        jsonArray.add(json);
                        startupLog.put(user, jsonArray);
                        logger.debug("first content for user : {}", startupLog.get(user));
                    }
                }
            }
        }
        return startupLog;
    }
}
