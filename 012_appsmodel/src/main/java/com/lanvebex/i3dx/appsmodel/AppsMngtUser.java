/*
 * Models a Person business object in the Matrix database and gathers the queries and MQL commands
 * that read and change people and the products granted to them. An instance's fields (names,
 * email, lifecycle state, loaded flag) are filled in one of two ways: by the private load through
 * fetchOne, or by the shared private fetch that all the bulk, paged and filtered lookups go
 * through. Product grants are read by running list commands whose text output parseProducts turns
 * into a ProductSet. parseApplications then maps that ProductSet to an ApplicationSet through
 * Product. In each product method, EnvPropertyUtil.isOnPremisse decides whether a global person or
 * product field is read or one field per "onlineinstance[env]". Error text returned by a command
 * is logged to the "mqlerror" logger and becomes false, zero or an empty result; it is not thrown.
 */
package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.set.ApplicationSet;
import com.lanvebex.i3dx.appsmodel.set.ProductSet;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.SelectList;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class modeling an Awl user
 */
public class AppsMngtUser {
	
	/**
	 * Identity of the user: equals, hashCode and toString use only this field, and every query
	 * looks it up as a Person name with revision "-".
	 */
	private String name; // Aka login
	private String firstname; 
	private String lastname; 
	private String email; 
	/**
	 * Lifecycle state as read from the "current" select; isActive compares it to "Active", so the
	 * empty initial value counts as inactive.
	 */
	private String current;
	
	/**
	 * Set true by load, by fetch with loadDetails and by fetchMultipleEnvRelationship; promote
	 * trusts the cached state without a new query when this is true.
	 */
	private boolean loaded = false;
	
	/**
	 * Matches a per-environment grant line such as "onlineinstance[E1].product = P1": group 1 is
	 * the environment ("E1") and group 2 the product ("P1"), which the caller trims.
	 */
	private final static Pattern onlineinstanceProductPattern = Pattern.compile("^onlineinstance\\[(.*)]\\.product\\s*=\\s*(.*)$");
	/**
	 * Same shape for person values: "onlineinstance[E1].person = bob" gives environment "E1" and
	 * person "bob".
	 */
	private final static Pattern onlineinstancePersonPattern = Pattern.compile("^onlineinstance\\[(.*)]\\.person\\s*=\\s*(.*)$");
	/**
	 * Matches a global grant line "product = P1", group 1 being "P1"; parseProducts tries it
	 * before productPattern, which would also accept this line.
	 */
	private final static Pattern onPremiseProductPattern = Pattern.compile("^product\\s*=\\s*(.*)$");
	/**
	 * Global counterpart for persons: "person = bob" yields "bob"; it is tried before
	 * personPattern for the same reason.
	 */
	private final static Pattern onPremisePersonPattern = Pattern.compile("^person\\s*=\\s*(.*)$");
	/**
	 * Header line that opens a person's block, e.g. "person alice"; group 1 becomes the current
	 * person for the grant lines that follow.
	 */
	private final static Pattern personPattern = Pattern.compile("^person\\s*(.*)$");
	/**
	 * Header line that opens a product's block, e.g. "product P1"; group 1 becomes the current
	 * product for the person lines that follow.
	 */
	private final static Pattern productPattern = Pattern.compile("^product\\s*(.*)$");
	
	/**
	 * State names written by setActive and checked by isActive; the comparison is exact and
	 * case-sensitive.
	 */
	private final static String currentActive = "Active";
	private final static String currentInactive = "Inactive";
	
