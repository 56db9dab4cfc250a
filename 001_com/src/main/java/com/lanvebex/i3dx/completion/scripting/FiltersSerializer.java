/*
 * Converts a map of modeler name to FiltersData to and from a JSON array whose filter objects each
 * hold rootId plus any number of category keys, with configurations as string values. Reading
 * turns every key other than rootId into a category of that root. Writing puts every category of a
 * root back as a key beside rootId. So {"rootId":"R","a":"X","b":"Y"} round-trips as root R with
 * categories a and b, under the same modelerName and filters wrapper as the configuration format.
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
import java.util.stream.Collectors;

public class FiltersSerializer implements Serializer<Map<String, FiltersData>> {

	private static String MODELER_NAME = "modelerName";
	private static String VALCONFIG = "filters"; 
	private static String ROOTID = "rootId";

	private static JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
	private static JsonReaderFactory readerFactory = Json.createReaderFactory(null);

	@Override
	public Map<String, FiltersData> deserialize(String value) {
		if (null == value) return null;
		JsonReader reader = readerFactory
				.createReader(new StringReader(value));
		// Input that is not a JSON array makes readArray throw; null input returned null above.
		JsonArray arr = reader.readArray();
		List<JsonObject> modelerFiltersObjs = arr.getValuesAs(JsonObject.class);
		reader.close();

		//Create Map: <modelerName, filtersData>
		Map<String, FiltersData> res = new HashMap<>();
		for(JsonObject modelerFiltersObj : modelerFiltersObjs) {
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
		//create map<rootId, map<category, configuration>>
		for(JsonObject rootIdAndValconfig : filters) {
			String rootId = rootIdAndValconfig.getString(ROOTID);			
			// Every key except rootId becomes a category, and getString requires each of those
			// values to be a JSON string. Because a JSON object's keys are unique, toMap never
			// meets a duplicate.
			Map<String, String> filterv = rootIdAndValconfig.keySet().stream()
					.filter(key -> !key.equals(ROOTID))
					.collect(Collectors.toMap(category -> category, rootIdAndValconfig::getString)); 
			// A repeated rootId keeps only its last set of categories.
			map.put(rootId, filterv);
		}
		//rootId: one filter: dic(key=category: value=configuration) 
		return new FiltersDataImpl(map);
	}

	@Override
	public String serialize(Map<String, FiltersData> filtersMap) {
		JsonArrayBuilder arr= builderFactory.createArrayBuilder();
		filtersMap.forEach((modelerName, filtersData) -> {
			JsonObjectBuilder modelerNameAndValconfig= builderFactory.createObjectBuilder();
			JsonArrayBuilder arrValconfig = builderFactory.createArrayBuilder();
			filtersData.getRoots().forEach(rootId -> {
				JsonObjectBuilder rootIdAndCategoryconfig = builderFactory.createObjectBuilder();
				rootIdAndCategoryconfig.add(ROOTID, rootId);

				//Map<Category, Configuration>:<key, value>

				Map<String, String> categoryconfigMap = filtersData.getFilters(rootId);

				// Each category and configuration pair becomes a key beside rootId, the reverse of
				// the rootId filtering done when reading.
				categoryconfigMap.forEach(rootIdAndCategoryconfig::add); //It will add key &value into rootIdAndCategoryconfig
				arrValconfig.add(rootIdAndCategoryconfig);
			});

			modelerNameAndValconfig.add(MODELER_NAME, modelerName);
			modelerNameAndValconfig.add(VALCONFIG, arrValconfig); 
			arr.add(modelerNameAndValconfig);
		});
		return arr.build().toString();
	}

}
