/*
 * Builds and parses the JSON strings sent to and received from the agreement, order and suggestion
 * services, and reads per-language text from JSON message maps. All methods are static and share
 * only the logger. Request builders serialize a freshly built JsonObject, and parsers read one
 * whole string through a JsonReader that try-with-resources closes. Malformed input surfaces as
 * JsonParsingException, except in isValidI18nMessage, which turns it into false. Values handed to
 * the builders must be non-null, because JSON-P builders reject null with a NullPointerException.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.collections.MultiMap;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONServices {

	private final static Logger logger = LoggerFactory.getLogger(JSONServices.class);

	/**
	 * Passing null for both locales means no lookup happens, so the call checks only that the text
	 * parses as a JSON object. A null or empty value never reaches the parser and counts as valid.
	 */
	public static boolean isValidI18nMessage(String value) {
		try {
			i18nMessage(value, null, null);
			return true;
		} catch (JsonParsingException e) {
			logger.error("Error:", e);
			return false;
		}
	}

	/**
	 * Takes a JSON object keyed by language code and returns the entry for the locale's language,
	 * then the fallback's, then an empty string. For example, {"en":"Hello","fr":"Bonjour"} with
	 * locale de and fallback en gives "Hello". getString with a default also yields "" when the
	 * entry exists but is not a JSON string.
	 */
	public static String i18nMessage(final String json, final Locale locale, final Locale fallback) throws JsonParsingException {

		// Returning before the reader is created means empty input never raises a parsing error.
		if (null == json || json.isEmpty()) return "";
		
        try (JsonReader jsonReader = Json.createReader(new StringReader(json))) {
            JsonObject userJson = jsonReader.readObject();
            String str = "";
            if (locale != null) {
    			str = userJson.getString(locale.getLanguage(), "");
            }
            // The fallback is used only when the primary lookup produced nothing, including when
            // the locale was null.
            if (str.isEmpty() && fallback != null) {
            	str = userJson.getString(fallback.getLanguage(), "");
			}
            return str != null ? str : "";
        }
	}
	
	public static String selfExpAgreementBody(String locale, String companyId) throws IOException {
        JsonObject selfExpJsonBody = Json.createObjectBuilder()
                .add("language", locale)
                .add("platformId", companyId)
				.build();
		return selfExpJsonBody.toString();
	}
	
	/**
	 * Produces one map per element of the "agreements" array, in array order. Each of the five
	 * fields becomes "" when it is absent. A missing array gives an empty list, and malformed JSON
	 * throws.
	 */
	public static List<Map<String, String>> handleSelfExpAgreementList(String respBody) throws JsonParsingException {

        try (JsonReader jsonReader = Json.createReader(new StringReader(respBody))) {
            JsonObject responseJson = jsonReader.readObject();
            JsonArray agreementArray = responseJson.getJsonArray("agreements");
            List<Map<String, String>> agreements = new ArrayList<>();
            if(agreementArray != null) {
				for(int i = 0; i < agreementArray.size(); i++) {
					JsonObject agreement = agreementArray.getJsonObject(i);
					Map<String, String> mapEntry = new HashMap<>();
					// The map is added to the list before it is filled, so the list keeps one
					// entry per array element even if that map stays empty.
					agreements.add(mapEntry);
					if (agreement != null) {
						mapEntry.put("agreementId", agreement.getString("agreementId", ""));
						mapEntry.put("agreementType", agreement.getString("agreementType", ""));
						mapEntry.put("agreementApprovalStatus", agreement.getString("agreementApprovalStatus", ""));
						mapEntry.put("agreementURL", agreement.getString("agreementURL", ""));
						mapEntry.put("acceptationClause", agreement.getString("acceptationClause", ""));
					}
				}
            }
            return agreements;
        }
    }
	
	public static String getUpdateSelfExpAgreementBody(String companyId, String agreementId) throws JsonParsingException {
        JsonObject json = Json.createObjectBuilder()
                .add("platformId", companyId)
                .add("agreementId", agreementId)
                .build();
        JSONServices.logger.debug("json: {}", json);
		return json.toString();
	}
	
	/**
	 * Emits language, URLs and one entry per computing environment. Display name, selfExp,
	 * approval and linkedWU are written only for platforms; other environments get an empty
	 * displayName. Each entry carries a "processes" array of trigram/granted pairs. Array order
	 * follows the iteration order of the platforms map and of an internal HashMap, so callers must
	 * not rely on it.
	 */
	public static String suggestionsBody(Matrix context, String language, String threeDDashBoardURL, String myAppsURL,
		Map<String, ComputingEnvironment> platforms,
		MultiMap<String, License> allLicenses, DSLSInfosEnvironments dslsInfos) {

		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		
		mainBuilder.add("language", language);
		mainBuilder.add("myAppsURL", myAppsURL);
		mainBuilder.add("threeDDashBoardURL", threeDDashBoardURL);

		JsonArrayBuilder platformArrayBuilder = Json.createArrayBuilder();
		Iterator<Entry<String, ComputingEnvironment>> platFormIte = platforms.entrySet().iterator();
		while (platFormIte.hasNext()) {
			Entry<String, ComputingEnvironment> pair = platFormIte.next();
			String platform = pair.getKey();
			ComputingEnvironment env = pair.getValue();

			JsonObjectBuilder platformBuilder = Json.createObjectBuilder();
			platformBuilder.add("id", env.getName());
			platformBuilder.add("platform", env.isPlatform());
			if (env.isPlatform()) {
				platformBuilder.add("displayName", env.getDisplayName());
				platformBuilder.add("selfExp", env.isSelfExperience());
				if (env.isSelfExperience()) {
					platformBuilder.add("approval", env.isSelfExperienceApproval());
				}
				platformBuilder.add("linkedWU", env.getLinkedEnvironment());
			} else {
				platformBuilder.add("displayName", "");
			}
			JsonArrayBuilder processArrayBuilder = Json.createArrayBuilder();
			Map<String, Boolean> grantedTrigrams = new HashMap<>();
			// Recyclable DSLS licences of this platform seed the process list with granted=false.
			// Non-recyclable ones appear only if the next loop adds them.
			Map<License, DSLSLicense> licenses = dslsInfos.get(context, platform).map();
			Iterator<Entry<License, DSLSLicense>> licenseIte = licenses.entrySet().iterator();
			while (licenseIte.hasNext()) {
				Entry<License, DSLSLicense> licensePair = licenseIte.next();
				License license = licensePair.getKey();
				DSLSLicense dslsLicense = licensePair.getValue();
				if (dslsLicense.isRecyclable()) {
					grantedTrigrams.put(license.getTrigram(), false);
				}
			}
			HashSet<License> customApps = allLicenses.get(platform);
			if (customApps != null) {
				Iterator<License> customAppsIte = customApps.iterator();
				while (customAppsIte.hasNext()) {
					License license = customAppsIte.next();
					// Hydrated licences whose product is not a custom app overwrite the seed with
					// true. For example, recyclable trigrams ABC and DEF plus a hydrated ABC
					// licence give ABC:true and DEF:false.
					if (license.isHydrated() && !ProductUtil.isCustomApp(license.getProduct())) {
						grantedTrigrams.put(license.getTrigram(), true);
					}
				}
			}
			Iterator<Entry<String, Boolean>> granteTrigramesIt = grantedTrigrams.entrySet().iterator();
			while (granteTrigramesIt.hasNext()) {
				Entry<String, Boolean> pairs = granteTrigramesIt.next();
				processArrayBuilder.add(Json.createObjectBuilder().add("id", pairs.getKey()).add("granted", pairs.getValue()));
			}
			platformBuilder.add("processes", processArrayBuilder);
			platformArrayBuilder.add(platformBuilder);
		}
		mainBuilder.add("platforms", platformArrayBuilder);
		return mainBuilder.build().toString();
	}
	
	/**
	 * Wraps the service response in a code 0 / message "ok" envelope. The "suggestions" array is
	 * copied unchanged, or replaced by an empty array when absent. Parse errors propagate instead
	 * of producing an error code.
	 */
	public static String suggestions(String respBody) throws JsonParsingException {

		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

		try (JsonReader jsonReader = Json.createReader(new StringReader(respBody))) {
			JsonObject reponseJson = jsonReader.readObject();
			jsonBuilder.add("code", 0);
			jsonBuilder.add("message", "ok");

			JsonArray sugggestions = reponseJson.getJsonArray("suggestions");
			if  (sugggestions != null) {
				jsonBuilder.add("suggestions", sugggestions);
			}
			else {
				JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
				jsonBuilder.add("suggestions", arrayBuilder);
			}

			return jsonBuilder.build().toString();
		}
	}
	
	/**
	 * The arguments land in differently named fields: productName becomes productTrigram,
	 * productId becomes targetPlatformId and notify becomes approvalRequired.
	 */
	public static String selfExperienceOrder(String productName, String productId, boolean notify) {
		JsonObject jsonBody = Json.createObjectBuilder()
				.add("productTrigram", productName)
				.add("targetPlatformId", productId)
				.add("approvalRequired", notify)
				.build();
		return jsonBody.toString();
	}
	
	public static String selfExperienceOrderID(String orderId) {
		JsonObject jsonBody = Json.createObjectBuilder()
				.add("orderId", orderId)
				.build();
		return jsonBody.toString();
	}
	
	public static String storeOrderID(String jsonResponse) {
		try (JsonReader jsonReader = Json.createReader(new StringReader(jsonResponse))) {
			JsonObject reponseJson = jsonReader.readObject();
			// The single-argument getString throws NullPointerException when "orderId" is missing
			// and ClassCastException when it is not a string.
			return reponseJson.getString("orderId");
		}
	}
}