	/**
	 * Constructor
	 * @param name Unique name of the user to model here in
	 */
	public AppsMngtUser(String name) {
		super();
		this.name = name;
		// Optional fields start empty rather than null, so isActive, dump and the equalsIgnoreCase
		// check in fetchByEmail work on a user that was never loaded.
		firstname = "";
		lastname = "";
		email = "";
		current = "";
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	
	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getCurrent() {
		return current;
	}
	public void setCurrent(String current) {
		this.current = current;
	}
	
	public boolean isActive() {
		// True only for the exact string "Active"; a user built with the constructor and never
		// loaded reports false.
		return (current.equals(currentActive));
	}
	public void setActive(boolean active) {
		// Changes only the in-memory state; promote and demote call it after their command
		// succeeded, so the object matches the database without a reload.
		if (active) {
			setCurrent(currentActive);
		}
		else {
			setCurrent(currentInactive);
		}
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	public boolean isLoaded() {
		return loaded;
	}
	
	@Override
	public int hashCode() {
		int hash = 5;
		// The hash comes from the name alone, to stay consistent with equals; a null name gives 61
		// * 5 + 0 = 305.
		hash = 61 * hash + (this.name != null ? this.name.hashCode() : 0);
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance of a subclass never equals an AppsMngtUser with
		// the same name.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AppsMngtUser other = (AppsMngtUser) obj;
		// Two users are equal exactly when their names are equal or both null; other fields are
		// ignored, so sets of users collapse entries by name.
		if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	
	/**
	 * Check if self exist in DB
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	public boolean exists(Context context) throws MatrixException {
		
		// Delegates to the static check with this user's name; a null or empty name yields false
		// without a query.
		return AppsMngtUser.
				exists(context,
						this.name);
	}
	
	/**
	 * Check existence of a user defined by userName in 3DSpace
	 * @param context
	 * @param userName
	 * @return
	 * @throws MatrixException
	 */
	public static boolean exists(Context context,
				String userName) throws MatrixException {

		// Null or empty names are rejected before any command runs.
		if ((userName == null) ||
			(userName.isEmpty())) {
			return false;
		}

		MQLCommand mqlcommand = new MQLCommand();

		MatrixMQLPattern mqlPattern = new MatrixMQLPattern();

		// Temporary bus query whose three arguments fill type, name and revision in that order.
		mqlPattern.tempQueryBus();

		List<String> args = new ArrayList<String>();
		
		args.add("Person");
		args.add(userName);
		args.add("-");

		mqlcommand.executeCommand(context,
								  mqlPattern.pattern(),
								  args);

		String resultString = mqlcommand.getResult();
		String errorString = mqlcommand.getError();

		// A non-empty error is logged and control falls through to return false, so a failed query
		// and a missing user look the same to the caller.
		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
		}
		else {
			if (resultString != null) {
				// Existence is decided by a substring test on the raw result text, not by parsing
				// it.
				return (resultString.contains(userName));
			}
		}

		return false;
	}

    /**
     * Load self
     * @param context
     * @throws MatrixException
     */
    private boolean load(Context context) throws MatrixException {

        // Reads this user's details by exact type, name and revision "-" in the "eService
        // Production" vault. It returns whether an object was found and sets loaded to the same
        // value; when nothing is found, the fields keep their previous values.
        Query query = new Query();
        SelectList selectList = new SelectList();
        // attribute[ADM_Attributes.ATTRIBUTE_FIRST_NAME].value
        selectList.addAttribute("First Name");
        // attribute[ADM_Attributes.ATTRIBUTE_LAST_NAME].value
        selectList.addAttribute("Last Name");
        // attribute[ADM_Attributes.ATTRIBUTE_EMAIL_ADDRESS].value
        selectList.addAttribute("Email Address");
        // current
        selectList.addElement("current");

        QueryIterator queryIterator = null;
        try {
            query.open(context);
            query.setBusinessObjectType("Person");
            query.setBusinessObjectName(this.name);
            query.setBusinessObjectRevision("-");
            query.setVaultPattern("eService Production");
            // At most one object is requested, and only the first result is read.
            query.setObjectLimit((short) 1);
            queryIterator = query.getIterator(context, selectList, (short) 1);
            if (queryIterator.hasNext()) {

            	BusinessObjectWithSelect objWS = queryIterator.next();

                setFirstname (MatrixUtil.getAttribute(objWS, "First Name"));
                setLastname(MatrixUtil.getAttribute(objWS, "Last Name"));
                setEmail(MatrixUtil.getAttribute(objWS, "Email Address"));
                setCurrent(objWS.getSelectData("current"));

                loaded = true;
            }
            else {
                loaded = false;
            }
        }
        finally {
            // Runs whether or not the read throws; the iterator is still null when setup failed
            // before getIterator, hence the null check before closing it.
            if (queryIterator != null) {
                queryIterator.close();
            }

            query.close(context);
        }

        return loaded;
    }

	/**
	 * Promote self
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	public boolean promote(Context context) throws MatrixException {
		
		// Returns false without changes when the Person does not exist; the existence query runs
		// first even when the object is already loaded.
		Logger logger = LoggerFactory.getLogger(AppsMngtUser.class);

		if (!this.exists(context)) {
			return false;
		}

        // A loaded and active object is trusted as it is. Otherwise the state is read again,
        // because an unloaded object's current is empty and would look inactive.
        if (this.isLoaded() &&
            this.isActive()) {
            logger.debug("User {} is already promoted",
                        this);

			return true;
        }
        else {
            try {
                // fetchOne throws when the user cannot be loaded; the catch below turns that into
                // false, so the promote command is never sent when the state could not be read.
                AppsMngtUser freshUser = AppsMngtUser.fetchOne(context, name);

                if (freshUser.isActive()) {
					logger.debug("User {} is already promoted",
						freshUser);

					return true;
                }
            }
            catch (Exception exp) {
                logger.error("Impossible to fetch user", exp);
                return false;
            }
        }

		// Reached only when the freshly read state is not "Active"; promoteBus takes type, name
		// and revision as its three arguments.
		MatrixMQLPattern mql = new MatrixMQLPattern();
		mql.promoteBus();

		List<String> mqlArgs = new ArrayList<String>();
		
		mqlArgs.add("Person");
		mqlArgs.add(this.getName());
		mqlArgs.add("-");

		MQLCommand cmd = new MQLCommand();

		cmd.executeCommand(context,
						   mql.pattern(),
						   mqlArgs);

		String errorString = cmd.getError();

		// On error the local state is left unchanged and false is returned.
		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger mqlLogger = LoggerFactory.getLogger("mqlerror");
			mqlLogger.error(errorString.trim());

			return false;
		}

		// Only current changes here; loaded keeps its previous value.
		this.setActive(true);

		return true;
	}

	/**
	 * Demote self
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	public boolean demote(Context context) throws MatrixException {

		// Unlike promote, no state check happens here: the demote command is sent whenever the
		// Person exists, whatever its current state.
		if (!this.exists(context)) {
			return false;
		}
		
		MatrixMQLPattern mql = new MatrixMQLPattern();
		mql.demoteBus();

		List<String> mqlArgs = new ArrayList<String>();
		
		mqlArgs.add("Person");
		mqlArgs.add(this.getName());
		mqlArgs.add("-");

		MQLCommand cmd = new MQLCommand();

		cmd.executeCommand(context,
						   mql.pattern(),
						   mqlArgs);

		String errorString = cmd.getError();

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());

			return false;
		}

		// After a successful demote the in-memory state becomes "Inactive", matching isActive() ==
		// false.
		this.setActive(false);

		return true;
	}

    public static AppsMngtUser fetchOne(Context context,
                                        String userName) throws MatrixException, Exception {

        // Rejects null or empty names with a plain Exception, and load failing also throws, so a
        // returned user always has loaded set and its details read.
        if ((userName == null) ||
            (userName.isEmpty()) ) {
            throw new Exception("Impossible to load User with NULL or EMPTY name");
        }

        AppsMngtUser newUser = new AppsMngtUser(userName);

        boolean loaded = newUser.load(context);

        if (!loaded) {
            throw new Exception("User " + userName + " does not exist");
        }

        return newUser;
    }

	/* Replace quote characters by the single-character wildcard so a value stays inside its match pattern */
	private static String matchValue(String value) {
		// Example: "O'Brien" becomes "O?Brien", so the value can no longer close the quoted
		// pattern it is placed in; null passes through as null.
		return (value == null) ? null : value.replace("'", "?").replace("\"", "?");
	}

	public static AppsMngtUser fetchByEmail(Context context,
											String email) throws MatrixException {

		StringBuilder clauses = new StringBuilder();

		// Builds "(<Email Address attribute> ~~ '<email>')"; the exact attribute expression comes
		// from MatrixUtil.attribute.
		clauses.append("(").
				append(MatrixUtil.attribute("Email Address")).
				append(" ~~ '").append(matchValue(email)).append("')");

		// No name set, no object limit, no filter and details loaded, so every matching Person is
		// read with its attributes.
		List<AppsMngtUser> emailUsers = AppsMngtUser.fetch(
												  context,
												  clauses.toString(),
												  null,
												  (short) 0,
												  null,
												  true,
												  null,
												  true);
		// The pattern match can be broader than equality, since quotes were turned into wildcards.
		// Candidates are therefore narrowed by a case-insensitive comparison with the original
		// email; the first equal one in query order is returned, or null when none is equal.
		for (AppsMngtUser emailUser: emailUsers) {
			if (emailUser.getEmail().equalsIgnoreCase(email)) {
				return emailUser;
			}
		}

		return null;
	}

	/**
	 * Fetch all users from DB
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	public static Set<AppsMngtUser> fetchAll(Context context) throws MatrixException {

		// No clauses, names or filter leave the where expression as "()", which fetch skips, and
		// limit 0 sets no object limit, so every Person in the vault is read with details. The
		// list then becomes a set keyed by name.
		return listToSet(AppsMngtUser.fetch(
												  context,
												  null,
												  null,
												  (short) 0,
												  null,
												  true,
												  null,
												  true));
	}

    /**
     * Load all users that are requested in the names parameter
     *
     * @param names The names of the users to load
     * @return A set of User objects loaded
     */
    public static Set<AppsMngtUser> fetchMultiple(Context context,
                                                   		 Set<String> names) throws MatrixException {

        // names must not be null, since isEmpty is called on it directly; an empty set returns an
        // empty result without a query.
        if (names.isEmpty()) {
            return new HashSet<>();
        }

        // fetch ORs each requested name into the where clause; names with no matching Person are
        // simply absent from the result.
        return AppsMngtUser.listToSet(AppsMngtUser.fetch(context,
										null,
                                        names,
                                        (short) 0,
                                        null,
                                        true,
										null,
                                        true));
    }

	/**
	 * Get multiple (sorted, paginated and filtered) users in a single batch
	 * @param context
	 * @param names
	 * @param offset
	 * @param limit
	 * @param sortBy
	 * @param ascend
	 * @param filter
	 * @return
	 * @throws MatrixException
	 */
	public static List<AppsMngtUser> fetchMultipleSortedPageFiltered(Context context,
												Set<String> names,
												int offset,
												int limit,
												String sortBy,
												boolean ascend,
												String filter) throws MatrixException {

        // An empty name set returns at once; names must not be null.
        if (names.isEmpty()) {
            return new ArrayList<>();
        }

		// A non-positive limit means the whole name set: 40 names with limit 0 give limit 40.
		if (limit <= 0) {
			limit = names.size();
		}

		// Negative offsets are clamped to 0; the value goes through a short cast, so offsets above
		// 32767 wrap.
		offset = (short) Math.max(offset, 0);

		// The first pass must read everything up to the end of the page: offset 20 and limit 10
		// give 30. Sums above 32767 wrap when cast to short.
		short searchLimit = (short) (offset + limit);

		// First pass reads names only, sorted and filtered by the query, so the page is cut from
		// the sorted order without loading attributes.
		List<String> allNames = AppsMngtUser.fetchNames(context,
										null,
										names,
										searchLimit,
										sortBy,
										ascend,
										filter);

		// Cuts the page from the sorted names. With offset 20, limit 10 and 30 names found,
		// subList(20, min(30, 31)) gives 10 names; with only 15 found, subList(15, 15) is empty.
		// The result is a view of allNames.
		List<String> usersToLoad = allNames.subList(
										Math.min(offset, allNames.size()),
										Math.min(allNames.size(), offset + limit + 1));

		if ((usersToLoad == null) ||
			(usersToLoad.isEmpty())) {

			return new ArrayList<>();
		}

		// Second pass loads details for exactly the page's names, sorted and filtered the same way
		// so the order follows the sort key; its object limit equals the page size.
		return AppsMngtUser.fetch(context,
										null,
										Util.listToSet(usersToLoad),
										(short) usersToLoad.size(),
										sortBy,
										ascend,
										filter,
										true);
	}

	/**
	 * Runs fetch without details and keeps only the names, in the query's sort order, through
	 * toNameList.
	 */
	private static List<String> fetchNames(Context context,
										String clauses,
										Set<String> names,
										short limit,
										String sortBy,
										boolean ascend,
										String filter) throws MatrixException {

		List<AppsMngtUser> allUsers = AppsMngtUser.fetch(context,
													clauses,
													names,
													limit,
													sortBy,
													ascend,
													filter,
													false);

		return AppsMngtUser.toNameList(allUsers);
	}

	/**
	 * Central query behind the bulk lookups. It builds a where expression from optional raw
	 * clauses, a name disjunction and a free-text filter, ANDs together those that are present,
	 * and reads matching Persons in the "eService Production" vault sorted by the sortBy
	 * attribute. With loadDetails each user gets names, email and state and is marked loaded;
	 * otherwise only its name is set.
	 */
	private static List<AppsMngtUser> fetch(Context context,
											String clauses,
										    Set<String> names,
											short limit,
											String sortBy,
											boolean ascend,
											String filter,
											boolean loadDetails) throws MatrixException {

        Query query = new Query();
        SelectList selectList = new SelectList();
		selectList.addName();

		if (loadDetails) {
			// attribute[ADM_Attributes.ATTRIBUTE_FIRST_NAME].value
			selectList.addAttribute("First Name");
			// attribute[ADM_Attributes.ATTRIBUTE_LAST_NAME].value
			selectList.addAttribute("Last Name");
			// attribute[ADM_Attributes.ATTRIBUTE_EMAIL_ADDRESS].value
			selectList.addAttribute("Email Address");
			// current
			selectList.addElement("current");
		}

		StringList sortKeys = new StringList();
		// A single sort key: '+' before the attribute expression for ascending, '-' for
		// descending; for example "Last Name" descending becomes "-" followed by
		// MatrixUtil.attribute("Last Name").
		char direction = ascend ? '+' : '-';
		sortKeys.addElement(direction + MatrixUtil.attribute(sortBy));

		// Starts with "(", so a length above 1 means a part was already appended and the next one
		// needs " AND ".
		StringBuilder whereExpr = new StringBuilder("(");

		if ((clauses != null) &&
			(!clauses.isEmpty())) {

			whereExpr.append(clauses);
		}

		if ((names != null) &&
			(!names.isEmpty())) {

			if (whereExpr.length() > 1) {
				whereExpr.append(" AND ");
			}

			whereExpr.append(MatrixUtil.buildWhereDisjunction("name",
						names));
		}

		if ((filter != null) &&
			(!filter.isEmpty())) {

			if (whereExpr.length() > 1) {
				whereExpr.append(" AND ");
			}

			// The filter is wrapped in '*' wildcards for a contains match: "smi" and "smi*" both
			// become "*smi*". Quotes are then replaced by matchValue.
			if (!filter.startsWith("*")) {
				filter = "*" + filter;
			}

			if (!filter.endsWith("*")) {
				filter = filter + "*";
			}

			filter = matchValue(filter);
			// A user passes the filter when any one of first name, last name or email address
			// matches.
			whereExpr.append("((").append(MatrixUtil.attribute("First Name")).append(" ~~ '").append(filter).
					append("') OR (").
					append(MatrixUtil.attribute("Last Name")).append(" ~~ '").append(filter).
					append("') OR (").
					append(MatrixUtil.attribute("Email Address")).append(" ~~ '").append(filter).append("'))");
		}

		whereExpr.append(")");

		List<AppsMngtUser> userList = new ArrayList<>();

        QueryIterator queryIterator = null;
        try {

            query.open(context);
            query.setBusinessObjectType("Person");
            query.setBusinessObjectName("*");
            query.setBusinessObjectRevision("-");
            query.setVaultPattern("eService Production");

			// "()" has length 2 and means no condition was added; then no where expression is set
			// and every Person matches.
			if (whereExpr.length() > 2) {
				query.setWhereExpression(whereExpr.toString());
			}

            // Zero means unlimited, so no object limit is set.
            if (limit > 0) {
                query.setObjectLimit(limit);
            }

            queryIterator = query.getIterator(context, selectList, limit, sortKeys);

            while (queryIterator.hasNext()) {
                BusinessObjectWithSelect objWS = queryIterator.next();

				// The name is always selected, so every result has at least its name.
				AppsMngtUser newUser = new AppsMngtUser(objWS.getSelectData("name"));
				if (loadDetails) {
					newUser.setFirstname(MatrixUtil.getAttribute(objWS, "First Name"));
					newUser.setLastname(MatrixUtil.getAttribute(objWS, "Last Name"));
					newUser.setEmail(MatrixUtil.getAttribute(objWS, "Email Address"));
					newUser.setCurrent(objWS.getSelectData("current"));
					// Writes the same flag that setLoaded sets, marking the details as read.
					newUser.loaded = true;
				}

                userList.add(newUser);
            }
        }
        finally {
            // Closed in finally, iterator before query, also when reading throws.
            if (queryIterator != null) {
                queryIterator.close();
            }

            query.close(context);
        }

		return userList;
	}

	/**
	 * Get multiple (sorted, paginated and filtered) users in a single batch that are linked
	 * through "Has Members" to one of the given names
	 * @param context
	 * @param filter
	 * @return
	 * @throws MatrixException
	 */
	public static Map<String, AppsMngtUser> fetchMultipleEnvRelationship(Context context,
												Set<String> names,
												int offset,
												int limit,
												String sortBy,
												boolean ascend,
												String filter) throws MatrixException {

        if ((names == null) ||
			(names.isEmpty())) {

			return new HashMap<>();
		}

		// Reads one row beyond the page so a caller can tell whether more results follow: offset
		// 10 and limit 5 give 16.
		int searchLimit = Math.max(offset, 0) +
				limit + 1; /* optimization to know if more adjacent results exist */

		// LinkedHashMap keeps the query's sorted order of insertion while keying users by name.
		Map<String, AppsMngtUser> userDetails = new LinkedHashMap<>();

        Query query = new Query();

        StringBuilder whereExpr = new StringBuilder();

		whereExpr.append("((");

		for (String name: names) {
			// Each name adds "( to[Has Members].from.name ~~ '<name>') OR ", which matches Persons
			// that have a "Has Members" link from an object of that name.
			whereExpr.append("(").
					append(" to[Has Members].from.name").append(" ~~ '").append(name).
					append("') OR ");
		}

		// Removes the trailing " OR " (4 characters) left by the loop; with names g1 and g2 the
		// text is then "(((... 'g1') OR (... 'g2')".
		whereExpr.delete(whereExpr.length() - 4, whereExpr.length());

		// Closes the name group, so the filter below is ANDed with the whole disjunction.
		whereExpr.append(")");

        if ((filter != null) &&
            (!filter.isEmpty())) {

            if (!filter.startsWith("*")) {
                filter = "*" + filter;
            }

            if (!filter.endsWith("*")) {
                filter = filter + "*";
            }

            filter = matchValue(filter);
            whereExpr.append(" AND ").append("((").append(MatrixUtil.attribute("First Name")).append(" ~~ '").append(filter).
                    append("') OR (").
                    append(MatrixUtil.attribute("Last Name")).append(" ~~ '").append(filter).
                    append("') OR (").
                    append(MatrixUtil.attribute("Email Address")).append(" ~~ '").append(filter).append("'))");
        }

		// Closes the outer group opened by "((", giving "((<members>) AND (<filter>))" or
		// "((<members>))".
		whereExpr.append(")");

        SelectList selectList = new SelectList();
        selectList.addName();
        selectList.addElement("current");

		StringList sortKeys = new StringList();

		// Sort keys are built only when sortBy is given; otherwise the iterator is requested
		// without them below.
		if ((sortBy != null) &&
			(!sortBy.isEmpty())) {

	        char direction = ascend ? '+' : '-';
	        sortKeys.addElement(direction + MatrixUtil.attribute(sortBy));
		}

        QueryIterator queryIterator = null;
        try {
            query.open(context);

            query.setBusinessObjectType("Person");
            query.setBusinessObjectName("*");
            query.setBusinessObjectRevision("-");
            query.setVaultPattern("eService Production");

            if (!whereExpr.toString().isEmpty()) {
                query.setWhereExpression(whereExpr.toString());
            }

			if (searchLimit > 0) {
				// The limit is applied as a short, so values above 32767 wrap.
				query.setObjectLimit((short) searchLimit);
			}

			if ((sortBy != null) &&
				(!sortBy.isEmpty())) {
				queryIterator = query.getIterator(context, selectList, (short) searchLimit, sortKeys);
			}
			else {
				queryIterator = query.getIterator(context, selectList, (short) searchLimit);
 			}

            // Rows before the offset are read but skipped: with offset 10, rows 0 to 9 are dropped
            // and the rest, up to limit + 1, are kept. A negative offset skips nothing.
            int index = 0;
            while (queryIterator.hasNext()) {
                BusinessObjectWithSelect objWS = queryIterator.next();
                if (index++ < offset) {
                    continue;
                }
                AppsMngtUser newUser = new AppsMngtUser(objWS.getSelectData("name"));
                newUser.setCurrent(objWS.getSelectData("current"));

				// Only name and state are read, yet the users are marked loaded, so promote will
				// trust their state without reading names or email.
				newUser.setLoaded(true);
                userDetails.put(newUser.getName(), newUser);
            }
        }
        finally {
            if (queryIterator != null) {
                queryIterator.close();
            }

            query.close(context);
        }

        return userDetails;
    }

    /**
     * Counts Persons linked through "Has Members" from one of the given names that also match the
     * optional filter. The where expression is the one fetchMultipleEnvRelationship builds,
     * evaluated as a count instead of a listing.
     */
    public static int countUsers(Context context,
                                 Set<String> names,
                                 String filter) throws MatrixException {

        // Null or empty names give 0 without a query.
        if ((names == null) ||
            (names.isEmpty()) ) {
            return 0;
        }

        int userCount = 0;

        StringBuilder mqlWhereExpr = new StringBuilder();

        mqlWhereExpr.append("((");

        for (String name: names) {
            mqlWhereExpr.append("(").
                    append(" to[Has Members].from.name").append(" ~~ '").append(name).
                    append("') OR ");
        }

        mqlWhereExpr.delete(mqlWhereExpr.length() - 4, mqlWhereExpr.length());

        mqlWhereExpr.append(")");

        if ((filter != null) &&
                (!filter.isEmpty())) {

            if (!filter.startsWith("*")) {
                filter = "*" + filter;
            }

            if (!filter.endsWith("*")) {
                filter = filter + "*";
            }

            if ((names != null) && (!names.isEmpty())) {
                mqlWhereExpr.append(" AND ");
            }

            filter = matchValue(filter);
            mqlWhereExpr.append("((").append(MatrixUtil.attribute("First Name")).append(" ~~ '").append(filter).
                    append("') OR (").
                    append(MatrixUtil.attribute("Last Name")).append(" ~~ '").append(filter).
                    append("') OR (").
                    append(MatrixUtil.attribute("Email Address")).append(" ~~ '").append(filter).append("'))");
        }

        mqlWhereExpr.append(")");

        MQLCommand mqlcommand = new MQLCommand();
        MatrixMQLPattern mqlPattern = new MatrixMQLPattern();
        // Builds an evaluated count over a temporary bus query. The arguments fill the count flag,
        // type, name and revision patterns ("*" for both), then the where clause added by
        // where().addField().
        mqlPattern.evalExprCount();
        mqlPattern.addtempQueryBus();

        List<String> args = new ArrayList<String>();

        args.add("COUNT true");
        args.add("Person");
        args.add("*");
        args.add("*");

        mqlPattern.where().addField();
        args.add(mqlWhereExpr.toString());

        mqlcommand.executeCommand(context, mqlPattern.pattern(), args);

        String resultString = mqlcommand.getResult();
        String errorString = mqlcommand.getError();

        // Errors are logged and leave the count at 0.
        if ((errorString != null) &&
                (!errorString.isEmpty())) {
            Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorString.trim());
        }
        else {

            try {
                // The result text must be a plain integer after trimming; anything else is logged
                // and gives 0.
                userCount = Integer.parseInt(resultString.trim());
            }
            catch (NumberFormatException exp) {
                Logger logger = LoggerFactory.getLogger(AppsMngtUser.class);
                logger.error("NumberFormatException in countUsers", exp);
                return 0;
            }
        }

        return userCount;
    }

	/**
	 * Counts Persons whose names are in the given set and that match the optional filter. It uses
	 * the same count command as countUsers, but tests names directly instead of membership links.
	 */
	public static int countUsersNotGranted(Context context,
										   Set<String> names,
										   String filter) throws MatrixException {
		
		if ((names == null) ||
				(names.isEmpty()) ) {
			return 0;
		}

		int userCount = 0;

        StringBuilder mqlWhereExpr = new StringBuilder();
		// Opens "(" around the name disjunction, giving "(<names>)" or "(<names> AND ((first) OR
		// (last) OR (email)))".
		mqlWhereExpr.append("(").
					append(MatrixUtil.buildWhereDisjunction("name", names));

        if ((filter != null) &&
                (!filter.isEmpty())) {

            if (!filter.startsWith("*")) {
                filter = "*" + filter;
            }

            if (!filter.endsWith("*")) {
                filter = filter + "*";
            }

			mqlWhereExpr.append(" AND ");

            filter = matchValue(filter);
            mqlWhereExpr.append("((").append(MatrixUtil.attribute("First Name")).append(" ~~ '").append(filter).
                    append("') OR (").
                    append(MatrixUtil.attribute("Last Name")).append(" ~~ '").append(filter).
                    append("') OR (").
                    append(MatrixUtil.attribute("Email Address")).append(" ~~ '").append(filter).append("'))");
        }

		mqlWhereExpr.append(")");

        MQLCommand mqlcommand = new MQLCommand();
        MatrixMQLPattern mqlPattern = new MatrixMQLPattern();
        mqlPattern.evalExprCount();
        mqlPattern.addtempQueryBus();

        List<String> args = new ArrayList<String>();

        args.add("COUNT true");
        args.add("Person");
        args.add("*");
        args.add("*");

        mqlPattern.where().addField();
        args.add(mqlWhereExpr.toString());

        mqlcommand.executeCommand(context, mqlPattern.pattern(), args);

        String resultString = mqlcommand.getResult();
        String errorString = mqlcommand.getError();

        if ((errorString != null) &&
                (!errorString.isEmpty())) {
            Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorString.trim());
        }
        else {

            try {
                userCount = Integer.parseInt(resultString.trim());
            }
            catch (NumberFormatException exp) {
                Logger logger = LoggerFactory.getLogger(AppsMngtUser.class);
                logger.error("NumberFormatException in countUsers", exp);
                return 0;
            }
        }

        return userCount;
	}

