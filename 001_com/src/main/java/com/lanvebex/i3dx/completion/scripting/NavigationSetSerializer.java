/*
 * Reads a JSON object {modelerName, occurrences: [{pids: [...]}]} into a NavigationSetImpl, using
 * the key names of NavigationSetWithConnectionsSerializer. Writing wraps the set with an empty
 * connection set and delegates to that serializer. The written JSON therefore carries an empty
 * "connections" array, which reading ignores, so reading back what was written gives the same
 * modeler name and occurrences.
 */
package com.lanvebex.i3dx.completion.scripting;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.internal.NavigationSetImpl;
import com.lanvebex.i3dx.completion.internal.NavigationSetWithConnections;
import com.lanvebex.i3dx.completion.internal.OccurrenceImpl;
import com.lanvebex.i3dx.mql.scripting.Serializer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonString;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavigationSetSerializer implements Serializer<NavigationSet> {

    private static NavigationSetWithConnectionsSerializer navSetWithCxSerializer = new NavigationSetWithConnectionsSerializer();
    
	private static JsonReaderFactory readerFactory = Json.createReaderFactory(null);
	
	@Override
	public NavigationSet deserialize(String value) {
		if (null == value) return null;
		JsonReader reader = readerFactory
				.createReader(new StringReader(value.toString()));
		JsonObject obj = reader.readObject();
		reader.close();
		if (null == obj) return null;
		
		String modelerName = obj.getString(NavigationSetWithConnectionsSerializer.MODELER_NAME);
		JsonArray occurrencesArray = obj.getJsonArray(NavigationSetWithConnectionsSerializer.OCCURRENCES);
		// Without an occurrences array the list stays null, and null is what the navigation set
		// receives.
		List<Occurrence> occurrences = null;
		
		if (null != occurrencesArray) {
			List<JsonObject> occurrencesListJson = occurrencesArray.getValuesAs(JsonObject.class);
			occurrences = new ArrayList<>(occurrencesListJson.size());
			for(JsonObject occ : occurrencesListJson) {
				JsonArray pidsJsonArray = occ.getJsonArray(NavigationSetWithConnectionsSerializer.PIDS);
				// An occurrence without a pids array is skipped rather than added empty, so the
				// result can hold fewer occurrences than the input.
				if (null == pidsJsonArray) continue;
				
				// Every pid must be a JSON string, and pid order within an occurrence is kept.
				List<JsonString> pidsJson = pidsJsonArray.getValuesAs(JsonString.class);
				List<String> pids = new ArrayList<>(pidsJson.size());
				for (JsonString pidJson : pidsJson) {
					pids.add(pidJson.getString());
				}
				occurrences.add(new OccurrenceImpl(pids));
			}
		}
		
		return new NavigationSetImpl(modelerName, occurrences);
	}

	/**
	 * The set's modeler name and occurrences are written unchanged; only the connections are
	 * empty.
	 */
	@Override
	public String serialize(NavigationSet navSet) {
	    // Reusing serializer for NavSet with Connections. Leaving Connections empty.
		return navSetWithCxSerializer.serialize(new NavigationSetWithConnections(navSet, Collections.emptySet()));
	}
}
