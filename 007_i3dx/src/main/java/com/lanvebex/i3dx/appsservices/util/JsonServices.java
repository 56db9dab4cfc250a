package com.lanvebex.i3dx.appsservices.util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JsonServices {

	
	/**
	 * Shared factory built with no configuration.
	 */
	public static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(null);
	
	/**
	 * Convert a JsonArray containing only String value to a List of String
	 * 
	 * @param json
	 * @return
	 */
	public List<String> convertToListString(JsonArray json){
		// getValuesAs throws ClassCastException if any element is not a JSON string.
		return json.getValuesAs(JsonString.class).stream().map((s) -> s.getString()).collect(Collectors.toList());
	} 
	
	/**
	 * import a Json Array from a strings
	 * 
	 * @param jsonStr  a String serialized from Json Array
	 * @return
	 */
	public JsonArray readArray(final String jsonStr) {
		JsonArray result = null;
		// The reader is closed by try-with-resources. Malformed input, or content that is not an
		// array, throws instead of returning null.
		try (JsonReader reader = Json.createReader(new StringReader(jsonStr))) {
			result = reader.readArray();

		}
		return result;
	}
	

	/**
	 * import a Json Object from a strings
	 * 
	 * @param jsonStr  a String serialized from Json Object
	 * @return
	 */
	public JsonObject readObject(final String jsonStr) {
		JsonObject result=null;
		try (JsonReader reader = Json.createReader(new StringReader(jsonStr))) {
			result = reader.readObject();
		}
		return result;
	}
	
	
	/**
	 * Convert an array of String to JsonArray
	 * 
	 * @param jsonstr
	 * @return
	 */
	  public static JsonArray jsonArray( String [] jsonstr ){
	           return jsonArray( Stream.of( jsonstr )) ;
	  }
	  
	/**
	 * Convert a Stream of String to JsonArray
	 * 
	 * @param jsonstr
	 * @return
	 */
	  public static JsonArray jsonArray( Stream<String> jsonstr ){
		    // An empty stream gives an empty array. A null element makes JsonArrayBuilder.add
		    // throw.
		    return jsonstr.collect( jsonFactory::createArrayBuilder, JsonArrayBuilder::add,  JsonArrayBuilder::add).build() ;		    
	  }
	
	


}
