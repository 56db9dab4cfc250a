/*
 * Checks that a user compass preference string is at most 1024 characters and parses as a JSON
 * object, throwing JsonException otherwise.
 */
package com.lanvebex.i3dx.compassservices.util;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

public class UserCompassPreferenceValidator {
    public static void validate(String preference) {
        // A null preference throws NullPointerException here; a string of exactly 1024 characters
        // still passes.
        if (preference.toString().length() > 1024) {
            throw new JsonException("The given user compass preference is oversized, please make sure that it's smaller than 1024 caracters");
        }
        
        try {
            JsonReader reader = Json.createReader(new StringReader(preference));

            // readObject also rejects a top-level array or scalar, so that fails like malformed
            // text.
            JsonObject object = reader.readObject();
        } catch(Exception e) {
            throw new JsonException("The given user compass preference format error : " + preference);
        }
    }
}
