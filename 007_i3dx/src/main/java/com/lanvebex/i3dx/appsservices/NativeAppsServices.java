/*
 * Validates native-app script paths and maintains a JSON object, kept as a string, that maps
 * script slots named by NativeAppsScriptsKey to paths. Each addOrUpdate method parses the stored
 * string with serializeJsonString and copies it into a new builder with generateBuilderFromObject.
 * It then sets one key and serializes the result. Callers therefore pass in the previous string
 * and store the returned one.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeAppsServices {
	
	public static final Logger logger = LoggerFactory.getLogger(NativeAppsServices.class);

	/**
	 * A blank path is accepted because it means clearing the slot. Any other path must pass the
	 * Windows batch-file check in Util. The path must be non-null, since trim is called on it.
	 */
	public static boolean isValidPath(String path) {
		if(path.trim().isEmpty()) {
			logger.debug("path is empty, intend to re-initialize path to empty");
			return true;
		} else if (Util.isValidWindowBatchFile(path)) {
			logger.debug("Native apps script has a valid path : {}", path);
			return true;
		}
		logger.debug("Given native apps script is not an valid path : {}", path);
		return false;
	}

	/**
	 * Same rule as isValidPath, but the non-blank case is checked against Util's Unix script rule.
	 */
	public static boolean isValidPathLinux(String path) {
		if(path.trim().isEmpty()) {
			logger.debug("path is empty, intend to re-initialize path to empty");
			return true;
		} else if (Util.isValidUnixScriptFile(path)) {
			logger.debug("Native apps linux script has a valid path : {}", path);
			return true;
		}
		logger.debug("Given native apps linux script is not an valid path : {}", path);
		return false;
	}
	
	public static String addOrUpdateBeforeLaunchScript(String nativeAppsJSONScripts, String path) {
		JsonObjectBuilder builder = generateBuilderFromObject(serializeJsonString(nativeAppsJSONScripts));
    	// Adding a name the builder already holds replaces its value. For example,
    	// {"BEFORE_LAUNCH":"a.bat"} with path b.bat becomes {"BEFORE_LAUNCH":"b.bat"}, and other
    	// keys are kept.
    	builder.add(NativeAppsScriptsKey.BEFORE_LAUNCH.name(), path);
    	return builder.build().toString();
	}

	public static String addOrUpdateBeforeLaunchScriptLinux(String nativeAppsJSONScripts, String path) {
		JsonObjectBuilder builder = generateBuilderFromObject(serializeJsonString(nativeAppsJSONScripts));
		builder.add(NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name(), path);
		return builder.build().toString();
	}

	public static String addOrUpdateBeforeInstallationScript(String nativeAppsJSONScripts, String path) {
		JsonObjectBuilder builder = generateBuilderFromObject(serializeJsonString(nativeAppsJSONScripts));
    	builder.add(NativeAppsScriptsKey.BEFORE_INSTALLATION.name(), path);
    	return builder.build().toString();
	}

	public static String addOrUpdateBeforeInstallationScriptLinux(String nativeAppsJSONScripts, String path) {
		JsonObjectBuilder builder = generateBuilderFromObject(serializeJsonString(nativeAppsJSONScripts));
		builder.add(NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name(), path);
		return builder.build().toString();
	}

	public static String addOrUpdateAfterInstallationScript(String nativeAppsJSONScripts, String path) {
		JsonObjectBuilder builder = generateBuilderFromObject(serializeJsonString(nativeAppsJSONScripts));
    	builder.add(NativeAppsScriptsKey.AFTER_INSTALLATION.name(), path);
    	return builder.build().toString();
	}

	public static String addOrUpdateAfterInstallationScriptLinux(String nativeAppsJSONScripts, String path) {
		JsonObjectBuilder builder = generateBuilderFromObject(serializeJsonString(nativeAppsJSONScripts));
		builder.add(NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name(), path);
		return builder.build().toString();
	}
	
	/**
	 * Returns an empty object for null, blank or unparseable input. A corrupt stored value is
	 * therefore logged and overwritten on the next update instead of blocking it.
	 */
	public static JsonObject serializeJsonString(String jsonString){
		if (null == jsonString || jsonString.trim().isEmpty()) {
			return Json.createObjectBuilder().build();
		}
		try (JsonReader jsonReader = Json.createReader(new StringReader(jsonString))) {
			return jsonReader.readObject();
		} catch(Exception e) {
			logger.error("Failed to parse JsonString found from Computing Environment : {}", jsonString);
		}
		return Json.createObjectBuilder().build();
	}
	
	/**
	 * Copies entries with getString, so every value in the stored object must be a JSON string.
	 * Any other value type throws ClassCastException, which nothing here catches.
	 */
	private static JsonObjectBuilder generateBuilderFromObject(JsonObject object) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		for(Map.Entry<String, JsonValue> entry : object.entrySet()) {
			builder.add(entry.getKey(), object.getString(entry.getKey()));
		}
		return builder;
	}
	
	/**
	 * The constant names are written verbatim as JSON keys, so renaming one stops existing stored
	 * values from matching.
	 */
	public enum NativeAppsScriptsKey {
		BEFORE_LAUNCH,
		BEFORE_LAUNCH_LINUX,
		BEFORE_INSTALLATION,
		BEFORE_INSTALLATION_LINUX,
		AFTER_INSTALLATION,
		AFTER_INSTALLATION_LINUX
	}
}
