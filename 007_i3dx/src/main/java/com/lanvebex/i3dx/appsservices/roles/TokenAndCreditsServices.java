/*
 * Builds a paged, name-sorted JSON listing of token and credit licenses for one computing
 * environment, optionally merged with a second, linked one. getCreditsOrTokens fetches licenses
 * through the TokenAndCredits wrapper held in tac and keeps only tokens and credits. It turns each
 * license whose trigram has a product in the packaging prerequisite map into a JSON row and
 * applies the text filter. It then passes the rows to sortAndTrim for ordering and the skip/limit
 * window. The result carries the page under "data" and the filtered, unpaged row total under
 * "count".
 */
package com.lanvebex.i3dx.appsservices.roles;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.IWALicenser;
import com.lanvebex.i3dx.appsmodel.licenses.WALicenserImpl;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.JsonServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenAndCreditsServices {
	
	private static final Logger logger = LoggerFactory.getLogger(TokenAndCreditsServices.class);
	/**
	 * Both constructors build this wrapper around a licenser; every license query in this class
	 * goes through it.
	 */
	private DSLSApi.TokenAndCredits tac;
	private DateFormatter dateFormatter;

	public TokenAndCreditsServices(Matrix matrix, DateFormatter dateFormatter) throws MatrixException, MQLException {
		this.dateFormatter = dateFormatter;
		this.tac = new DSLSApi.TokenAndCredits(new WALicenserImpl());
	}

	public TokenAndCreditsServices(IWALicenser walicenser, DateFormatter dateFormatter, Map<Product, Product> prerequisiteFn) {
		this.dateFormatter = dateFormatter;
		this.tac = new DSLSApi.TokenAndCredits(walicenser);
	}
	
	public JsonObject getCreditsOrTokens(String cid, String linkedCid, int skip, int limit, String filter, boolean ascending) {

		JsonObjectBuilder collection = JsonServices.jsonFactory.createObjectBuilder();
		JsonArrayBuilder data = JsonServices.jsonFactory.createArrayBuilder();
		Set<DSLSLicense> licenses;
		try {
			// Both environments' results go into one set, so the linked environment's licenses are
			// listed alongside the primary ones.
			licenses = tac.listWithoutFilter(cid, null).stream()
					.filter(licence -> (licence.isToken() || licence.isCredit()))
					.collect(Collectors.toSet());
			if (linkedCid != null && !linkedCid.isEmpty()) {
				licenses.addAll(
						tac.listWithoutFilter(linkedCid, null).stream()
								.filter(licence -> (licence.isToken() || licence.isCredit()))
								.collect(Collectors.toSet()));
			}
		} catch (DSLSException e) {
			logger.error("DSLS.listWithoutFilter failed : ", e);
			// On a licensing failure the caller gets an empty object with neither "data" nor
			// "count", not an empty page.
			return JsonServices.jsonFactory.createObjectBuilder().build();
		}

		licenses.stream().forEach(license -> {
			JsonObjectBuilder json = JsonServices.jsonFactory.createObjectBuilder();
			PackagingServices packagingServices = new	PackagingServices();
			Map<Product, Product> preconditionFn = packagingServices.prerequisite();
			// The trigram is wrapped in a Product only to look it up; licenses with no entry in
			// the prerequisite map produce no row at all. The map is rebuilt for every license.
			Product product = preconditionFn.get(new Product(license.getTrigram()));
			if (product != null) {
				json.add("id", license.getTrigram());
				json.add("trigram", license.getTrigram());
				json.add("total", license.getTotal());
				json.add("used", license.getInuse());
				json.add("expire", dateFormatter.getShort(license.getExpire()));
				json.add("expireLong", dateFormatter.getLong(license.getExpire()));
				// Remaining seats, e.g. total 10 and in use 3 gives free 7.
				json.add("free", (license.getTotal() - license.getInuse()));
				json.add("type", license.getModel());
				json.add("name", product.getTitle());
				json.add("label", "");
				// Name and title are lowercased before the substring test, so a filter containing
				// capitals never matches; filter must be non-null because isEmpty is called on it.
				if (filter.isEmpty() 
						|| product.getName().toLowerCase().contains(filter) 
						|| product.getTitle().toLowerCase().contains(filter)) {
					data.add(json);
				}
			}
		});
		JsonArray jar_data = data.build();
		JsonArray jar_sorted = sortAndTrim(jar_data, ascending, skip, limit).build();
		// Counted after filtering but before skip/limit, so clients can compute the number of
		// pages.
		int count = jar_data.size();
		collection.add("data", jar_sorted);

		if (!filter.isEmpty()) {
			count = jar_data.size();
		}
		collection.add("count", count);
		return collection.build();
	}
	
	/**
	 * Orders rows by "name" and then cuts out the requested page.
	 */
	private JsonArrayBuilder sortAndTrim(JsonArray data, boolean ascending, int skip, int limit) {
		JsonArrayBuilder jaBuilder = JsonServices.jsonFactory.createArrayBuilder();
		// Copied into a separate list so it can be sorted in place.
		List<JsonObject> jsonValues = data.getValuesAs(JsonObject.class)
				.stream()
				.collect(Collectors.toList());

		// Empty names sort after all non-empty ones; the rest use plain String order, which is
		// case-sensitive.
		jsonValues.sort((left, right) -> {
			if (left.getString("name").isEmpty() && right.getString("name").isEmpty())
				return 0;

			if (left.getString("name").isEmpty())
				return 1;

			if (right.getString("name").isEmpty())
				return -1;

			return left.getString("name").compareTo(right.getString("name"));
		});

		// Reversing the ascending order also moves empty names to the front.
		if (!ascending) {
			Collections.reverse(jsonValues);
		}

		// Both bounds are clamped to the list size, e.g. 5 rows, skip 3, limit 4 gives
		// subList(3,5) with 2 rows, and skip 10 gives an empty page; skip plus limit must stay
		// within int range or the end index turns negative and subList throws.
		jsonValues.subList(Math.min(skip, jsonValues.size()), Math.min((limit + skip), jsonValues.size())).stream().forEach(jaBuilder::add);

		return jaBuilder;
	}

}
