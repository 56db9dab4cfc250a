package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The license util is responsible for parsing all license array used by
 * the server side and Apps
 *
 */
public class LicenseUtil {

	private static final Logger logger = LoggerFactory.getLogger(LicenseUtil.class);

	/**
	 * Filters the licenses by product name and title; an empty filter keeps all
	 *
	 * @param licenses the licenses
	 * @param contains filter
	 * @return filtered list
	 */
	@Deprecated
	public static List<License> filter(List<License> licenses,String contains) {
		
		List<License> res = new ArrayList<>();
		// Asterisks are dropped and matching is case-insensitive, so "*abc*" matches any name or
		// title containing "abc".
		String lowSearch = contains.toLowerCase().replace("*", "");
		for (License l : licenses) {
			
			// Licenses that are not hydrated are kept only when the filter is empty.
			if(lowSearch.isEmpty() || ((l.isHydrated() && l.getProduct().getName().toLowerCase().contains(lowSearch)) ||
					(l.isHydrated() && l.getProduct().getTitle().toLowerCase().contains(lowSearch)))) {
				res.add(l);
			}
		}
		
		return res;
	}
	
	/**
	 * Filters the licenses by product name and title; an empty filter keeps all
	 *
	 * @param licenses
	 * @param contains
	 * @return
	 */
	public static Map<License, Set<String>> filter(Map<License, Set<String>> licenses,String contains) {
		
		Map<License, Set<String>> res = new HashMap<>();
		String lowSearch = contains.toLowerCase().replace("*", "");
		
		for (Entry<License, Set<String>> entry : licenses.entrySet()) {
			License l = entry.getKey();
			Set<String> values = entry.getValue();
			if(lowSearch.isEmpty() || ((l.isHydrated() && l.getProduct().getName().toLowerCase().contains(lowSearch)) ||
					(l.isHydrated() && l.getProduct().getTitle().toLowerCase().contains(lowSearch)))) {
				res.put(l, values);
			}
		}
		
		return res;
	}

	/**
	 * dumps as comma separated
	 *
	 * @param set of licenses
	 * @return the uid dumped as comma separated
	 */
	public static String dumpSet(Set<License> set) {

		StringBuilder sb = new StringBuilder();
		for (License l : set) {
			sb.append(l.getUid()).append(",");
		}
		// Trims only the trailing comma; an empty set yields an empty string.
		if (sb.lastIndexOf(",") > 0) {
			sb.setLength(sb.lastIndexOf(","));
		}
		return sb.toString();
	}

	/**
	 * Parses a dense license String in a Map
	 *
	 * @param licenses
	 * @return
	 */
	@Deprecated
	public static Map<String, Set<License>> parseLicenses(String licenses) throws Exception {

		if (licenses == null || licenses.isEmpty()) {
			return new HashMap<>();
		}
		Map<String, Set<License>> res = new HashMap<>();

		for (StringTokenizer st = new StringTokenizer(licenses, ";"); st.hasMoreTokens();) {
			String line = st.nextToken();
			// key before the first colon, license uid after it
			int idx = line.indexOf(":");
			// Tokens with no colon, a leading colon, or nothing after the colon are silently
			// skipped.
			if (idx > 0 && line.length() > idx + 1) {
				String trigram = line.substring(0, idx);
				License lic = License.fromUid(line.substring(idx + 1));
				Set<License> s = res.get(trigram);
				if (s == null) {
					s = new HashSet<>();
					res.put(trigram, s);
				}
				s.add(lic);

			}
		}
		return res;
	}

