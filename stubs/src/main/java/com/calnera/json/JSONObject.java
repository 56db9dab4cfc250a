/*
 * Stand-in for the PLM framework's JSON object: the served org.json object under the framework's name (see README: stubs/).
 */
package com.calnera.json;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String json) {
        super(json);
    }
}
