package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

/**
 * The Class Service2.
 */
public class Service2 {

	/** Name of the service. */
	private String name;

	/** Type of the service. */
	private Type type;

	/** Context name of the CEnv to which this service is attached. */
	private String cenv;

	/** url root of the service. */
	private String url;

	/** Credentials of the service. */
	private String credentials;

	/** True if it is private name space CS. */
	private boolean pnosync;

	/** WebService URL. */
	private String wsurl;

	/** Version of the service. */
	private String version;

	/** True if the service was loaded from server. */
	private boolean loaded = false;

	/**
	 * The Enum Type enumerating the known service types.
	 */
	public enum Type {

		/** Service is of type CollaborativeStorage. */
		CollaborativeStorage,
		
		/** Service is of type Swym. */
		Swym,

		/** Service is of type RTC. */
		RTC,

		/** Service is of type DSPassport. */
		DSPassport,

		/** Service is of type DSLS. */
		DSLS,

	};

	/**
	 * Instantiates a new service.
	 *
	 * @param name Name of the service
	 */
	public Service2(String name) {
		// Every string field starts as "" and the type starts as CollaborativeStorage, so create()
		// skips the empty fields but still writes a type.
		this.name = name;
		this.type = Service2.Type.CollaborativeStorage;
		this.cenv = "";
		this.url = "";
		this.credentials = "";
		this.pnosync = false;
		this.wsurl = "";
		this.version = "";
	}

	/**
	 * Instantiates a new service.
	 *
	 * @param name Name of the service (without suffix)
	 * @param type Type of the service.
	 */
	public Service2(String name, Type type) {
		// Builds the stored name as name plus "_" plus the type, so "Prod" with Swym becomes
		// "Prod_Swym", matching buildName and the prefix-based exists and fetchOne. The other
		// fields keep the Java defaults of null, not the "" that the one-argument constructor
		// sets.
		this.name = name + "_" + type.toString();
		this.type = type;
	}

