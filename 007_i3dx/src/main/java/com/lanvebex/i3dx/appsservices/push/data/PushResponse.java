package com.lanvebex.i3dx.appsservices.push.data;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonParsingException;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushResponse {
    private final static Logger logger = LoggerFactory.getLogger(PushResponse.class);
    private final Map<String, PushResponseUser> users;

    /**
     * PushResponse object for a response from the server
     *
     * @param json The raw json String from the server
     */
    public PushResponse(final String json) {
        logger.debug("Create PushResponse object");
        this.users = new HashMap<>();
        // Null or empty input leaves the user map empty rather than throwing.
        if (json == null || json.isEmpty()) {
            logger.warn("Response is empty");
            return;
        }

        logger.debug("Parse response");
        // Any parse or type failure is logged and swallowed. Users read before the failing entry
        // stay in the map, so a bad response can yield a partial result.
        try {
            readJSON(json);
        } catch (Exception e) {
            logger.error("Exception during JSON parsing", e);
        }
        logger.debug("Done reading response");
    }

    public Map<String, PushResponseUser> getUsers() {
        // Callers get a read-only view, so only parsing fills the map.
        return Collections.unmodifiableMap(this.users);
    }

    /**
     * Reads the JSON of the request response
     * @param json The raw json String containing the response from the server
     * @throws JsonParsingException if the response is not valid JSON
     */
    private void readJSON(final String json) throws JsonParsingException {
        JsonObject jsonObject = null;
        JsonArray usersArray = null;
        // Read JsonObject from json String.
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            jsonObject = reader.readObject();
            // A missing "users" key gives null and an empty result. A non-array value throws and
            // ends parsing.
            usersArray = jsonObject.getJsonArray("users");
        }

        if (usersArray == null) {
            return;
        }

        for (int i = 0; i < usersArray.size(); i++) {
            final JsonObject user = usersArray.getJsonObject(i);
            if (user == null) {
                continue;
            }

            final String id = user.getString("id", null);
            // A missing or non-numeric "code" falls back to 3, and a missing "msg" falls back to
            // an empty string.
            final int code = user.getInt("code", 3);
            final String msg = user.getString("msg", "");

            if (id == null || id.isEmpty()) {
                logger.warn("Read user object with null or empty id {id='{}', code='{}', msg='{}'}", id, code, msg);
                continue;
            }

            logger.debug("Read user object {id='{}', code='{}', msg='{}'}", id, code, msg);
            // With duplicate ids, the later entry replaces the earlier one.
            this.users.put(id, new PushResponseUser(id, code, msg));
        }
    }
}