	/**
	 * Parse a tree of Person x Product x OnlineInstance x Value from MQL order "_listPerson PERSON select product dump"
	 * @param mqlResult
	 * @return
	 */
	private static ProductSet parseProducts(String mqlResult) {

		Logger log = LoggerFactory.getLogger(AppsMngtUser.class);

		// Builds a ProductSet from list output line by line. Header lines set a current person or
		// product. A product grant line then adds an entry with the current person, and a person
		// grant line adds one with the current product. Global grants get the environment
		// "onpremise".
		ProductSet newProductSet = new ProductSet();

		// The text is split on "\n" after a trim; each line is trimmed again below, which also
		// drops a trailing "\r".
		String[] lines = mqlResult.trim().split("\n");
		
		// Both start null; a grant line met before any header is added with a null person or
		// product.
		String currentPerson = null;
		String currentProduct = null;
		Matcher mProduct;
		Matcher mProductForEnv; // Platform case
		Matcher mPerson;
		Matcher mPersonForEnv; // Platform case
		Matcher mPersonForProduct;
		Matcher mProductForPerson;
		
		for (String line: lines) {

			line = line.trim();

			if (line.isEmpty()) {
				continue;
			}

			// All six patterns are tried on each line. The order of the tests below matters
			// because "product = P1" and "person = bob" also fit the header patterns.
			mPerson = personPattern.matcher(line);
			mProduct = productPattern.matcher(line);
			mProductForEnv = onlineinstanceProductPattern.matcher(line); // Platform case
			mProductForPerson = onPremiseProductPattern.matcher(line);
			mPersonForEnv = onlineinstancePersonPattern.matcher(line); // Platform case
			mPersonForProduct = onPremisePersonPattern.matcher(line);

			// Case of product granted to the current person
			if ((mProductForEnv.matches()) ||
					(mProductForPerson.matches())) {

				boolean isProductForEnv = mProductForEnv.matches();
				boolean isProductForPerson = mProductForPerson.matches();

				if ((isProductForEnv) ||
					(isProductForPerson)) {

					String envName;
					String product;

					// Case of environment
					if (isProductForEnv) {
						// Example: under header "person alice", "onlineinstance[E1].product = P1"
						// adds (alice, E1, P1); the environment group is not trimmed.
						envName = mProductForEnv.group(1); // Env name
						product = mProductForEnv.group(2).trim();
					}
					else {
						// A global line "product = P1" gets the fixed environment "onpremise", the
						// key getUsersThatOwnProduct uses in on-premise mode.
						envName = "onpremise";
						product = mProductForPerson.group(1).trim();
					}

					newProductSet.add(currentPerson,
								      envName,
								      product);
				}
			}
			else {
				// Case of person
				if ((mPersonForEnv.matches()) ||
					(mPersonForProduct.matches())) {

					boolean isPersonForEnv = mPersonForEnv.matches();
					boolean isPersonForProduct = mPersonForProduct.matches();					

					if ((isPersonForEnv) ||
						(isPersonForProduct)) {

						String envName;
						String person;

						// Case of environment
						if (isPersonForEnv) {
							// Example: under header "product P1", "onlineinstance[E1].person =
							// bob" adds (bob, E1, P1).
							envName = mPersonForEnv.group(1); // Env name
							person = mPersonForEnv.group(2).trim();
						}
						else {
							envName = "onpremise";
							person = mPersonForProduct.group(1).trim();
						}

						newProductSet.add(person,
										  envName,
									      currentProduct);
					}
				}
				else if (mPerson.matches()) {
					// Headers are tested only after both grant forms failed, so "person alice"
					// starts a person block while "person = alice" is a grant.
					currentPerson = mPerson.group(1).trim();
				}
				else if (mProduct.matches()) {
					currentProduct = mProduct.group(1).trim();
				}
				else {
					// Unrecognised lines are logged and ignored, and parsing continues.
					log.warn("Line {} does not match any pattern",
							 line);
				}
			}
		}

		return newProductSet;
	}

