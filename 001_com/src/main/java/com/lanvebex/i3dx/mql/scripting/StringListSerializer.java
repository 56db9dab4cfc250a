/*
 * Turns a list of strings into JSON array text and back; for example, the list a, b becomes
 * ["a","b"], and null maps to null both ways.
 */
package com.lanvebex.i3dx.mql.scripting;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class StringListSerializer implements Serializer<List<String>> {

    @Override
    public List<String> deserialize(String data) {
        if (null == data) {
            return null;
        }
        JsonReader reader = Json.createReader(new StringReader(data.toString()));
        // readArray fails if the text is not a JSON array.
        JsonArray fileStream = reader.readArray();
        reader.close();

        // The element type is not checked here; a number or nested value fails with
        // ClassCastException only when the loop reads it.
        List<JsonString> values = fileStream.getValuesAs(JsonString.class);

        ArrayList<String> list = new ArrayList<>(values.size());
        for (JsonString value : values) {
            list.add(value.getString());
        }

        return list;
    }

    @Override
    public String serialize(List<String> list) {
        if (null == list) {
            return null;
        }

        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (String string : list) {
            builder.add(string);
        }

        return builder.build().toString();
    }

}
