/*
 * Helpers for the registry controller. They test trimmed, case-insensitive list membership and map
 * a service id through two fixed tables to a primary family name and an optional secondary name.
 * They also serialize the nested platform, service and url map into a JSON array string.
 */
package com.lanvebex.i3dx.rest.registryservices.util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegistryMappingUtil {
	
	
	
	/**
	 * Compares both sides trimmed and case-insensitively and stops at the first hit; an empty list
	 * gives false.
	 */
	public static boolean containIgnoreCase(List<String> valueList, String value) {
		for(String valueInList : valueList) {
			if(valueInList.trim().equalsIgnoreCase(value.trim())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * When the id matches a registered name, that name's own spelling is mapped, so id "SPACE"
	 * with names ["Space"] gives "3DSPACE", and an unlisted "foo" comes back as "foo".
	 */
	public static String mapToServiceFamilyName(String serviceId, List<String> serviceNames) {
		for(String serviceName :  serviceNames) {
			if(serviceName.trim().equalsIgnoreCase(serviceId.trim())) {
				return findServiceFamilyName(serviceName);
			}
		}
		return findServiceFamilyName(serviceId);
	}
		
		
	/**
	 * Same trimmed, case-insensitive test as containIgnoreCase with the arguments in the other
	 * order.
	 */
	public static boolean countainIgnireCase(String value, List<String> valueList) {
		
		for(String valueInList : valueList) {
			if(valueInList.trim().equalsIgnoreCase(value.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lookup is on the uppercased id, so "space" and "Space" both give "3DSPACE"; unlisted ids are
	 * returned as given, with their original case.
	 */
	private static String findServiceFamilyName(String serviceId) {

		String name;
		switch (serviceId.toUpperCase()) {
		case "SPACE":
			
			name = "3DSPACE";
			break;
		case "SWYM":
			name =  "3DSWYM";
			break;
		case "RTC":
			name =  "3DMESSAGING";
			break;
		case "3DPASSPORT":
			name =  "3DPASSPORT";
			break;
		case "TAGGER":
			name =  "6WTAG";
			break;
		case "DRIVE":
			name =  "3DDrive";
			break;
		case "EBOM":
			name =  "3DEBOM";
			break;
		case "GLOBE":
			name =  "GLOBE";
			break;
		case "MARKETPLACE":
			name =  "MPDataMgt";
			break;
		case "GEOSERVICE":
			name =  "GEOSERVICE";
			break;
		case "SPACONTENTOPTIMIZER":
			name =  "SPAContentOptimizer";
			break;
		case "COMMENT":
			name =  "3DCOMMENT";
			break;
		case "MYSOLIDWORKS":
			name =  "mysolidworks";
			break;
		case "HPC":
			name =  "3DComputeOrchestration";
			break;
		default:
			name = serviceId;
		}
		
		return name;
	}
	
	/**
	 * Returns "" rather than null for unlisted ids, which is why callers test for an empty result
	 * before adding a second key.
	 */
	public static String findServiceFamilyNameExtention(String serviceId) {
		String secondary = "";
		switch (serviceId.toUpperCase()) {
		case "SEARCH":
			secondary =  "3DSEARCH";
			break;
		case "3DSEARCH":
			secondary =  "3DSEARCH";
			break;
		case "PASSPORT":
			secondary =  "3DPASSPORT";
			break;
		case "DASHBOARD":
			secondary =  "3DDASHBOARD";
			break;
		case "NOTIFICATION":
			secondary =  "3DNotifications";
			break;
		case "X_3DPLAN":
			secondary =  "3DPLAN";
			break;
		case "MYAPPS":
			secondary =  "3DCOMPASS";
			break;
		case "MESSAGING":
			secondary =  "3DMESSAGING";
			break;
		case "3DMESSAGING":
			secondary =  "3DMESSAGING";
			break;
		case "DESIGN":
			secondary =  "3DDesign";
			break;
		case "3DDESIGN":
			secondary =  "3DDesign";
			break;
		case "ONEPART":
			secondary =  "OnePart";
			break;
		}
		
		return secondary;
	}
	
	/**
	 * Produces [{"id":platform,"services":[{"id":key,"url":...}]}]; for example
	 * {"OnPremise":{"3DSPACE":{"url":"u"}}} gives
	 * [{"id":"OnPremise","services":[{"id":"3DSPACE","url":"u"}]}]. Each service value must be a
	 * map with a non-null "url", and entries follow each map's own iteration order.
	 */
	public static String hydrateToJsonString(Map<String, Object> result) {
		
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		
	    for (Map.Entry<String, Object> entryPlatform : result.entrySet()) {
	    	
	    	String platformKey = entryPlatform.getKey();
	    	
	    	JsonObjectBuilder platformEntity = Json.createObjectBuilder();
	    	
	    	JsonArrayBuilder services = Json.createArrayBuilder();
	    	Map<String, Object> mapServices = (Map<String, Object>) entryPlatform.getValue(); 
	    	for (Map.Entry<String, Object> entryService : mapServices.entrySet()) {
		    	String serviceKey = entryService.getKey();
		    	Map<String, Object> innerServices = (Map<String, Object>) entryService.getValue(); 
		    	
		    	JsonObjectBuilder serviceEntity = Json.createObjectBuilder();
		    	serviceEntity.add("id", serviceKey);
		    	serviceEntity.add("url", innerServices.get("url").toString());
		    	services.add(serviceEntity.build());
	    	}
	    	JsonArray arrayService =  services.build();
	    	
	    	platformEntity.add("id", platformKey);
	    	platformEntity.add("services", arrayService);
	      
	    	arrayBuilder.add(platformEntity.build());
	    }
	    
		return arrayBuilder.build().toString();
	}
}