	/**
	 * Parse a tree of Person x Product x OnlineInstance x Value from MQL order "_listPerson PERSON select product dump"
	 * and resolve the derived applications
	 * @param context
	 * @param mqlResult
	 * @return
	 */
	private static ApplicationSet parseApplications(Context context,
											  		String mqlResult,
											  		String personName) throws MatrixException {

		// Products granted to personName in any environment are mapped to applications through
		// Product.getDerivativeProducts. Each application is then added once for each environment
		// and granting product.
		ProductSet userProducts = AppsMngtUser.parseProducts(mqlResult);

    	Set<String> productNames = userProducts.getProductsForUser(personName);

		/* Switch to product-centered model to get linked apps */
		Map<String, Set<String>> groupedApps = Product.getDerivativeProducts(context,
														    productNames);

		// A granted "InternalDS" maps to every AppDefinition name, with no limit, replacing any
		// entry getDerivativeProducts returned for it.
		if (productNames.contains("InternalDS")) {
			// Work around for InternalDS
			Set<String> appNames = MatrixUtil.fetchNames(context,
												"AppDefinition",
												null,
												(short) 0);

			groupedApps.put("InternalDS",
					appNames);
		}
	
    	ApplicationSet envApplicationSet = new ApplicationSet();

		// Example: P1 granted in E1 and E2, with applications A and B, adds (A,E1,P1), (B,E1,P1),
		// (A,E2,P1) and (B,E2,P1).
		for (Map.Entry<String, Set<String>> envProductsEntry : userProducts.getProductsByEnvironments(personName).entrySet()) {

			String env = envProductsEntry.getKey();
			
			Set<String> products = envProductsEntry.getValue();
			
			for (String envProduct: products) {
				
    	        Set<String> groupedApp = groupedApps.get(envProduct);
    	        
    	        // Products with no entry in groupedApps contribute no applications.
    	        if (groupedApp != null) {

    	            for (String app : groupedApp) {
						
						envApplicationSet.add(app, env, envProduct);
    	            }
    	        }
			}
		}
		
	    return envApplicationSet;
    }

