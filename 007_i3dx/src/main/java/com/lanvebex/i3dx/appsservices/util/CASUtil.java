/*
 * Converts the attribute map returned by CAS, which has string keys and untyped values, into a map
 * keyed by the Attribute enum. It uses a fixed alias table in which several spellings collapse to
 * one attribute. It also validates user ids and gives a null-safe lookup that returns "" for
 * absent attributes.
 */
package com.lanvebex.i3dx.appsservices.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CASUtil {

		
	public enum Attribute {
		id,
		firstname,
		lastname,
		email,
		address,
		city,
		zip,
		company,
		language,
		telephone,
		country,
		title,
		ssoId,
		username,
		uuid,
		twoFaActive,
		usingDelegatedAuthentication
	}
	/**
	 * Built once in the static block and wrapped as unmodifiable, so lookups never change it.
	 */
	private static final Map<String,Attribute> mapping;
	

	static {
		Map<String,Attribute> attributeMapping = new HashMap<>();
		// The CAS key "username" fills Attribute.id, while the CAS key "userId" fills
		// Attribute.username.
		attributeMapping.put("username",Attribute.id);
		// When a map holds two spellings such as first_name and firstName, whichever one HashMap
		// iteration reaches last wins.
		attributeMapping.put("first_name",Attribute.firstname);
		attributeMapping.put("firstName",Attribute.firstname);
		attributeMapping.put("FirstName",Attribute.firstname);
		attributeMapping.put("last_name",Attribute.lastname);
		attributeMapping.put("lastName",Attribute.lastname);
		attributeMapping.put("LastName",Attribute.lastname);
		attributeMapping.put("email",Attribute.email);
		attributeMapping.put("address",Attribute.address);
		attributeMapping.put("city",Attribute.city);
		attributeMapping.put("zip",Attribute.zip);
		attributeMapping.put("company",Attribute.company);
		attributeMapping.put("language",Attribute.language);
		attributeMapping.put("telephone",Attribute.telephone);
		attributeMapping.put("country",Attribute.country);
		attributeMapping.put("title",Attribute.title);
		attributeMapping.put("ssoId",Attribute.ssoId);
		attributeMapping.put("userId",Attribute.username);
		attributeMapping.put("user_uuid",Attribute.uuid);
		attributeMapping.put("twoFaActive",Attribute.twoFaActive);
		attributeMapping.put("usingDelegatedAuthentication",Attribute.usingDelegatedAuthentication);
		mapping = Collections.unmodifiableMap(attributeMapping);
	}

	/**
	 * Read and maps attributes retrieved from CAS
	 * 
	 * @param casMap attribute map retrieved from CAS
	 * @return
	 */
	public static  Map<Attribute,String> read(Map<String,Object> casMap) {
		
		Logger logger = LoggerFactory.getLogger(CASUtil.class);
		
		logger.info("Read infos from CAS map");
		Map<Attribute,String> casUserInfo = new HashMap<Attribute,String>();
		for(Map.Entry<String,Object> entry: casMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Only String values are kept. Lists and other objects are logged and dropped, and
			// keys missing from the alias table are dropped as well.
			if(value instanceof String) {
				if(mapping.containsKey(key)) {
					final Attribute att = mapping.get(key);
					final String val = (String)value;
					casUserInfo.put(att,val);
					logger.debug("Read key {} mapped to {} in 3DCompass with value {}",key,att,val);
				} else {
					logger.debug("Found key {} which is not mapped to anything in 3DCompass with value {}",key,(String)value);
				}
			} else {
				logger.debug("Found key {} which is mapped to an object of class {}",key,value.getClass());
			}
		}
		return casUserInfo;
	}
	
	public static boolean isValidID(String id) {
		// any of letters, digits, _, -, . and @, ending with a letter, digit, _ or -
		// isValidEmail is required as we don't allow id to be an email
		if(id.matches("[\\w-\\.@]*[\\w-]") && !StringUtil.isValidEmail(id)) {
			return true;
		} else {
			return false;
		}	
	}
	
	
	public static String getOrEmpty(Map<Attribute,String> map, Attribute key) {
		String val = map.get(key);
		// Returns "" for an absent attribute so callers can concatenate without null checks.
		return val!=null?val:"";
	}
	
}
