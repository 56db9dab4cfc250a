/*
 * Converts a map of modeler name to FiltersData to and from a JSON array of {modelerName, filters:
 * [{rootId, compiledForm}]}. Only each root's "configuration" filter is carried: reading stores
 * compiledForm under that category, and writing reads it back. For example,
 * [{"modelerName":"M","filters":[{"rootId":"R","compiledForm":"C"}]}] becomes M mapped to a
 * FiltersData whose root R has configuration C.
 */
package com.lanvebex.i3dx.completion.scripting;

import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.internal.FiltersDataImpl;
import com.lanvebex.i3dx.mql.scripting.Serializer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationSerializer implements Serializer<Map<String, FiltersData>> {

	private static String MODELER_NAME = "modelerName";
	private static String VALCONFIG = "filters"; 
	private static String ROOTID = "rootId";
	private static String COMPILEDFORM = "compiledForm";
	
	private static JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
	private static JsonReaderFactory readerFactory = Json.createReaderFactory(null);
	
	@Override
	public Map<String, FiltersData> deserialize(String value) {
		// Null input gives null, and input that is not a JSON array makes readArray throw.
		if (null == value) return null;
		JsonReader reader = readerFactory
				.createReader(new StringReader(value.toString()));
		JsonArray array = reader.readArray();
		reader.close();
		if (null == array) return null;
		Map<String, FiltersData> res = new HashMap<>();
		for(JsonObject modelerFiltersObj : array.getValuesAs(JsonObject.class)) {
			String modelerName = modelerFiltersObj.getString(MODELER_NAME);
			JsonArray filtersArray = modelerFiltersObj.getJsonArray(VALCONFIG);
			List<JsonObject> filters = filtersArray.getValuesAs(JsonObject.class);
			// If the array repeats a modelerName, the later entry replaces the earlier one.
			res.put(modelerName, createFiltersData(filters));
		}
		return res;
	}
	
	private FiltersData createFiltersData(List<JsonObject> filters) {
		Map<String, Map<String, String>> map = new HashMap<>();
		for(JsonObject rootIdAndValconfig : filters) {
			String rootId = rootIdAndValconfig.getString(ROOTID);
			String compiledform = rootIdAndValconfig.getString(COMPILEDFORM);
			Map<String, String> filterv = new HashMap<>();
			filterv.put("configuration", compiledform);
			// A repeated rootId keeps only its last compiledForm.
			map.put(rootId, filterv);
		}
		return new FiltersDataImpl(map);
	}

	@Override
	public String serialize(Map<String, FiltersData> filtersMap) {
		JsonArrayBuilder arr= builderFactory.createArrayBuilder();
		// Output order follows the map's iteration order. Each root contributes only its
		// configuration filter, so any other category it holds is dropped.
		filtersMap.forEach((modelerName, filtersData) -> {
			JsonObjectBuilder modelerNameAndValconfig= builderFactory.createObjectBuilder();
			JsonArrayBuilder arrValconfig = builderFactory.createArrayBuilder();
			filtersData.getRoots().forEach(rootId -> {
				JsonObjectBuilder rootIdAndCompiledform = builderFactory.createObjectBuilder();
				rootIdAndCompiledform.add(ROOTID, rootId);
				// If getFilter returns null for a root, add throws NullPointerException, because
				// JsonObjectBuilder rejects null string values.
				rootIdAndCompiledform.add(COMPILEDFORM, filtersData.getFilter(rootId, "configuration"));
				arrValconfig.add(rootIdAndCompiledform);
			});

			modelerNameAndValconfig.add(MODELER_NAME, modelerName);
			modelerNameAndValconfig.add(VALCONFIG, arrValconfig);
			arr.add(modelerNameAndValconfig);
		});
		return arr.build().toString();
	}

}