	/**
     * Build a Product x OnlineInstance x Value from MQL order "_listPerson PERSON select product dump"
     * and resolve the derived applications
	 * @param context
     * @param mqlResult
     * @return
     */
    private static ApplicationSet parseApplications(Context context, 
			  										String mqlResult,
											 		String personName,
											 		String extraProductNames) throws MatrixException {

    	// Same resolution as the three-argument overload. It also takes a comma-separated list of
    	// extra products, whose applications are added under "onpremise" unless the product
    	// already came from the person's grants.
    	ProductSet userProducts = AppsMngtUser.parseProducts(mqlResult);
    	Set<String> productNames = userProducts.getProductsForUser(personName);
	
    	Set<String> allProductNames = new HashSet<>();

		if ((extraProductNames != null) &&
			(!extraProductNames.isEmpty())) {
			// Parsed by Util.csvToSet; null or empty text leaves the extra set empty.
			allProductNames = Util.csvToSet(extraProductNames);
		}
		
    	/* Switch to product-centered model to get linked apps */
    	Map<String, Set<String>> groupedApps = Product.getDerivativeProducts(context,
																	productNames);
		
		/* Switch to product-centered model for all products to get linked apps */
		Map<String, Set<String>> groupedApps2 = Product.getDerivativeProducts(context,
																	allProductNames);
	
		if (productNames.contains("InternalDS")) {
			// Work around for InternalDS
			Set<String> appNames = MatrixUtil.fetchNames(context,
														"AppDefinition",
														null,
														(short) 0);

			groupedApps.put("InternalDS",
							appNames);
		}
						
    	ApplicationSet envApplicationSet = new ApplicationSet();

		for (Map.Entry<String, Set<String>> envProductsEntry : userProducts.getProductsByEnvironments(personName).entrySet()) {

			String env = envProductsEntry.getKey();
			
			Set<String> products = envProductsEntry.getValue();
			
			for (String envProduct: products) {
				
    	        Set<String> groupedApp = groupedApps.get(envProduct);
    	        
    	        if (groupedApp != null) {

    	            for (String app : groupedApp) {
						
						envApplicationSet.add(app, env, envProduct);
    	            }
    	        }
			}
		}
		
		// Example: P1 granted in E1 and extras "P1,P2". P1 is already among getAllProducts() after
		// the first loop and is skipped, while P2's applications are added as (app, onpremise,
		// P2).
		for (String product : groupedApps2.keySet()) {
			
			/* Skip extra products already resolved from the user's granted products */
			if (!envApplicationSet.getAllProducts().contains(product)) {

				Set<String> groupedApp = groupedApps2.get(product);

				if (groupedApp != null) {

					for (String app : groupedApp) {
						envApplicationSet.add(app,
											  "onpremise",
											  product);
					}
				}
			}
		}
	
	    return envApplicationSet;
    }

