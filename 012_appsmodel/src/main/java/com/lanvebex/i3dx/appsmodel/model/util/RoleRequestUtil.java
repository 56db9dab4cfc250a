package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.WhereBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds MQL where clauses for role request listings from platform environments, status filters
 * and a free-text search.
 */
public class RoleRequestUtil {

	private static final Logger _LOG = LoggerFactory.getLogger(RoleRequestUtil.class);

	/**
	 * Accepted status values; the filter compares them against the MyAppsNotifAcceptance attribute
	 * by name.
	 */
	public enum FiltersAvailable {
		ACCEPTED, PENDING, REFUSED;

		/**
		 * Case-insensitive, so "pending" and "Pending" both match; a null filter returns false.
		 */
		public static boolean contains(String filter) {
			for (FiltersAvailable current : FiltersAvailable.values()) {
				if (current.name().equalsIgnoreCase(filter)) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Check if search must be interpret.
	 * 
	 * @param value
	 *            search string
	 * @return TRUE if we have a values to search on DB FALSE otherwise
	 */
	private boolean doSearch(String value) {
		// Whitespace-only input counts as no search, e.g. "  \t " returns false.
		if (null != value && !value.replaceAll("\\s+", "").isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Serialize query
	 * 
	 * @param filters
	 *            coma separated string
	 * @return list Filters Object
	 */
	private List<FiltersAvailable> serializeFilters(String filters) {
		List<FiltersAvailable> value = new ArrayList<FiltersAvailable>();

		// Null or blank input gives an empty list; unknown tokens are dropped, so "accepted, foo"
		// yields [ACCEPTED]. Duplicates are kept.
		if (null != filters && !filters.replaceAll("\\s+", "").isEmpty()) {
			Arrays.asList(filters.split(",")).forEach(element -> {
				// Strips inner spaces too, so " refused " and "re fused" both become "REFUSED".
				String currentFilter = element.toUpperCase().replaceAll("\\s+", "");
				if (FiltersAvailable.contains(currentFilter)) {
					value.add(FiltersAvailable.valueOf(currentFilter));
				}
			});
		}
		return value;
	}

	/**
	 * Fill filter
	 * 
	 * @param filters
	 *            filter
	 * @return filter for WHERE clause
	 */
	private WhereBuilder filter(String filters) {

		List<FiltersAvailable> myFilters = serializeFilters(filters);

		if (_LOG.isDebugEnabled() && !myFilters.isEmpty()) {
			_LOG.debug("Filter by status : {}", myFilters.toString());
		}

		// Stays empty when no valid filter is given; generateWhereClause then skips it.
		WhereBuilder queryFilter = new WhereBuilder("");

		boolean first = true;
		for (FiltersAvailable status : myFilters) {
			// The first status starts the clause and later ones are OR-ed onto it, giving "A or B
			// or C".
			if (first) {
				queryFilter = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifAcceptance")).eq(status.name());
				first = false;
			} else {
				queryFilter.or(MatrixUtil.attribute("MyAppsNotifAcceptance")).eq(status.name());
			}
		}
		return queryFilter;
	}

	/**
	 * Fill search options
	 * 
	 * @param matrix
	 *            context
	 * @param productReference
	 * @param search
	 *            value
	 * @param usersReference
	 * 
	 * @return search condition, empty when there is nothing to search
	 * @throws MatrixException
	 * @throws IOException
	 */
	private WhereBuilder search(Matrix matrix, Map<Product, Product> productReference, String search, Set<String> usersReference)
			throws IOException, MatrixException {

		boolean doSearch = doSearch(search);
		// Only normalised when there is something to search, so a null search yields an empty
		// clause.
		String searchFirst = doSearch ? search.toLowerCase().trim() : "";

		WhereBuilder searchWhere = new WhereBuilder("");

		if (doSearch) {
			if (_LOG.isDebugEnabled()) {
				_LOG.debug("Seach by : {}", searchFirst);
			}

			Set<String> myProductList = fetchMatchingProductsId(searchFirst, productReference);
			Set<String> myUserList = fetchMatchingPerson(matrix, searchFirst, usersReference);

			// Both lists have entries and at least one has more than one: match creator or product
			// against comma-joined lists.
			if (!myProductList.isEmpty() && !myUserList.isEmpty() && (myProductList.size() > 1 || myUserList.size() > 1)) {
				searchWhere = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifCreator")).matchlist(Util.dump(myUserList), ",")
						.or(MatrixUtil.attribute("MyAppsNotifProductName")).matchlist(Util.dump(myProductList), ",");
			} else if (!myProductList.isEmpty() && !myUserList.isEmpty()) {
				searchWhere = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifCreator")).eqIgnoreCase(myUserList.iterator().next())
						.or(MatrixUtil.attribute("MyAppsNotifProductName")).eqIgnoreCase(myProductList.iterator().next());

			} else if (!myProductList.isEmpty() && myProductList.size() > 1) {
				searchWhere = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifProductName")).matchlist(Util.dump(myProductList), ",");
			} else if (!myProductList.isEmpty()) {
				searchWhere = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifProductName"))
						.eqIgnoreCase(myProductList.iterator().next());
			} else if (!myUserList.isEmpty() && myUserList.size() > 1) {
				searchWhere = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifCreator")).matchlist(Util.dump(myUserList), ",");
			} else if (!myUserList.isEmpty()) {
				searchWhere = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifCreator")).eqIgnoreCase(myUserList.iterator().next());
			} else {
				_LOG.debug("Seach by {} match nothing from roles and user available on current platform, search is abord.", searchFirst);
				searchWhere = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifCreator")).eqIgnoreCase(searchFirst)
						.or(MatrixUtil.attribute("MyAppsNotifProductName")).eqIgnoreCase(searchFirst);
			}
		}
		return searchWhere;
	}

	/**
	 * Search user name in provided reference
	 * 
	 * @param matrix
	 *            context
	 * @param search
	 *            value
	 * @param userReference
	 *            reference list
	 * @return matching user id
	 * @throws MatrixException
	 * @throws IOException
	 */
	private Set<String> fetchMatchingPerson(Matrix matrix, String search, Set<String> userReference) throws IOException, MatrixException {

		// Times the person fetch; the lap is logged once the user list has been loaded.
		PCS pcs = new PCS("role-request-search-get-person-from-platform");

		List<Person> availableUsers = fetchAllUser(matrix, userReference);

		/* Build result */

		pcs.lap("mql-fetch").log();
		Set<String> value = new HashSet<>();

		// Matches case-insensitively on login name, first name, last name or email; the search is
		// expected to be lowercased already. Results are login names.
		value.addAll(availableUsers.stream().filter(person -> {
			return person.getName().toLowerCase().contains(search) || person.getFirstName().toLowerCase().contains(search)
					|| person.getLastName().toLowerCase().contains(search) || person.getEmailAddress().toLowerCase().contains(search);
		}).map(Person::getName).collect(Collectors.toSet()));

		if (_LOG.isDebugEnabled()) {
			_LOG.debug("{} person(s) available : {}", availableUsers.size(),
					Util.dump(availableUsers.stream().map(Person::getName).collect(Collectors.toSet())));
			_LOG.debug("Search query match {} person(s) : {}", value.size(), Util.dump(value));
		}

		return value;
	}

	/**
	 * Fetch all users of the provided reference
	 * 
	 * @param matrix
	 *            Context
	 * @return list of Person
	 * @throws IOException
	 * @throws MatrixException
	 */
	public List<Person> fetchAllUser(Matrix matrix, Set<String> userReference) throws IOException, MatrixException {
		return HasMembersUtil.fetchAllUser(matrix, userReference);
	}

	/**
	 * Fetch products available on current platform matching the search
	 * 
	 * @param search
	 *            value
	 * @param productMap
	 *            [SV4,SPC,...]
	 * @return matching product names
	 */
	private Set<String> fetchMatchingProductsId(String search, Map<Product, Product> productMap) {

		Set<String> value = new HashSet<>();

		// A three-letter search that is exactly a product key matches only that product, e.g.
		// "spc" gives {"SPC"} and skips the substring scan.
		if (search.length() == 3 && productMap.keySet().contains(new Product((search.toUpperCase())))) {
			value.add(search.toUpperCase());
		} else {

			Collection<Product> products = productMap.values();

			/* Build result */
			value.addAll(products.stream().filter(element -> {
				return element.getName().toLowerCase().contains(search) || element.getTitle().toLowerCase().contains(search);
			}).map(Product::getName).collect(Collectors.toSet()));
		}

		if (_LOG.isDebugEnabled()) {
			_LOG.debug("{} Products available : {}", productMap.size(),
					Util.dump(productMap.keySet().stream().map(Product::getName).collect(Collectors.toSet())));
			_LOG.debug("Search query match {} role(s) : {}", value.size(), Util.dump(value));
		}

		return value;
	}

	/**
	 * Result is platform condition AND (filters) AND (search); empty filter or search parts are
	 * left out.
	 */
	public WhereBuilder generateWhereClause(Matrix matrix, Set<String> rolesReferences, String filter, Map<Product, Product> productReference,
			String search) throws IOException, MatrixException {

		WhereBuilder where = new WhereBuilder("");
		PCS pcs = new PCS("Build-role-request-where-clause");

		/* Prepare options */

		/* Every display must match current platform environment */
		boolean first = false;
		WhereBuilder platformFilter = new WhereBuilder("");
		// Environments are OR-ed, e.g. {E1,E2} gives "env == E1 or env == E2". An empty set leaves
		// the platform condition empty.
		for (String env : rolesReferences) {
			if (first) {
				platformFilter = platformFilter.or(MatrixUtil.attribute("MyAppsNotifEnvironment")).eq(env);
			} else {
				first = true;
				platformFilter = MQLQueryFactory.is(MQLQueryFactory.col().attribute("MyAppsNotifEnvironment")).eq(env);
			}
		}
		pcs.lap("platform-condition");

		/* Prepare filter */
		WhereBuilder filters = filter(filter);
		pcs.lap("filters-condition");

		/* Prepare search */
		WhereBuilder searchWhereClause = search(matrix, productReference, search, rolesReferences);
		pcs.lap("search-condition");

		/* Append conditions */

		where = platformFilter;
		_LOG.debug("Append platform condition : {}", platformFilter.toString());
		// Each part is bracketed before the AND so its inner ORs don't bind to the other
		// conditions.
		if (!filters.toString().replaceAll("\\s+", "").isEmpty()) {
			where = where.and(filters.bracket().toString());
			_LOG.debug("Append filter condition : {}", filters.toString());
		}
		if (!searchWhereClause.toString().replaceAll("\\s+", "").isEmpty()) {
			where = where.and(searchWhereClause.bracket().toString());
			_LOG.debug("Append search condition : {}", searchWhereClause.toString());
		}

		if (_LOG.isDebugEnabled()) {
			_LOG.debug("Where clause generated : {}", where.toString());
		}

		pcs.lap("done").log();
		return where;
	}

	/**
	 * Parse date via GenericDateFormat from DateFormatUtil
	 * 
	 * @param source
	 * @return parsed date, null if parsing failed
	 */
	public static Date parseDate(String source) {
		// The cast assumes the generic format is a SimpleDateFormat; toPattern is used in the
		// error log.
		SimpleDateFormat format = (SimpleDateFormat) (DateFormatUtil.getGenericDateFormat());
		Date value = null;

		// Any parse failure, including a null source, is logged and gives null instead of
		// throwing.
		try {
			value = format.parse(source);
		} catch (Exception e) {
			_LOG.error("Failed to parse date : {} with Pattern {}", source, format.toPattern(), e);
		}

		return value;

	}
}