	/**
	 * Maps each license to its oid
	 * 
	 * @param matrix
	 * @param jsonLicenses
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Set<License>> parseLicensesJson(Matrix matrix, String jsonLicenses) throws Exception {
		if (jsonLicenses == null || jsonLicenses.isEmpty()) {
			return new HashMap<>();
		}
		Map<String, Set<License>> res = new HashMap<>();
		JsonArray array = null;
		try (JsonReader r = Json.createReader(new StringReader(jsonLicenses))) {
			array = r.readArray();
		}
		JsonObject jso;
		Iterator<JsonValue> iterator = array != null ? array.iterator() : null;
		logger.debug("Parse license:");
		while (iterator != null && iterator.hasNext()) {
			// Every array element must be an object with an "id" key, or the cast or toString()
			// fails.
			jso = (JsonObject) iterator.next();
			logger.debug("id: {}", jso.get("id").toString());
			// the id is read with its surrounding quotes
			String id = jso.get("id").toString();
			int idx = id.indexOf(":");
			if (idx > 0 && id.length() > idx + 1) {
				// Starts at 1 to skip the opening quote that toString() keeps on the JSON string.
				String oid = id.substring(1, idx);
				logger.debug("oid: {}", oid);
				// Each oid is looked up again for every entry, even when several entries share it.
				ComputingEnvironment tenant = ComputingEnvironmentUtil.instanceOFSCE(matrix, oid);
				logger.debug("tenant : {} -> onlineinstance : {}", tenant.getName(), tenant.getOnlineInstance());
				if (logger.isDebugEnabled()) {
					logger.debug("License: {} {} {}", id.substring(idx + 1, id.length() - 1), jso.getBoolean("licensed", true), jso.getBoolean("restricted", true));
				}
				// The uid runs from after the first colon to before the closing quote; licensed
				// and restricted default to true when absent.
				License lic = License.fromUid(id.substring(idx + 1, id.length() - 1), tenant.getOnlineInstance(), jso.getBoolean("licensed", true), jso.getBoolean("restricted", true));
				// Granted only when both flags are given explicitly, since the defaults above
				// cannot tell an absent flag from true.
				if(jso.containsKey("licensed") && jso.containsKey("restricted")) {
					lic.setGranted(true);
				}else {
					lic.setGranted(false);
				}
				Set<License> s = res.get(oid);
				if (s == null) {
					s = new HashSet<>();
					res.put(oid, s);
				}
				s.add(lic);
				
			}
		}
		
		return res;
	}
	/**
	 * Parses the JSON licenses and returns all of them in one set
	 * 
	 * @param matrix
	 * @param jsonLicenses
	 * @return
	 * @throws Exception
	 */
	public static Set<License> getParseLicenses(Matrix matrix, String jsonLicenses) throws Exception {
		
		Map<String, Set<License>> mapLicenses =  parseLicensesJson(matrix, jsonLicenses);
		
		// Licenses equal across different oids collapse into one element of the result.
		return mapLicenses.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
		
	}
	/**
	 * Returns all licenses of the map in one set
	 * 
	 * @param matrix
	 * @param mapLicenses
	 * @return
	 * @throws Exception
	 */
	public static Set<License> getParseLicenses(Matrix matrix, Map<String, Set<License>> mapLicenses) throws Exception {
		
		return mapLicenses.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
		
	}
	
	/**
	 * Writes each license as "oid:trigram" or "oid:trigram:casual" when casual is positive, e.g.
	 * "o1:ABC:8".
	 */
	public static String parseLicensesMap(Map<String, Set<License>> mapLicenses) {
		
		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
		for (Entry<String, Set<License>> entry : mapLicenses.entrySet()) {
			String oid = entry.getKey();
			Set<License> opLicenses = entry.getValue();
			
			for (License license : opLicenses) {
				if(license.getCasual() > 0) {
					jsonArrayBuilder.add(Json.createObjectBuilder().add("id", oid+":"+license.getTrigram()+":"+license.getCasual()));
				}else {
					jsonArrayBuilder.add(Json.createObjectBuilder().add("id", oid+":"+license.getTrigram()));
				}
			}
			
		}
		
		String licenses = jsonArrayBuilder.build().toString();
		logger.debug("licenses = {}", licenses);
		return licenses;
	}

	/**
	 * Parse a coma separated string into a list of license objects
	 *
	 * @param csv list
	 * @return set of license objects
	 */
	public static Set<License> parseLicensesCSV(String csv, String onlineInstance) throws Exception {

		Set<License> res = new HashSet<>();
		Set<String> sLicenses = Util.csvToSet(csv);
		for (String uid : sLicenses) {
			// Every CSV license is created as licensed and restricted.
			res.add(License.fromUid(uid, onlineInstance, true, true));
		}

		return res;

	}

	/**
	 * Hydrates (fill the product map) with the product list currently drawn from the
	 * underlying infra.
	 *
	 * @param licenses
	 * @param products
	 */
	public static void hydrate(Collection<License> licenses, Map<Product, Product> products) {
		
		for (License l : licenses) {
			l.hydrate(products);
		}
	}

	/**
	 * Hydrates (fill the product map) with the product list currently drawn from the
	 * underlying infra.
	 *
	 * @param licenses
	 * @param products
	 */
	public static void hydrateDeep(Collection<Set<License>> licenses, Map<Product, Product> products) {
		
		for (Collection<License> c : licenses) {
			hydrate(c, products);
		}
	}

	/**
	 * filter licenses (product) that are hydrated
	 *
	 * @param licenses
	 * @return the filtered set of licenses
	 */
	public static Set<License> hydrated(Set<License> licenses) {
		Set<License> res = new HashSet<>();
		if (licenses != null) {
			for (License l : licenses) {
				if (l.isHydrated()) {
					res.add(l);
				}
			}
		}
		return res;
	}