	/**
	 * Get the products the user has in the given environment
	 * @param context
	 * @param personName
	 * @param envName
	 * @return
	 * @throws MatrixException
	 */
	public static Set<String> getProducts(Context context,
										  String personName,
										  String envName) throws MatrixException {

		// A null or empty person or environment gives an empty set without a query.
		if ((personName == null) ||
			(personName.isEmpty())) {
			return new HashSet<>();
		}
		
		if ((envName == null) ||
			(envName.isEmpty())) {
			return new HashSet<>();
		}

		Set<String> envs = new HashSet<>();
		envs.add(envName);

		// Delegates to the multi-environment overload with a one-element set and keeps that
		// environment's entry; a missing entry gives an empty set.
		Set<String> result = AppsMngtUser.getProducts(context,
				personName,
				envs).get(envName);

		if (result != null) {
			return result;
		}

		return new HashSet<>();
	}

	/**
    * Get all the products the user has regardless its platform with their relative environment
	* @param context
	* @param personName
	* @param envNames
    * @return Map with key environments and value sets of products
	* @throws MatrixException
	*/
	public static Map<String, Set<String>> getProducts(Context context,
														String personName,
														Set<String> envNames) throws MatrixException {

	   if ((personName == null) ||
		   (personName.isEmpty())) {
		   return new HashMap<>();
	   }
	 
	   if ((envNames == null) ||
		   (envNames.isEmpty())) {
		   return new HashMap<>();
	   }

	    // Wraps the single person into a set for the bulk query, then reads back this person's map
	    // from environment to products.
	    Set<String> names = new HashSet<>();
	    names.add(personName);
	   
	    ProductSet products = AppsMngtUser.getProducts(context,
				names,
				envNames);

	   	// A null map for the person becomes an empty map.
	   	Map<String, Set<String>> result = products.getProductsByEnvironments(personName);
	   	if (result != null) {
			return result;
	   	}

	   	return new HashMap<>();
    }

	/**
     * Get the products of multiple users filtered by the selected environments
	 * @param context
     * @param personNames People for which extract the products
     * @param envNames Environments for which treat the products
     * @return ProductSet of the people
	 * @throws MatrixException
     */
	public static ProductSet getProducts(Context context,
										Set<String> personNames,
										Set<String> envNames) throws MatrixException {

		if ((personNames == null) ||
			(personNames.isEmpty())) {
			return new ProductSet();
		}

		// A null environment set is treated as empty; in cloud mode that adds no select field.
		if (envNames == null) {
			envNames = new HashSet<>();
		}
		
		// On-premise reads the global "product" field once. Otherwise each environment gets its
		// own "onlineinstance[<env>].product" field, with one addField per argument so the
		// pattern's placeholders match the argument list.
		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);
		
		MatrixMQLPattern pattern = new MatrixMQLPattern();
		
		pattern.listPerson().select();

		List<String> args = new ArrayList<String>();
		// The first argument is the person names in the form produced by Util.dump.
		args.add(Util.dump(personNames));

		if (onPremise) {
			pattern.addField();
			args.add("product");
		}
		else {
			for (String envName: envNames) {
				pattern.addField();
				args.add("onlineinstance[" + envName + "].product");
			}
		}

		MQLCommand command = new MQLCommand();

		command.executeCommand(context,
				pattern.pattern(),
				args);

		String result = command.getResult();
		String errorString = command.getError();