	/**
	 * Gets the name.
	 *
	 * @return Name the name of the service with suffix
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Name.
	 *
	 * @param service the service
	 */
	public void Name(String service) {
		// Replaces the full stored name; no type suffix is added here.
		this.name = service;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Sets the type.
	 *
	 * @param stype the new type
	 */
	public void setType(String stype) {
		// The type is reset first, so a string that matches no constant (or an empty one) leaves
		// the type null instead of keeping the old value. The match ignores case, so "swym" gives
		// Swym. A null stype throws NullPointerException.
		this.type = null;
		for (Type t : Type.values()) {
			if (stype.equalsIgnoreCase(t.toString())) {
				this.type = t;
			}
		}
	}

	/**
	 * Gets the cenv.
	 *
	 * @return Name of the CEnv context to which the service is attached.
	 */
	public String getCenv() {
		return cenv;
	}

	/**
	 * Sets the cenv.
	 *
	 * @param cenv Name of the CEnv context to which the service is attached.
	 */
	public void setCenv(String cenv) {
		this.cenv = cenv;
	}

	/**
	 * Gets the url.
	 *
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the url.
	 *
	 * @param url the new url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Gets the credentials.
	 *
	 * @return the credentials
	 */
	public String getCredentials() {
		return credentials;
	}

	/**
	 * Sets the credentials.
	 *
	 * @param credentials the new credentials
	 */
	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	/**
	 * Checks if is pnosync.
	 *
	 * @return True if it is private space.
	 */
	public boolean isPnosync() {
		return pnosync;
	}

	/**
	 * Sets the pnosync.
	 *
	 * @param pnosync True if it is private space.
	 */
	public void setPnosync(boolean pnosync) {
		this.pnosync = pnosync;
	}

	/**
	 * Gets the wsurl.
	 *
	 * @return Url of the service web server.
	 */
	public String getWsurl() {
		return wsurl;
	}

	/**
	 * Sets the wsurl.
	 *
	 * @param wsurl the new wsurl
	 */
	public void setWsurl(String wsurl) {
		this.wsurl = wsurl;
	}

	/**
	 * Gets the version.
	 *
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the version.
	 *
	 * @param version the new version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Checks if is loaded.
	 *
	 * @return True if the service was loaded from server.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Hash code.
	 *
	 * @return the int
	 */
	@Override
	public int hashCode() {
		// Hash and equality use only the name, so two services with the same name and different
		// attributes count as one entry in a HashSet. This keeps fetch results to one entry per
		// name.
		int hash = 7;
		hash = 53 * hash + (this.name != null ? this.name.hashCode() : 0);
		return hash;
	}

	/**
	 * Equals.
	 *
	 * @param obj the obj
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Service2 other = (Service2) obj;
		if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	/**
	 * Exists.
	 *
	 * @param ctx the ctx
	 * @return true, if successful
	 * @throws MatrixException the matrix exception
	 */
	public boolean exists(Context ctx) throws MatrixException {
		return Service2.exists(ctx, this.name);
	}

	/**
	 * Exists.
	 *
	 * @param ctx Context
	 * @param svc String
	 * @return boolean
	 * @throws MatrixException the matrix exception
	 */
	public static boolean exists(Context ctx, String svc) throws MatrixException {
		// A null or empty name returns false without querying the database.
		if (svc == null || svc.isEmpty()) {
			return false;
		}
		matrix.db.MQLCommand mql = new matrix.db.MQLCommand();
		String pat = new MatrixMQLPattern().tempQueryBus().pattern();
		List par = new ArrayList();
		par.add("CEnv Service");
		par.add(svc);
		par.add("-");
		mql.executeCommand(ctx, pat, par);
		String value = mql.getResult();
		String error = mql.getError();
		if (error != null && !error.isEmpty()) {
			LoggerFactory.getLogger("mqlerror").error(error.trim());
			return false;
		}
		// The check is a substring test on the query output, so a name contained in a longer
		// existing name, such as "A_Swym" inside "XA_Swym", also counts as a match. Any MQL error
		// is logged and reported as false.
		return (value != null) ? value.contains(svc) : false;
	}

	/**
	 * Exists.
	 *
	 * @param ctx    the ctx
	 * @param prefix the prefix
	 * @param type   the type
	 * @return true, if successful
	 * @throws MatrixException the matrix exception
	 */
	public static boolean exists(Context ctx, String prefix, Type type) throws MatrixException {
		return Service2.exists(ctx, prefix + "_" + type.toString());
	}

	/**
	 * Load the service from the server.
	 *
	 * @param ctx Context
	 * @return True if it was loaded successfully.
	 * @throws MatrixException the matrix exception
	 */
	private boolean load(Context ctx) throws MatrixException {
		// Reads this service's attributes from the database into this object and sets loaded, so
		// the result also stays readable through isLoaded(). Revision "*" and a limit of one mean
		// only the first matching object is used. The iterator and the query are closed in
		// finally, even when a call throws.
		matrix.db.Query query = new matrix.db.Query();
		matrix.util.SelectList selectable = new matrix.util.SelectList();
		selectable.addAttribute("Service CEnv");
		selectable.addAttribute("Service Credentials");
		selectable.addAttribute("Service Version");
		selectable.addAttribute("Service Type");
		selectable.addAttribute("Service URL");
		matrix.db.QueryIterator queryResults = null;
		try {
			query.open(ctx);
			query.setBusinessObjectType("CEnv Service");
			query.setBusinessObjectName(this.name);
			query.setBusinessObjectRevision("*");
			query.setVaultPattern("eService Production");
			query.setObjectLimit((short) 1);
			queryResults = query.getIterator(ctx, selectable, (short) 1);
			if (queryResults.hasNext()) {
				BusinessObjectWithSelect service = queryResults.next();
				this.setCenv(MatrixUtil.getAttribute(service, "Service CEnv"));
				this.setCredentials(MatrixUtil.getAttribute(service, "Service Credentials"));
				this.setType(MatrixUtil.getAttribute(service, "Service Type"));
				this.setUrl(MatrixUtil.getAttribute(service, "Service URL"));
				this.setVersion(MatrixUtil.getAttribute(service, "Service Version"));
				this.loaded = true;
			} else {
				this.loaded = false;
			}
		} finally {
			if (queryResults != null) {
				queryResults.close();
			}
			query.close(ctx);
		}
		return this.loaded;
	}

	/**
	 * Creates the service on the server, using the attributes found in this object.
	 *
	 * @param ctx Context
	 * @return true, if successful
	 * @throws MatrixException the matrix exception
	 */
	public boolean create(Context ctx) throws MatrixException {
		// Each optional attribute adds both a couple to the pattern and a name/value pair to the
		// argument list. These must stay in step, because the pattern places the arguments by
		// position.
		MatrixMQLPattern builder = new MatrixMQLPattern();
		builder.addBus().policy().vault();
		List strings = new ArrayList();
		strings.add("CEnv Service");
		strings.add(this.name);
		strings.add("-");
		strings.add("MyApps_Policy");
		strings.add("eService Production");

		if (this.cenv != null && !this.cenv.isEmpty()) {
			builder.addCouple();
			strings.add("Service CEnv");
			strings.add(this.cenv);
		}
		if (this.credentials != null && !this.credentials.isEmpty()) {
			builder.addCouple();
			strings.add("Service Credentials");
			strings.add(this.credentials);
		}
		if (this.version != null && !this.version.isEmpty()) {
			builder.addCouple();
			strings.add("Service Version");
			strings.add(this.version);
		}
		// The type is written whenever it is non-null, unlike the string fields, which are skipped
		// when empty.
		if (this.type != null) {
			builder.addCouple();
			strings.add("Service Type");
			strings.add(this.type.toString());
		}
		if (this.url != null && !this.url.isEmpty()) {
			builder.addCouple();
			strings.add("Service URL");
			strings.add(this.url);
		}
		matrix.db.MQLCommand mql = new matrix.db.MQLCommand();
		mql.executeCommand(ctx, builder.pattern(),strings);
		String error = mql.getError();
		if (error != null && !error.isEmpty()) {
			LoggerFactory.getLogger("mqlerror").error(error.trim());
			return false;
		}
		// On success the object is marked loaded, because its fields now match what was written to
		// the server.
		this.loaded = true;
		return true;
	}

	/**
	 * Delete the service from the server.
	 *
	 * @param ctx Context
	 * @return True if it was deleted successfully.
	 * @throws MatrixException the matrix exception
	 */
	public boolean delete(Context ctx) throws MatrixException {
		// Deletes the object matching type, name and revision "-". An MQL error is logged and
		// turned into false rather than thrown.
		MatrixMQLPattern builder = new MatrixMQLPattern();
		builder.delBus();
		List strings = new ArrayList();
		strings.add("CEnv Service");
		strings.add(this.name);
		strings.add("-");
		matrix.db.MQLCommand mql = new matrix.db.MQLCommand();
		mql.executeCommand(ctx, builder.pattern(),strings);
		String error = mql.getError();
		if (error != null && !error.isEmpty()) {
			LoggerFactory.getLogger("mqlerror").error(error.trim());
			return false;
		}
		return true;
	}

	/**
	 * Fetch one service from the server.
	 *
	 * @param ctx Context
	 * @param idx the idx
	 * @return the service
	 * @throws MatrixException the matrix exception
	 */
	public static Service2 fetchOne(Context ctx, String idx) throws MatrixException, Exception {
		// The name is used exactly as given, with no type suffix. A missing service and a null or
		// empty name both raise a plain Exception instead of returning null.
		if (idx != null && !idx.isEmpty()) {
			Service2 service = new Service2(idx);
			if (service.load(ctx)) {
				return service;
			} else {
				throw new Exception("Service " + idx + " does not exist");
			}
		} else {
			throw new Exception("Impossible to load Service with NULL or EMPTY name");
		}
	}

	/**
	 * Fetch one service from the server.
	 *
	 * @param ctx    the ctx
	 * @param prefix the prefix
	 * @param type   the type
	 * @return the service
	 * @throws MatrixException the matrix exception
	 */
	public static Service2 fetchOne(Context ctx, String prefix, Type type) throws MatrixException, Exception {
		return Service2.fetchOne(ctx, prefix + "_" + type.toString());
	}

	/**
	 * Fetch all the currently existing Services.
	 *
	 * @param ctx the ctx
	 * @return the sets the
	 * @throws MatrixException the matrix exception
	 */
	public static Set<Service2> fetchAll(Context ctx) throws MatrixException {
		return Service2.fetch(ctx, null);
	}

	/**
	 * Fetch multiple services from the server.
	 *
	 * @param ctx the ctx
	 * @param ids the ids
	 * @return the sets the
	 * @throws MatrixException the matrix exception
	 */
	public static Set<Service2> fetchMultiple(Context ctx, Set<String> ids) throws MatrixException {
		// An empty id set returns an empty set at once. The size of the set becomes the object
		// limit; the cast to short wraps for sets above 32767 entries. A null set throws
		// NullPointerException.
		if (ids.isEmpty()) {
			return new HashSet();
		} else {
			return Service2.fetch(ctx, MatrixUtil.buildWhereDisjunction("name", ids), (short) ids.size());
		}
	}

	/**
	 * Fetch the services attached to the given CEnv.
	 */
	public static Set<Service2> fetchServices(Context ctx, String cenv) throws MatrixException {
		// A single CEnv is wrapped in a one-element set so it can use the same disjunction builder
		// as the multi-CEnv form.
		String where = MatrixUtil.buildWhereDisjunction("'" + MatrixUtil.attribute("Service CEnv") + "'",
				Collections.singleton(cenv));
		return Service2.fetch(ctx, where);
	}

	/**
	 * Fetch the services of the given type attached to the given CEnv.
	 */
	public static Set<Service2> fetchServices(Context ctx, String cenv, Type type) throws MatrixException {
		String cenvExp = MatrixUtil.buildWhereDisjunction("'" + MatrixUtil.attribute("Service CEnv") + "'",
				Collections.singleton(cenv));
		// Wraps the whole expression in parentheses so the AND applies to the complete CEnv
		// disjunction. The type name goes between single quotes as it stands.
		StringBuilder where = new StringBuilder();
		where.append("(").append(cenvExp).append(" AND ");
		where.append("'").append(MatrixUtil.attribute("Service Type"));
		where.append("' == '").append(type.toString()).append("')");
		return Service2.fetch(ctx, where.toString());
	}

	/**
	 * Fetch the services attached to any of the given CEnvs.
	 */
	public static Set<Service2> fetchServices(Context ctx, Set<String> cenvs) throws MatrixException {
		String where = MatrixUtil.buildWhereDisjunction("'" + MatrixUtil.attribute("Service CEnv") + "'", cenvs);
		return Service2.fetch(ctx, where);
	}

	/**
	 * Fetch the services of the given type attached to any of the given CEnvs.
	 */
	public static Set<Service2> fetchServices(Context ctx, Set<String> cenvs, Type type) throws MatrixException {
		String cenvExp = MatrixUtil.buildWhereDisjunction("'" + MatrixUtil.attribute("Service CEnv") + "'", cenvs);
		StringBuilder where = new StringBuilder();
		where.append("(").append(cenvExp).append(" AND ");
		where.append("'").append(MatrixUtil.attribute("Service Type"));
		where.append("' == '").append(type.toString()).append("')");
		return Service2.fetch(ctx, where.toString());
	}

	/**
	 * Fetches based on an expression, without results limit.
	 *
	 * @param ctx   the ctx
	 * @param where the where
	 * @return the sets the
	 * @throws MatrixException the matrix exception
	 */
	private static Set<Service2> fetch(Context ctx, String where) throws MatrixException {
		// A limit of 0 means no object limit is set on the query.
		return fetch(ctx, where, (short) 0);
	}

	/**
	 * Fetches based on an expression, and number of results limit.
	 *
	 * @param ctx   the ctx
	 * @param where the where
	 * @param limit the limit
	 * @return the sets the
	 * @throws MatrixException the matrix exception
	 */
	private static Set<Service2> fetch(Context ctx, String where, short limit) throws MatrixException {
		// Unlike load(), this reads the name as well, since callers do not know it in advance. It
		// matches revision "-" only, while load() matches any revision. The iterator and the query
		// are closed in finally.
		matrix.db.Query query = new matrix.db.Query();
		matrix.util.SelectList selectable = new matrix.util.SelectList();
		selectable.addName();
		selectable.addAttribute("Service CEnv");
		selectable.addAttribute("Service Credentials");
		selectable.addAttribute("Service Version");
		selectable.addAttribute("Service Type");
		selectable.addAttribute("Service URL");
		Set<Service2> services = new HashSet<>();
		matrix.db.QueryIterator queryResults = null;
		try {
			query.open(ctx);
			query.setBusinessObjectType("CEnv Service");
			query.setBusinessObjectRevision("-");
			query.setVaultPattern("eService Production");
			// A null or empty expression leaves the query unfiltered, which is how fetchAll
			// returns every service.
			if (where != null && !where.isEmpty()) {
				query.setWhereExpression(where);
			}
			if (limit > 0) {
				query.setObjectLimit(limit);
			}
			queryResults = query.getIterator(ctx, selectable, (short) 1);
			while (queryResults.hasNext()) {
				matrix.db.BusinessObjectWithSelect service = queryResults.next();
				Service2 s = new Service2(service.getSelectData("name"));
				s.setCenv(MatrixUtil.getAttribute(service, "Service CEnv"));
				s.setCredentials(MatrixUtil.getAttribute(service, "Service Credentials"));
				s.setType(MatrixUtil.getAttribute(service, "Service Type"));
				s.setUrl(MatrixUtil.getAttribute(service, "Service URL"));
				s.setVersion(MatrixUtil.getAttribute(service, "Service Version"));
				// Marks each result as loaded directly, because these objects are built from
				// server data rather than through load().
				s.loaded = true;
				services.add(s);
			}
		} finally {
			if (queryResults != null) {
				queryResults.close();
			}
			query.close(ctx);
		}
		return services;
	}

	/**
	 * To name set.
	 *
	 * @param services the services
	 * @return the sets the
	 */
	public static Set<String> toNameSet(Set<Service2> services) {
		Set<String> names = new HashSet<>();
		for (Service2 service : services) {
			names.add(service.getName());
		}
		return names;
	}

	/**
	 * To name list.
	 *
	 * @param services the services
	 * @return the list
	 */
	public static List<String> toNameList(List<Service2> services) {
		List<String> names = new ArrayList<>();
		// Keeps the list order and any duplicate names, unlike toNameSet.
		for (Service2 service : services) {
			names.add(service.getName());
		}
		return names;
	}

	/**
	 * To map.
	 *
	 * @param services the services
	 * @return the map
	 * @throws MatrixException the matrix exception
	 */
	public static Map<String, Service2> toMap(Set<Service2> services) throws MatrixException {
		Map<String, Service2> map = new HashMap<>();
		for (Service2 service : services) {
			// If two services share a name, the later one replaces the earlier, though equals
			// already makes them one element of the input set.
			map.put(service.getName(), service);
		}
		return map;
	}

	/**
	 * Generate a service name.
	 *
	 * @param environment the environment
	 * @param service     the service
	 * @return the string
	 */
	public static String buildName(String environment, Type service) {
		return environment + "_" + service.toString();
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return this.getName();
	}

	/**
	 * Dump.
	 *
	 * @return the string
	 */
	public String dump() {
		return "Service2{name=" + name + ", type=" + type + ", cenv=" + cenv + ", url=" + url + ", credentials="
				+ credentials + ", pnosync=" + pnosync + ", wsurl=" + wsurl + ", version=" + version + ", loaded="
				+ loaded + '}';
	}
}