	/**
	 * from license UIDs list into 3DX trigrams set
	 *.
	 * @return list of trigrams as string converted from a license list
	 */
	public static Set<String> toTrigrams(Collection<License> licenses) {
		Set<String> res = new HashSet<>();
		for (License l : licenses) {
			res.add(l.getTrigram());
		}
		return res;
	}

	/**
	 * convert the license into a same license but full license
	 *.
	 * @param l the license
	 * @return same license but with casual set to 0
	 */
	public static License toFull(License l) {

		License res = new License(l.getTrigram(), l.getOnlineinstance(), 0, l.isRecyclable(), l.isLicensed(), l.isRestricted(),
				l.isA2x());
		res.setProduct(l.getProduct());
		return res;
	}

	/**
	 * convert the license into a same license but recyclable
	 *.
	 * @param l the license
	 * @return same license but with casual set to 0 and recyclable to True
	 */
	public static License toRecyclable(License l) {

		License res = new License(l.getTrigram(), l.getOnlineinstance(), 0, true, l.isLicensed(), l.isRestricted(),
				l.isA2x());
		res.setProduct(l.getProduct());
		return res;
	}

	/**
	 * convert the license into a same license but not recyclable
	 *.
	 * @param l the license
	 * @return same license but with recycblabale to False
	 */
	public static License toNotRecyclable(License l) {

		// Unlike toFull and toRecyclable, restricted and the a2x flag are not carried over.
		License res = new License(l.getTrigram(), l.getOnlineinstance(), 0, false, false);
		res.setProduct(l.getProduct());
		return res;
	}

	/**
	 * remove from a licesne set any occurence of the given license
	 *
	 * @param licenses the set
	 * @param license  the license to remove from the set
	 * @return the smaller or same set
	 */
	public static Set<License> removeAll(Set<License> licenses, String license) {
		Set<License> res = new HashSet<>();
		for (License l : licenses) {
			// Matches on trigram, so every casual or recyclable variant of that trigram is
			// removed; the input set is left unchanged.
			if (!l.getTrigram().equals(license)) {
				res.add(l);
			}
		}
		return res;
	}
	
	public static License getLicense(UserRole role) {
		
		// Throws NumberFormatException when the casual hour is not an integer.
		return new License(role.getRoleID(),role.getOnlineinstance(), Integer.parseInt(role.getCasualhour()), true,role.isLicensed(), role.isRestricted(),role.getGroups());
	}


	/**
	 * The licenses to synchronize to a platform: those whose product is hydrated and synchronizable,
	 * and InternalDS.
	 */
	public static Set<License> synchronizable(Collection<License> owns) {
		final Set<License> toSynchronize = new HashSet<>();
		for (final License l : owns) {
			if (l.isHydrated() && com.lanvebex.i3dx.appsmodel.model.util.ProductUtil.isSynchronizable(l.getProduct())
					|| l.getTrigram().equals("InternalDS")) {
				toSynchronize.add(l);
			}
		}
		return toSynchronize;
	}

	/**
	 * As synchronizable(owns), on the cloud: a licensed role is kept as it is; an unlicensed one is
	 * kept only when an ApplicableRoleOn relation of the platform holds the same role, user and
	 * casual value, and then as the license that relation's user role gives.
	 */
	public static Set<License> synchronizable(Matrix matrix, Collection<License> owns, ComputingEnvironment platform,
			String userId) throws matrix.util.MatrixException, com.lanvebex.i3dx.appsmodel.matrix.MQLException {
		final Set<License> toSynchronize = new HashSet<>();
		List<com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn> relations = null;
		for (final License l : synchronizable(owns)) {
			if (l.isLicensed()) {
				toSynchronize.add(l);
				continue;
			}
			if (relations == null) {
				relations = com.lanvebex.i3dx.appsmodel.repository.FactoryRepository.getInstance()
						.getUserRoleRepository(matrix).getApplicableRoleOnRelations(platform);
			}
			for (final com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn relation : relations) {
				final UserRole ur = relation.getUserRole();
				if (ur.getRoleID().equals(l.getTrigram()) && ur.getUserID().equals(userId)
						&& ur.getCasualhour().equals(Integer.toString(l.getCasual()))) {
					toSynchronize.add(new License(ur.getRoleID(), ur.getOnlineinstance(), Integer.parseInt(ur.getCasualhour()),
							true, ur.isLicensed(), ur.isRestricted()));
					break;
				}
			}
		}
		return toSynchronize;
	}
}