		// On error, an empty ProductSet is returned instead of parsing partial output.
		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return new ProductSet();
		}

		return parseProducts(result);
	}
	
	/**
    * Get the users of multiple products
	* @param context
    * @param  productNames Products for which extract the users
	* @return ProductSet of the products
	* @throws MatrixException
    */
	public static ProductSet getProductSetByProducts(Context context,
										Set<String> productNames) throws MatrixException {

		// A null or empty product set gives an empty ProductSet without a query.
		if ((productNames == null) ||
			(productNames.isEmpty())) {
			return new ProductSet();
		}

		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);

		MQLCommand command = new MQLCommand();

		MatrixMQLPattern pattern = new MatrixMQLPattern();
		
		pattern.listProduct().select();
		
		// Exactly one field: "person" on-premise, otherwise "onlineinstance.person" with no
		// environment index.
		pattern.addField();

		List<String> args = new ArrayList<String>();
		// Product names in the form produced by Util.dump.
		args.add(Util.dump(productNames));
		
		if (onPremise) {
			args.add("person");
		}
		else {
			args.add("onlineinstance.person");
		}

		command.executeCommand(context,
				pattern.pattern(),
				args);

		String result = command.getResult();
		String errorString = command.getError();

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return new ProductSet();
		}

		return AppsMngtUser.parseProducts(result);
	}

	/**
    * Get the users of multiple products filtered by the selected environments
	* @param context
    * @param  productNames Products for which extract the users
    * @param  envNames Environments for which treat the products
	* @return ProductSet of the products
	* @throws MatrixException
    */
	public static ProductSet getProductSetByProducts(Context context,
										Set<String> productNames,
										Set<String> envNames) throws MatrixException {

		if ((productNames == null) ||
			(productNames.isEmpty())) {
			return new ProductSet();
		}

		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);

		MQLCommand command = new MQLCommand();

		MatrixMQLPattern pattern = new MatrixMQLPattern();
		
		pattern.listProduct().select();

		List<String> args = new ArrayList<String>();
		args.add(Util.dump(productNames));
		
		// Per-environment fields as in getProducts; in cloud mode envNames is iterated, so it must
		// not be null there.
		if (onPremise) {
			pattern.addField();
			args.add("person");
		}
		else {
			for (String envName: envNames) {
				pattern.addField();
				args.add("onlineinstance[" + envName + "].person");
			}
		}		

		command.executeCommand(context,
				pattern.pattern(),
				args);

		String result = command.getResult();
		String errorString = command.getError();

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return new ProductSet();
		}

		return AppsMngtUser.parseProducts(result);
	}

	/**
	  * Get the applications derived from the products granted to the
	  * user passed into parameter
	  *
	  * @param context Context correctly initialized
	  * @param personName User name from which extract products
	  * @param envNames Environments on which analyze the User
	  * @return ApplicationSet of the user
	  * @throws MatrixException
	  */
	  public static ApplicationSet getApplications(Context context,
											String personName,
											Set<String> envNames) throws MatrixException {

		// A null or empty person gives an empty ApplicationSet without a query; a null environment
		// set is treated as empty.
		if ((personName == null) ||
			(personName.isEmpty())) {
			return new ApplicationSet();
		}

		if (envNames == null) {
			envNames = new HashSet<>();
		}

		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);
		
		MQLCommand command = new MQLCommand();

		MatrixMQLPattern pattern = new MatrixMQLPattern();
		
		pattern.listPerson().select();

		List<String> args = new ArrayList<String>();
		// A single person name is passed as it is, not through Util.dump.
		args.add(personName);
		
		if (onPremise) {
			pattern.addField();
			args.add("product");
		}
		else {
			for (String envName: envNames) {
				pattern.addField();
				args.add("onlineinstance[" + envName + "].product");
			}
		}		

		command.executeCommand(context,
				pattern.pattern(),
				args);

		String result = command.getResult();
		String errorString = command.getError();

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return new ApplicationSet();
		}

		// Parses the grants and resolves them to applications for this person only.
		return AppsMngtUser.parseApplications(context,
						result,
						personName);
	}

	/**
	 * Runs the same query as the three-argument overload and forwards a comma-separated list of
	 * extra product names to the four-argument parseApplications.
	 */
	public static ApplicationSet getApplications(Context context,
											String personName,
											Set<String> envNames,
											String extraProductNames) throws MatrixException {

		if ((personName == null) ||
			(personName.isEmpty())) {
			return new ApplicationSet();
		}

		if (envNames == null) {
			envNames = new HashSet<>();
		}

		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);
		
		MQLCommand command = new MQLCommand();

		MatrixMQLPattern pattern = new MatrixMQLPattern();
		
		pattern.listPerson().select();

		List<String> args = new ArrayList<String>();
		args.add(personName);

		if (onPremise) {
			pattern.addField();
			args.add("product");
		}
		else {
			for (String envName: envNames) {
				pattern.addField();
				args.add("onlineinstance[" + envName + "].product");
			}
		}		

		command.executeCommand(context,
				pattern.pattern(),
				args);

		String result = command.getResult();
		String errorString = command.getError();

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return new ApplicationSet();
		}

		return AppsMngtUser.parseApplications(context,
						result,
						personName,
						extraProductNames);
	}

	/**
	* Returns the names of the users that own the specified product in the environment
	* @param context
	* @param envName Environment name
	* @param productName Product name
	* @return Set of user names owning the product
	* @throws MatrixException
	*/
	public static Set<String> getUsersThatOwnProduct(Context context,
													  String envName,
													  String productName) throws MatrixException {

		// Product existence is checked first; an unknown product yields an empty set without
		// listing.
		if (!Product.exists(context,
				productName)) {

			// Product does not exist so there is no way that a person has it assigned
			return new HashSet<>();
		}

		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);

		// On-premise ignores the given environment and uses "onpremise", the key parseProducts
		// gives to global "person = X" lines, so getUsers below finds them. In cloud mode an
		// environment is required.
		if (onPremise) {
			envName = "onpremise";
		}
		else if ((envName == null) ||
			(envName.isEmpty())) {
			return new HashSet<>();
		}

		MatrixMQLPattern pattern = new MatrixMQLPattern();
		
		// One select field; the arguments are the product name and then the field.
		pattern.listProduct().select().addField();

		List<String> args = new ArrayList<String>();

		args.add(productName);
		
		if (onPremise) {
			args.add("person");
		}
		else {
			args.add("onlineinstance[" + envName + "].person");
		}

		MQLCommand command = new MQLCommand();

		command.executeCommand(context,
				pattern.pattern(),
				args);

		String result = command.getResult();
		String errorString = command.getError();

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return new HashSet<>();
		}

		// Parses the product's person lines and keeps only the users for this environment and
		// product.
		return AppsMngtUser.parseProducts(result).getUsers(envName,
				productName);
	}

	/**
	* Returns a map that maps environment to Set of users that have the product owned
	* @param context
	* @param productName Product name
	* @param envNames names of the environments
	* @return Map of environment to Set of user names
	* @throws MatrixException
	*/
	public static Map<String, Set<String>> getUsersThatOwnProduct(Context context,
																	String productName,
																	Set<String> envNames) throws MatrixException {

		if (!Product.exists(context,
							productName)) {

			// Product does not exist so there is no way that a person has it assigned
			return new HashMap<>();
		}

		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);

		// Cloud mode needs at least one environment; on-premise ignores envNames.
		if ((!onPremise) &&
			((envNames == null) ||
			 (envNames.isEmpty()))) {
			return new HashMap<>();
		}

		MatrixMQLPattern pattern = new MatrixMQLPattern();
		
		pattern.listProduct().select();

		List<String> args = new ArrayList<String>();
		args.add(productName);
		
		if (onPremise) {
			pattern.addField();
			args.add("person");
		}
		else {
			for (String envName: envNames) {
				pattern.addField();
				args.add("onlineinstance[" + envName + "].person");
			}
		}		

		MQLCommand command = new MQLCommand();

		command.executeCommand(context,
				pattern.pattern(),
				args);

		String result = command.getResult();
		String errorString = command.getError();

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return new HashMap<>();
		}

		// Map from environment to users; on-premise users appear under "onpremise".
		return AppsMngtUser.parseProducts(result).getUsersByEnvironment(productName);
	}

	/**
	 * Grant product to the user in the environment
	 * @param context Context
	 * @param environment Environment
	 * @param productName Name of the product
	 * @return True if product granted
	 * @throws MatrixException
	 */
	public boolean grantProduct(Context context,
								ComputingEnvironment2 environment,
								String productName) throws MatrixException {

		// Adds this user to the product's persons, globally on-premise or in the environment's
		// online instance otherwise. It returns true only when the product exists, the command
		// reports no error and its output is empty.
		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);

		if (!Product.exists(context,
							productName)) {
			Logger logger = LoggerFactory.getLogger(AppsMngtUser.class);
			logger.warn("Product {} does NOT exist: impossible to grant product to user {} on env {} because product does NOT exist",
					productName,
					this,
					environment);

			return false;
		}

		MQLCommand cmd = new MQLCommand();

		MatrixMQLPattern mql;

		List<String> mqlArgs = new ArrayList<String>();

		if (onPremise) {
			// On-premise arguments are product and person; the environment is not used on this
			// path.
			mql = new MatrixMQLPattern().modProduct().addPerson();

			mqlArgs.add(productName);
			mqlArgs.add(this.getName());
		}
		else {
			// Cloud arguments are product, environment name and person, in the order of the
			// pattern's placeholders.
			mql = new MatrixMQLPattern().modProduct().addOnlineinstance().person();

			mqlArgs.add(productName);
			mqlArgs.add(environment.getName());
			mqlArgs.add(this.getName());
		}

		String result;
		String errorString;

		cmd.executeCommand(context,
				mql.pattern(),
				mqlArgs);

		result = cmd.getResult();
		errorString = cmd.getError();

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return false;
		}
		// Success means empty output after trimming; any output text, or a null result, gives
		// false.
		if(result != null) {
			return result.trim().isEmpty() ? true : false;
		}
		return false;
	}

	/**
	 * Remove product from the user into the environment
	 * @param context Context
	 * @param environment Environement
	 * @param productName Name of the product
	 * @return True if product removed
	 * @throws MatrixException
	 */
	public boolean removeProduct(Context context,
								 ComputingEnvironment2 environment,
								 String productName) throws MatrixException {
		
		// Same flow as grantProduct with the remove patterns; here existence is checked before the
		// on-premise mode is read.
		if (!Product.exists(context,
							productName)) {
			Logger logger = LoggerFactory.getLogger(AppsMngtUser.class);
			logger.warn("Product {} does NOT exist: impossible to remove product from user {} on env {} because product does NOT exist",
					productName,
					this,
					environment);

			return false;
		}

		boolean onPremise = EnvPropertyUtil.isOnPremisse(context);

		MQLCommand cmd = new MQLCommand();

		MatrixMQLPattern mql;

		List<String> mqlArgs = new ArrayList<String>();

		if (onPremise) {
			mql = new MatrixMQLPattern().modProduct().remPerson();

			mqlArgs.add(productName);
			mqlArgs.add(this.getName());
		}
		else {
			// Cloud arguments are product, environment name and person, as in grantProduct.
			mql = new MatrixMQLPattern().modProduct().remOnlineinstance().person();

			mqlArgs.add(productName);
			mqlArgs.add(environment.getName());
			mqlArgs.add(this.getName());
		}

		String result;
		String errorString;

		cmd.executeCommand(context,
				mql.pattern(),
				mqlArgs);

		result = cmd.getResult();
		errorString = cmd.getError();		

		if ((errorString != null) &&
			(!errorString.isEmpty())) {
			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(errorString.trim());
			return false;
		}
		if(result != null) {
			// Success means empty output after trimming, as in grantProduct.
			return result.trim().isEmpty() ? true : false;
		}
		return false;
	}
	
	/**
	 * Get value of a property from a person
	 * @param context
	 * @param personName
	 * @param propertyName
	 * @return
	 * @throws MatrixException 
	 */
	public static String getPropertyValue(Context context,
								   String personName,
								   String propertyName) throws MatrixException {
		MQLCommand command = new MQLCommand();

		MatrixMQLPattern pattern = new MatrixMQLPattern();
		// One select field with dump output; the arguments are the person and
		// "property[<name>].value".
		pattern.listPerson().select().addField().dump();

		List<String> ars = new ArrayList<>();
		ars.add(personName);
		ars.add("property[" + propertyName + "].value");

		command.executeCommand(context,
							   pattern.pattern(),
							   ars);

		String result = command.getResult();
		String emsg = command.getError();

		// An error and a null result both give ""; otherwise the trimmed output is returned.
		if ((emsg != null) &&
			(!emsg.isEmpty())) {

			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(emsg.trim());
			return "";
		}

		if (result == null) {
			return "";
		}
		else {
			return result.trim();
		}
	}

	/**
	 * Set the property value on a user
	 * @param context
	 * @param personName
	 * @param propertyName
	 * @param value
	 * @return true if value was successfully set
	 * @throws MatrixException
	 */
	public static boolean setPropertyValue(Context context,
								   String personName,
								   String propertyName,
								   String value) throws MatrixException {
		MQLCommand command = new MQLCommand();

		MatrixMQLPattern pattern = new MatrixMQLPattern();
		// The arguments fill person, property name and value in that order.
		pattern.modPerson().property().value();

		List<String> ars = new ArrayList<>();
		ars.add(personName);
		ars.add(propertyName);
		ars.add(value);

		command.executeCommand(context,
							   pattern.pattern(),
							   ars);

		String result = command.getResult();
		String emsg = command.getError();

		if ((emsg != null) && (!emsg.isEmpty())) {

			Logger logger = LoggerFactory.getLogger("mqlerror");
			logger.error(emsg.trim());
			return false;
		}

		// Success requires no error and an output that is null or blank.
		if (result == null) {
			return true;
		}
		else {
			return result.trim().isEmpty();
		}
	}

	/* Translate user sets to set of names */
	public static Set<String> toNameSet(Set<AppsMngtUser> users) {

		// Users' names are collected into a HashSet, so duplicate names collapse and order is
		// lost.
		Set<String> names = new HashSet<>();

		for (AppsMngtUser user: users) {
			names.add(user.getName());
		}

		return names;
	}

	/* Translate user Lists to List of names */
	public static List<String> toNameList(List<AppsMngtUser> users) {

		// Keeps order and duplicates, which fetchNames relies on to preserve the sort order for
		// paging.
		List<String> names = new ArrayList<>();

		for (AppsMngtUser user: users) {
			names.add(user.getName());
		}

		return names;
	}

	/**
	  * Create a map from name to awl user using a
	  * set of awl users
	  *
	  * @return The built map
	  */
	 public static Map<String, AppsMngtUser> toMap(Set<AppsMngtUser> users) throws MatrixException {

		 // Users are equal by name, so the input set holds at most one user per name and no map
		 // entry is overwritten.
		 Map<String, AppsMngtUser> usersMap = new HashMap<>();

		 for (AppsMngtUser aUser : users) {

			 usersMap.put(aUser.getName(),
					 	  aUser);
		 }

		 return usersMap;
	 }

	 /**
	  * Transform a list of users into a set
	  * @param users The user List
	  * @return The user Set
	  */
	 public static Set<AppsMngtUser> listToSet(List<AppsMngtUser> users) {

		 // Users with the same name collapse to the first one added, since HashSet.add keeps the
		 // existing element.
		 Set<AppsMngtUser> set = new HashSet<>();

		 for (AppsMngtUser user: users) {
			 set.add(user);
		 }

		 return set;
	 }

	@Override
	public String toString() {
		// Returns only the name, which is what log messages such as "User {} is already promoted"
		// print.
		return getName();
	}
	
	public String dump() {
		// Full field listing for debugging; "id" shows the name.
		return "User{" + "id=" + name + ", firstname=" + firstname + ", lastname=" + lastname + ", email=" + email + ", current=" + current + ", loaded=" + loaded + '}';
	}
}
