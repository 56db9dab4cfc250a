/*
 * Models the membership link ("Has Members") between a computing environment and a person, and
 * reads and writes such links in the Matrix database. An instance holds both ends plus the link's
 * role, visibility and two acceptance flags. load and the fetch methods fill instances from
 * RelationshipQuery rows, connect and disconnect create or remove a link through MQL, and update
 * rewrites the attributes of a loaded link by its id. The Load enum chooses how much of each end's
 * own data is read with the link. Equality rests on the environment and user only, so two
 * instances for the same pair are equal whatever their role or id.
 */
package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.LoggerFactory;

/**
 * Each database method takes the Matrix Context from its caller and opens and closes its own query
 * or MQL command within the call, so no connection state is kept between calls.
 */
public class MemberRelationship {

    /**
     * Constants are written to the CEnv User Role attribute through toString and read back by
     * parseRole's literal comparisons. Renaming a constant therefore changes what is stored and
     * makes existing rows parse as NONE.
     */
    public static enum Role {

        MEMBRE, ADMIN, DENIED, NONE;
    }

    /**
     * Chooses which end's own attributes a query also selects. LOAD_NAMES reads only the two
     * names, LOAD_CE_ONLY adds the environment attributes, LOAD_USER_ONLY adds the person's
     * attributes and current state, and LOAD_BOTH adds both sets.
     */
    public static enum Load {

        LOAD_NAMES, LOAD_CE_ONLY, LOAD_USER_ONLY, LOAD_BOTH;
    }

    /**
     * Database id of the link. It stays null until load or a fetch fills it, and update passes it
     * as the connection to modify.
     */
    private String id;
    private ComputingEnvironment2 ce;
    private AppsMngtUser user;
    /**
     * Starts as NONE with the one- and two-argument constructors; parseRole also maps a missing or
     * unknown stored value to NONE.
     */
    private Role role;
    /**
     * Stored as-is in CEnv User Visibility with no check on its value; the default is "Internal".
     */
    private String visibility;
    /**
     * Written as "True" or "False" and read back case-insensitively, so the round trip keeps the
     * value.
     */
    private boolean tosAccepted;
    private boolean dpAccepted;
    /**
     * Becomes true when load or a fetch has read a matching row, or when setLoaded is called.
     * update refuses to run while it is false, because id is only known after a read.
     */
    private boolean loaded;

    /**
     * Leaves every field at its Java default, so role and visibility are null here, unlike the
     * other constructors. Set them before connect or update, both of which call role.toString().
     */
    public MemberRelationship() {
    }

    /**
     * Environment-only form with a null user. This is the receiver the instance fetchByEnv methods
     * need, while connect, connected and load return false for it.
     */
    public MemberRelationship(ComputingEnvironment2 ce) {
        this(ce, null);
    }

    /**
     * User-only form with a null environment, as fetchByUser needs; connect, connected and load
     * return false for it.
     */
    public MemberRelationship(AppsMngtUser u) {
        this(null, u);
    }

    /**
     * A new link defaults to role NONE, both acceptances false and visibility "Internal"; id stays
     * null and loaded false until a read.
     */
    public MemberRelationship(ComputingEnvironment2 ce, AppsMngtUser u) {
        this.ce = ce;
        this.user = u;
        this.role = Role.NONE;
        this.tosAccepted = false;
        this.dpAccepted = false;
        this.visibility = "Internal";
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the ce
     */
    public ComputingEnvironment2 getCe() {
        return ce;
    }

    /**
     * @param ce the ce to set
     */
    public void setCe(ComputingEnvironment2 ce) {
        this.ce = ce;
    }

    /**
     * @return the user
     */
    public AppsMngtUser getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(AppsMngtUser user) {
        this.user = user;
    }

    /**
     * @return the role
     */
    public Role getRole() {
        return role;
    }

    /**
     * @param role the role to set
     */
    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * @return the visibility
     */
    public String getVisibility() {
        return visibility;
    }

    /**
     * @param visibility the visibility to set
     */
    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * @return the tosAccepted
     */
    public boolean isTosAccepted() {
        return tosAccepted;
    }

    /**
     * @param tosAccepted the tosAccepted to set
     */
    public void setTosAccepted(boolean tosAccepted) {
        this.tosAccepted = tosAccepted;
    }

    /**
     * @return the dpAccepted
     */
    public boolean isDpAccepted() {
        return dpAccepted;
    }

    /**
     * @param dpAccepted the dpAccepted to set
     */
    public void setDpAccepted(boolean dpAccepted) {
        this.dpAccepted = dpAccepted;
    }

    /**
     * @param loaded the loaded to set
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * @return the loaded
     */
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with 0 for a null end. With both ends null the hash
        // is 37*7 = 259, then 37*259 = 9583.
        int hash = 7;
        hash = 37 * hash + (this.ce != null ? this.ce.hashCode() : 0);
        hash = 37 * hash + (this.user != null ? this.user.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MemberRelationship other = (MemberRelationship)obj;
        // The reference check covers both ends being null; otherwise this.ce must be non-null and
        // equal to the other's. The same pattern is used for user below.
        if (this.ce != other.ce && (this.ce == null || !this.ce.equals(other.ce))) {
            return false;
        }
        if (this.user != other.user && (this.user == null || !this.user.equals(other.user))) {
            return false;
        }
        return true;
    }

    /**
     * Tells whether a Has Members link runs from the environment's name to the user's name,
     * returning false at once if either end is null. Nothing in this object is changed, and id is
     * not consulted.
     */
    public boolean connected(final Context context) throws MatrixException {
        if (this.ce == null || this.user == null) {
            return false;
        }

        RelationshipQuery query;
        String whereExpression;

        // Create new queries
        query = new RelationshipQuery();
        StringList relSelectables = new StringList();
        relSelectables.add("id");
        relSelectables.add("from.name");
        relSelectables.add("to.name");

        //Build request
        StringBuilder strBld = new StringBuilder();
        strBld.append("( from.name ~= '");
        // Both names pass through toMatchPattern before being quoted into the ~= clause, so
        // "O'Hara" becomes "O?Hara", which could also match a name such as "OxHara". The loop
        // below therefore compares names exactly.
        strBld.append(toMatchPattern(String.valueOf(ce.getName())));
        strBld.append("' AND to.name ~= '");
        strBld.append(toMatchPattern(String.valueOf(user.getName())));
        strBld.append("' )");
        whereExpression = strBld.toString();

        // Process the Query
        RelationshipQueryIterator it = null;
        try {
            // The query is opened on the context before its type, where clause and vault are set.
            // The finally block closes the iterator and then the query on every exit, including
            // the early return true; if open fails, the iterator is still null and only the query
            // is closed.
            query.open(context);
            query.setRelationshipType("Has Members");
            query.setWhereExpression(whereExpression);
            query.setVaultPattern("eService Production");
            // Only the id and the two names are selected, because an existence check needs nothing
            // else.
            it = query.getIterator(context, relSelectables, (short) 1000);
            // One row whose names are exactly equal is enough.
            while (it.hasNext()) {
                RelationshipWithSelect r = it.next();
                if (r.getSelectData("from.name").equals(ce.getName()) && r.getSelectData("to.name").equals(user.getName())) {
                    return true;
                }
            }
            return false;


        } finally {
            if (it != null) {
                it.close();
            }
            query.close(context);
        }
    }

    /**
     * Creates the link in a fixed order of checks: both ends present, the environment exists, the
     * person exists, and no link exists yet. Each failed check logs a warning with dump() and
     * returns false without touching the database; MatrixException from these checks or from MQL
     * propagates.
     */
    public boolean connect(final Context context) throws MatrixException {
        if (this.ce == null || this.user == null) {
            LoggerFactory.getLogger(MemberRelationship.class).warn(
                    "Impossible to connect: CE or User is NULL");
            return false;
        }
        if (!this.ce.exists(context)) {
            LoggerFactory.getLogger(MemberRelationship.class).warn(
                    "Impossible to connect {} because env {} does not exist", this.dump(), this.ce);
            return false;
        }
        if (!this.user.exists(context)) {
            LoggerFactory.getLogger(MemberRelationship.class).warn(
                    "Impossible to connect {} because user {} does not exist", this.dump(), this.user);
            return false;
        }
        // Refuses a second link for the same pair. connected compares exact names, so names that
        // differ only at quote characters do not block each other.
        if (this.connected(context)) {
            LoggerFactory.getLogger(MemberRelationship.class).warn(
                    "Impossible to connect {} because connection already exists", this.dump());
            return false;
        }
        // The args list is positional: its values fill the slots opened by the pattern calls in
        // order. Adding, removing or reordering a pattern call or an arg shifts every later value
        // into the wrong slot.
        final MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.connect().relationship().to();
        final List<String> args = new ArrayList<String>();
        // Type, name and "-" revision identify the environment object; the person on the other end
        // is given the same way below.
        args.add("Computing Environment");
        args.add(this.ce.getName());
        args.add("-");
        args.add("Has Members");
        args.add("Person");
        pattern.addCouple();
        args.add(this.user.getName());
        args.add("-");
        pattern.addCouple();
        // The four attribute pairs set here are the same ones update writes and load reads, so a
        // new link starts with the instance's current role, visibility and flags.
        args.add("CEnv User Visibility");
        args.add(this.visibility);
        pattern.addCouple();
        args.add("CEnv User Role");
        // Writes the enum constant's name, which parseRole reads back.
        args.add(this.role.toString());
        pattern.addCouple();
        args.add("CEnv TOS Acceptance");
        args.add(this.tosAccepted ? "True" : "False");
        pattern.addCouple();
        args.add("CEnv DP Acceptance");
        args.add(this.dpAccepted ? "True" : "False");

        final MQLCommand mql = new MQLCommand();

        // Success is judged only by getError. A non-empty error text is logged, trimmed, under the
        // "mqlerror" logger and turned into false instead of an exception.
        mql.executeCommand(context, pattern.pattern(), args);
        final String result = mql.getError();

        if (result != null && !result.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(result.trim());
            return false;
        }
        return true;
    }

    /**
     * Removes the link, with the same null and existence checks as connect but no connected check.
     * A missing link shows up as MQL error text, which is logged and returned as false.
     */
    public boolean disconnect(final Context context) throws MatrixException {
        if (this.ce == null || this.user == null) {
            LoggerFactory.getLogger(MemberRelationship.class).warn(
                    "Impossible to disconnect: CE or User is NULL");
            return false;
        }
        if (!this.ce.exists(context)) {
            LoggerFactory.getLogger(MemberRelationship.class).warn(
                    "Impossible to disconnect {} because env {} does not exist", this.dump(), this.ce);
            return false;
        }
        if (!this.user.exists(context)) {
            LoggerFactory.getLogger(MemberRelationship.class).warn(
                    "Impossible to disconnect {} because user {} does not exist", this.dump(), this.user);
            return false;
        }

        // As in connect, the args fill the pattern's slots by position; here only the two object
        // triples and the relationship type are passed.
        final MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.disconnect().relationship().to();
        final List<String> args = new ArrayList<String>();
        args.add("Computing Environment");
        args.add(this.ce.getName());
        args.add("-");
        args.add("Has Members");
        args.add("Person");
        pattern.addCouple();
        args.add(this.user.getName());
        args.add("-");

        final MQLCommand mql = new MQLCommand();

        mql.executeCommand(context, pattern.pattern(), args);
        final String result = mql.getError();

        if (result != null && !result.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(result.trim());
            return false;
        }
        return true;
    }

    /**
     * Fills this instance from the first row whose names match exactly, and returns false when
     * either end is null or no row matches. With the matching Load mode it also fills the ends,
     * but only those not loaded yet.
     */
    private boolean load(Context context, Load loadMode) throws MatrixException {
        if (this.ce == null || this.user == null) {
            return false;
        }

        RelationshipQuery query;
        String whereExpression;

        // Create new queries
        query = new RelationshipQuery();
        StringList relSelectables = new StringList();
        relSelectables.add("id");
        relSelectables.add("from.name");
        relSelectables.add("to.name");
        relSelectables.add(MatrixUtil.attribute("CEnv User Role"));
        relSelectables.add(MatrixUtil.attribute("CEnv User Visibility"));
        relSelectables.add(MatrixUtil.attribute("CEnv TOS Acceptance"));
        relSelectables.add(MatrixUtil.attribute("CEnv DP Acceptance"));
        // Environment attributes are selected only when ce is not loaded and the mode asks for
        // them. The fill step repeats the same condition, so the two conditions must stay
        // identical, or getSelectData would read a column that was never selected.
        if (!ce.isLoaded() && (loadMode.equals(Load.LOAD_CE_ONLY) || loadMode.equals(Load.LOAD_BOTH))) {
            relSelectables.add("from." + MatrixUtil.attribute("Environment Name"));
            relSelectables.add("from." + MatrixUtil.attribute("Linked Environment"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment Type"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment TOS"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment DP"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment Level"));
        }
        if (!user.isLoaded() && (loadMode.equals(Load.LOAD_USER_ONLY) || loadMode.equals(Load.LOAD_BOTH))) {
            relSelectables.add("to." + MatrixUtil.attribute("First Name"));
            relSelectables.add("to." + MatrixUtil.attribute("Last Name"));
            relSelectables.add("to." + MatrixUtil.attribute("Email Address"));
            relSelectables.add("to.current");
        }

        //Build request
        StringBuilder strBld = new StringBuilder();
        strBld.append("(");
        strBld.append("from.name ~= '");
        // The same quote-to-wildcard pattern as in connected; the loop's exact comparison drops
        // any wildcard-only matches.
        strBld.append(toMatchPattern(String.valueOf(ce.getName())));
        strBld.append("' AND to.name ~= '");
        strBld.append(toMatchPattern(String.valueOf(user.getName())));
        strBld.append("')");
        whereExpression = strBld.toString();

        // Process the Query
        RelationshipQueryIterator it = null;
        try {
            query.open(context);
            query.setRelationshipType("Has Members");
            query.setWhereExpression(whereExpression);
            query.setVaultPattern("eService Production");
            it = query.getIterator(context, relSelectables, (short) 1000);
            while (it.hasNext()) {
                RelationshipWithSelect r = it.next();
                // Skips rows that matched only through a wildcard, for example "OxHara" when the
                // user is "O'Hara".
                if (!r.getSelectData("from.name").equals(ce.getName()) || !r.getSelectData("to.name").equals(user.getName())) {
                    continue;
                }
                this.setId(r.getSelectData("id"));
                this.setRole(parseRole(MatrixUtil.getAttribute(r, "CEnv User Role")));
                this.setVisibility(MatrixUtil.getAttribute(r, "CEnv User Visibility"));
                // Compared case-insensitively with "true", so the "True" written by connect and
                // update reads as true and any other text as false.
                this.setTosAccepted(MatrixUtil.getAttribute(r, "CEnv TOS Acceptance").equalsIgnoreCase("true"));
                this.setDpAccepted(MatrixUtil.getAttribute(r, "CEnv DP Acceptance").equalsIgnoreCase("true"));
                this.setLoaded(true);
                // Writes straight into the ce and user objects this instance holds, so a caller
                // sharing those objects sees them become loaded too.
                if (!ce.isLoaded() && (loadMode.equals(Load.LOAD_CE_ONLY) || loadMode.equals(Load.LOAD_BOTH))) {
                    this.ce.setDisplayName(
                            r.getSelectData(
                            "from." + MatrixUtil.attribute("Environment Name")));
                    this.ce.setLinkedEnvironment(
                            r.getSelectData("from." + MatrixUtil.attribute("Linked Environment")));
                    this.ce.setType(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment Type")));
                    this.ce.setTos(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment TOS")));
                    this.ce.setDp(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment DP")));
                    this.ce.setLevel(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment Level")));
                    this.ce.setLoaded(true);
                }
                if (!user.isLoaded() && (loadMode.equals(Load.LOAD_USER_ONLY) || loadMode.equals(Load.LOAD_BOTH))) {
                    this.user.setFirstname(r.getSelectData("to." + MatrixUtil.attribute("First Name")));
                    this.user.setLastname(r.getSelectData("to." + MatrixUtil.attribute("Last Name")));
                    this.user.setEmail(r.getSelectData("to." + MatrixUtil.attribute("Email Address")));
                    // The person counts as active only when its current state is "Active",
                    // compared case-insensitively.
                    this.user.setActive(r.getSelectData("to.current").equalsIgnoreCase("Active"));
                    this.user.setLoaded(true);
                }
                // The first exact match wins, and the finally block still closes the iterator and
                // query.
                return true;
            }
            return false;


        } finally {
            if (it != null) {
                it.close();
            }
            query.close(context);
        }
    }

    /**
     * Writes this instance's role, visibility and flags onto the stored link identified by id. It
     * returns false when the instance was never loaded, when no link exists for the pair any more,
     * or when MQL reports an error.
     */
    public boolean update(Context context) throws MatrixException {
        if (!this.isLoaded()) {
            return false;
        }
        // This check finds the link by the two names, not by the stored id; the modification
        // itself uses id.
        if (!this.connected(context)) {
            return false;
        }
        final MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.modifyConnection();
        final List<String> args = new ArrayList<String>();
        // id comes first as the connection to modify. Each addCouple call then precedes one
        // attribute name and value pair, four in all, so calls and args must stay in step.
        args.add(this.id);
        pattern.addCouple();
        args.add("CEnv User Visibility");
        args.add(this.visibility);
        pattern.addCouple();
        args.add("CEnv User Role");
        args.add(this.role.toString());
        pattern.addCouple();
        args.add("CEnv TOS Acceptance");
        args.add(this.tosAccepted ? "True" : "False");
        pattern.addCouple();
        args.add("CEnv DP Acceptance");
        args.add(this.dpAccepted ? "True" : "False");

        final MQLCommand mql = new MQLCommand();

        mql.executeCommand(context, pattern.pattern(), args);
        final String result = mql.getError();

        if (result != null && !result.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(result.trim());
            return false;
        }
        return true;
    }

    /**
     * Builds and loads one link for the given pair. It throws a plain Exception when either end is
     * null or has a null or empty name, and when no link exists, so a returned item is always
     * loaded.
     */
    public static MemberRelationship fetchOne(Context context, ComputingEnvironment2 env, AppsMngtUser user, Load loadMode)
            throws MatrixException, Exception {

        if (env == null || env.getName() == null || env.getName().isEmpty()) {
            throw new Exception("Impossible to load MemberRelationship with NULL or EMPTY Computing Environment");
        }
        if (user == null || user.getName() == null || user.getName().isEmpty()) {
            throw new Exception("Impossible to load MemberRelationship with NULL or EMPTY AppsMngtUser");
        }

        MemberRelationship item = new MemberRelationship(env, user);
        // load also fills the ends according to loadMode, unless they were already loaded.
        if (!item.load(context, loadMode)) {
            throw new Exception("MemberRelationship between env " + env.getName() + " and user " + user.getName() + " does not exist");
        }
        return item;
    }

    /**
     * Delegates to the roles variant with null roles, which means links of every role for this
     * instance's environment.
     */
    public Set<MemberRelationship> fetchByEnv(Context context, Load loadMode) throws MatrixException, Exception {
        return fetchByEnv(context, null, loadMode);
    }

    /**
     * Fetches links across environments, optionally limited to a set of environment names and a
     * set of roles. A null or empty set means no filter on that field.
     */
    public static Set<MemberRelationship> fetchByEnv(Context context, Set<String> envNames, Set<Role> roles, Load loadMode)
            throws MatrixException {

        // Create new queries
        RelationshipQuery query = new RelationshipQuery();
        if (envNames == null) {
            envNames = new HashSet<String>();
        }
        if (roles == null) {
            roles = new HashSet<Role>();
        }
        StringList relSelectables = new StringList();
        relSelectables.add("id");
        relSelectables.add("from.name");
        relSelectables.add("to.name");
        relSelectables.add(MatrixUtil.attribute("CEnv User Role"));
        relSelectables.add(MatrixUtil.attribute("CEnv User Visibility"));
        relSelectables.add(MatrixUtil.attribute("CEnv TOS Acceptance"));
        relSelectables.add(MatrixUtil.attribute("CEnv DP Acceptance"));
        // Unlike load, this ignores whether any end is loaded, because every end is built new from
        // the row.
        if (loadMode.equals(Load.LOAD_CE_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
            relSelectables.add("from." + MatrixUtil.attribute("Environment Name"));
            relSelectables.add("from." + MatrixUtil.attribute("Linked Environment"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment Type"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment TOS"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment DP"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment Level"));
        }
        if (loadMode.equals(Load.LOAD_USER_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
            relSelectables.add("to." + MatrixUtil.attribute("First Name"));
            relSelectables.add("to." + MatrixUtil.attribute("Last Name"));
            relSelectables.add("to." + MatrixUtil.attribute("Email Address"));
            relSelectables.add("to.current");
        }

        String whereExpression;
        StringBuilder strBld = new StringBuilder();
        // With envNames {E1} and roles {ADMIN} the clause is "( <from.name disjunction> AND <role
        // disjunction> )". With one set empty only the other disjunction appears, and with both
        // empty the clause is "", which returns every Has Members link in the vault.
        if (envNames.isEmpty() && roles.isEmpty()) {
            whereExpression = "";
        } else {
            strBld.append("( ");
            if (!envNames.isEmpty()) {
                //Build request
                strBld.append(MatrixUtil.buildWhereDisjunction("from.name", envNames));
                if (!roles.isEmpty()) {
                    strBld.append(" AND ");
                }
            }
            if (!roles.isEmpty()) {
                // Roles are turned into their constant names, the form connect and update store.
                Set<String> rolesStr = new HashSet<String>();
                for (Role r : roles) {
                    rolesStr.add(r.toString());
                }
                strBld.append(MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("CEnv User Role"), rolesStr));
            }
            strBld.append(" )");
            whereExpression = strBld.toString();
        }

        StringList sortBy = new StringList();
        // The condition is the constant true, so rows always come sorted ascending ("+") by the
        // person's email address.
        sortBy.addElement((true ? "+" : "-") + "to." + MatrixUtil.attribute("Email Address"));

        // Process the Query
        RelationshipQueryIterator it = null;
        // Results land in a HashSet, so the email order from the query is not kept, and rows for
        // the same environment and person collapse into one element by equals.
        Set<MemberRelationship> relList = new HashSet<MemberRelationship>();
        try {
            query.open(context);
            query.setRelationshipType("Has Members");
            query.setWhereExpression(whereExpression);
            query.setVaultPattern("eService Production");
            it = query.getIterator(context, relSelectables, (short) 1000, sortBy);
            while (it.hasNext()) {
                RelationshipWithSelect r = it.next();
                // Fresh end objects are built for every row, so two links to the same environment
                // hold separate ComputingEnvironment2 instances.
                ComputingEnvironment2 ce = new ComputingEnvironment2(r.getSelectData("from.name"));
                if (loadMode.equals(Load.LOAD_CE_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
                    ce.setDisplayName(
                            r.getSelectData(
                            "from." + MatrixUtil.attribute("Environment Name")));
                    ce.setLinkedEnvironment(
                            r.getSelectData("from." + MatrixUtil.attribute("Linked Environment")));
                    ce.setType(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment Type")));
                    ce.setTos(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment TOS")));
                    ce.setDp(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment DP")));
                    ce.setLevel(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment Level")));
                    ce.setLoaded(true);
                }
                AppsMngtUser user = new AppsMngtUser(r.getSelectData("to.name"));
                if (loadMode.equals(Load.LOAD_USER_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
                    user.setFirstname(r.getSelectData("to." + MatrixUtil.attribute("First Name")));
                    user.setLastname(r.getSelectData("to." + MatrixUtil.attribute("Last Name")));
                    user.setEmail(r.getSelectData("to." + MatrixUtil.attribute("Email Address")));
                    user.setActive(r.getSelectData("to.current").equalsIgnoreCase("Active"));
                    user.setLoaded(true);
                }
                MemberRelationship rel = new MemberRelationship(ce, user);
                rel.setId(r.getSelectData("id"));
                rel.setRole(parseRole(MatrixUtil.getAttribute(r, "CEnv User Role")));
                rel.setVisibility(MatrixUtil.getAttribute(r, "CEnv User Visibility"));
                rel.setTosAccepted(MatrixUtil.getAttribute(r, "CEnv TOS Acceptance").equalsIgnoreCase("true"));
                rel.setDpAccepted(MatrixUtil.getAttribute(r, "CEnv DP Acceptance").equalsIgnoreCase("true"));
                rel.setLoaded(true);
                relList.add(rel);
            }
            return relList;
        } finally {
            if (it != null) {
                it.close();
            }
            query.close(context);
        }
    }

    /**
     * Search variant that returns a List in query order, with a free-text filter on the person's
     * first name, last name or email, a chosen sort column and an optional row limit. Null or
     * empty envNames and roles mean no filter.
     */
    public static List<MemberRelationship> fetchByEnv(Context context, Set<String> envNames, Set<Role> roles, Load loadMode,
            String sortBy, boolean ascending, short nbResults, String textSearch) throws MatrixException {
        LoggerFactory.getLogger(MemberRelationship.class);

        // Create new queries
        RelationshipQuery query = new RelationshipQuery();
        if (envNames == null) {
            envNames = new HashSet<String>();
        }
        if (roles == null) {
            roles = new HashSet<Role>();
        }
        StringList relSelectables = new StringList();
        relSelectables.add("id");
        relSelectables.add("from.name");
        relSelectables.add("to.name");
        relSelectables.add(MatrixUtil.attribute("CEnv User Role"));
        relSelectables.add(MatrixUtil.attribute("CEnv User Visibility"));
        relSelectables.add(MatrixUtil.attribute("CEnv TOS Acceptance"));
        relSelectables.add(MatrixUtil.attribute("CEnv DP Acceptance"));
        if (loadMode.equals(Load.LOAD_CE_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
            relSelectables.add("from." + MatrixUtil.attribute("Environment Name"));
            relSelectables.add("from." + MatrixUtil.attribute("Linked Environment"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment Type"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment TOS"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment DP"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment Level"));
        }
        if (loadMode.equals(Load.LOAD_USER_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
            relSelectables.add("to." + MatrixUtil.attribute("First Name"));
            relSelectables.add("to." + MatrixUtil.attribute("Last Name"));
            relSelectables.add("to." + MatrixUtil.attribute("Email Address"));
            relSelectables.add("to.current");
        }

        String whereExpression;
        StringBuilder strBld = new StringBuilder();
        if (textSearch != null && !textSearch.isEmpty()) {
            // Wrap the search text in wildcards and match it against first name, last name or email
            textSearch = toMatchPattern(textSearch);
            if (!textSearch.startsWith("*")) {
                textSearch = "*" + textSearch;
            }
            if (!textSearch.endsWith("*")) {
                textSearch = textSearch + "*";
            }
            strBld.append("((");
            strBld.append("to.").append(MatrixUtil.attribute("First Name"));
            strBld.append(" ~~ '").append(textSearch);
            strBld.append("') OR (");
            strBld.append("to.").append(MatrixUtil.attribute("Last Name"));
            strBld.append(" ~~ '").append(textSearch);
            strBld.append("') OR (");
            strBld.append("to.").append(MatrixUtil.attribute("Email Address"));
            strBld.append(" ~~ '").append(textSearch);
            strBld.append("'))");
        }
        // The text clause and the environment or role clause are joined by " AND " only when both
        // exist. With no text, names or roles the clause stays "" and matches every link.
        if (!envNames.isEmpty() || !roles.isEmpty()) {
            if (textSearch != null && !textSearch.isEmpty()) {
                strBld.append(" AND ");
            }
            strBld.append("( ");
            if (!envNames.isEmpty()) {
                //Build request
                strBld.append(MatrixUtil.buildWhereDisjunction("from.name", envNames));
                if (!roles.isEmpty()) {
                    strBld.append(" AND ");
                }
            }
            if (!roles.isEmpty()) {
                Set<String> rolesStr = new HashSet<String>();
                for (Role r : roles) {
                    rolesStr.add(r.toString());
                }
                strBld.append(MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("CEnv User Role"), rolesStr));
            }
            strBld.append(" )");
        }
        whereExpression = strBld.toString();

        StringList sortList = new StringList();
        // Sorts only on Email Address, Last Name or First Name; any other or empty sortBy falls
        // back to Last Name. ascending picks "+" and otherwise "-", so sortBy "Email Address" with
        // ascending false gives "-" plus the person's email attribute.
        if (sortBy == null || sortBy.isEmpty()) {
            sortList.addElement((ascending ? "+" : "-") + "to." + MatrixUtil.attribute("Last Name"));
        } else {
            Set<String> orderableAttributes = new HashSet<String>();
            orderableAttributes.add("Email Address");
            orderableAttributes.add("Last Name");
            orderableAttributes.add("First Name");
            if (orderableAttributes.contains(sortBy)) {
                sortList.addElement((ascending ? "+" : "-") + "to." + MatrixUtil.attribute(sortBy));
            }
            else {
                sortList.addElement((ascending ? "+" : "-") + "to." + MatrixUtil.attribute("Last Name"));
            }
        }

        // Process the Query
        RelationshipQueryIterator it = null;
        // A list keeps the iterator's order, so the requested sort survives, and equal pairs are
        // not merged.
        List<MemberRelationship> relList = new ArrayList<MemberRelationship>();
        try {
            query.open(context);
            query.setRelationshipType("Has Members");
            query.setWhereExpression(whereExpression);
            query.setVaultPattern("eService Production");
            // A positive nbResults limits the query; zero or a negative value leaves it unlimited,
            // and a short caps the limit at 32767.
            if (nbResults > 0) {
                query.setObjectLimit(nbResults);
            }
            it = query.getIterator(context, relSelectables, (short) 1000, sortList);
            while (it.hasNext()) {
                RelationshipWithSelect r = it.next();
                ComputingEnvironment2 ce = new ComputingEnvironment2(r.getSelectData("from.name"));
                if (loadMode.equals(Load.LOAD_CE_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
                    ce.setDisplayName(
                            r.getSelectData(
                            "from." + MatrixUtil.attribute("Environment Name")));
                    ce.setLinkedEnvironment(
                            r.getSelectData("from." + MatrixUtil.attribute("Linked Environment")));
                    ce.setType(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment Type")));
                    ce.setTos(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment TOS")));
                    ce.setDp(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment DP")));
                    ce.setLevel(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment Level")));
                    ce.setLoaded(true);
                }
                AppsMngtUser user = new AppsMngtUser(r.getSelectData("to.name"));
                if (loadMode.equals(Load.LOAD_USER_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
                    user.setFirstname(r.getSelectData("to." + MatrixUtil.attribute("First Name")));
                    user.setLastname(r.getSelectData("to." + MatrixUtil.attribute("Last Name")));
                    user.setEmail(r.getSelectData("to." + MatrixUtil.attribute("Email Address")));
                    user.setActive(r.getSelectData("to.current").equalsIgnoreCase("Active"));
                    user.setLoaded(true);
                }
                MemberRelationship rel = new MemberRelationship(ce, user);
                rel.setId(r.getSelectData("id"));
                rel.setRole(parseRole(MatrixUtil.getAttribute(r, "CEnv User Role")));
                rel.setVisibility(MatrixUtil.getAttribute(r, "CEnv User Visibility"));
                rel.setTosAccepted(MatrixUtil.getAttribute(r, "CEnv TOS Acceptance").equalsIgnoreCase("true"));
                rel.setDpAccepted(MatrixUtil.getAttribute(r, "CEnv DP Acceptance").equalsIgnoreCase("true"));
                rel.setLoaded(true);
                relList.add(rel);
            }
            return relList;
        } finally {
            if (it != null) {
                it.close();
            }
            query.close(context);
        }
    }

    /**
     * Fetches every link of this instance's environment, optionally limited to the given roles,
     * where a null or empty set means all roles. It throws IllegalArgumentException when ce is
     * null.
     */
    public Set<MemberRelationship> fetchByEnv(Context context, Set<Role> roles, Load loadMode) throws MatrixException, Exception {

        // Create new queries
        RelationshipQuery query = new RelationshipQuery();
        if (roles == null) {
            roles = new HashSet<Role>();
        }
        if (this.ce == null) {
            throw new IllegalArgumentException("ce is null");
        }
        // Replaces this.ce with a freshly fetched, loaded environment; any exception from fetchOne
        // propagates before the query runs.
        if (!this.ce.isLoaded()) {
            this.ce = ComputingEnvironment2.fetchOne(context, this.ce.getName());
        }

        String whereExpression;
        StringList relSelectables = new StringList();
        relSelectables.add("id");
        relSelectables.add("from.name");
        relSelectables.add("to.name");
        relSelectables.add(MatrixUtil.attribute("CEnv User Role"));
        relSelectables.add(MatrixUtil.attribute("CEnv User Visibility"));
        relSelectables.add(MatrixUtil.attribute("CEnv TOS Acceptance"));
        relSelectables.add(MatrixUtil.attribute("CEnv DP Acceptance"));
        // No environment attributes are selected because ce is already loaded and shared by every
        // result, so LOAD_CE_ONLY behaves like LOAD_NAMES here.
        if (loadMode.equals(Load.LOAD_USER_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
            relSelectables.add("to." + MatrixUtil.attribute("First Name"));
            relSelectables.add("to." + MatrixUtil.attribute("Last Name"));
            relSelectables.add("to." + MatrixUtil.attribute("Email Address"));
            relSelectables.add("to.current");
        }
        StringBuilder strBld = new StringBuilder();
        strBld.append("( ");
        // The environment's name is quoted after toMatchPattern, so wildcard matches are possible
        // and are dropped in the loop.
        strBld.append("from.name ~= '").append(toMatchPattern(String.valueOf(this.ce.getName()))).append("'");
        //Build request
        if (!roles.isEmpty()) {
            strBld.append(" AND ");
            Set<String> rolesStr = new HashSet<String>();
            for (Role r : roles) {
                rolesStr.add(r.toString());
            }
            strBld.append(MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("CEnv User Role"), rolesStr));
        }
        strBld.append(" )");
        whereExpression = strBld.toString();


        // Process the Query
        RelationshipQueryIterator it = null;
        Set<MemberRelationship> relList = new HashSet<MemberRelationship>();
        try {
            query.open(context);
            query.setRelationshipType("Has Members");
            query.setWhereExpression(whereExpression);
            query.setVaultPattern("eService Production");
            it = query.getIterator(context, relSelectables, (short) 1000);
            while (it.hasNext()) {
                RelationshipWithSelect r = it.next();
                // Keeps only rows whose environment name equals ce's name exactly.
                if (!r.getSelectData("from.name").equals(this.ce.getName())) {
                    continue;
                }
                AppsMngtUser u = new AppsMngtUser(r.getSelectData("to.name"));
                if (loadMode.equals(Load.LOAD_USER_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
                    u.setFirstname(r.getSelectData("to." + MatrixUtil.attribute("First Name")));
                    u.setLastname(r.getSelectData("to." + MatrixUtil.attribute("Last Name")));
                    u.setEmail(r.getSelectData("to." + MatrixUtil.attribute("Email Address")));
                    u.setActive(r.getSelectData("to.current").equalsIgnoreCase("Active"));
                    u.setLoaded(true);
                }
                // Every returned link holds this same ce object, so changing it through one result
                // changes it for all.
                MemberRelationship rel = new MemberRelationship(this.ce, u);
                rel.setId(r.getSelectData("id"));
                rel.setRole(parseRole(MatrixUtil.getAttribute(r, "CEnv User Role")));
                rel.setVisibility(MatrixUtil.getAttribute(r, "CEnv User Visibility"));
                rel.setTosAccepted(MatrixUtil.getAttribute(r, "CEnv TOS Acceptance").equalsIgnoreCase("true"));
                rel.setDpAccepted(MatrixUtil.getAttribute(r, "CEnv DP Acceptance").equalsIgnoreCase("true"));
                rel.setLoaded(true);
                relList.add(rel);
            }
            return relList;
        } finally {
            if (it != null) {
                it.close();
            }
            query.close(context);
        }
    }

    /**
     * Fetches every link of this instance's user, optionally limited to the given roles, where a
     * null or empty set means all roles. It throws IllegalArgumentException when user is null, and
     * it mirrors the environment variant with the two ends swapped.
     */
    public Set<MemberRelationship> fetchByUser(Context context, Set<Role> roles, Load loadMode) throws MatrixException, Exception {

        // Create new queries
        RelationshipQuery query = new RelationshipQuery();
        if (roles == null) {
            roles = new HashSet<Role>();
        }
        if (this.user == null) {
            throw new IllegalArgumentException("user is null");
        }
        // Replaces this.user with a freshly fetched, loaded person; exceptions from fetchOne
        // propagate.
        if (!this.user.isLoaded()) {
            this.user = AppsMngtUser.fetchOne(context, this.user.getName());
        }

        String whereExpression;
        StringList relSelectables = new StringList();
        relSelectables.add("id");
        relSelectables.add("from.name");
        relSelectables.add("to.name");
        relSelectables.add(MatrixUtil.attribute("CEnv User Role"));
        relSelectables.add(MatrixUtil.attribute("CEnv User Visibility"));
        relSelectables.add(MatrixUtil.attribute("CEnv TOS Acceptance"));
        relSelectables.add(MatrixUtil.attribute("CEnv DP Acceptance"));
        // The person is already loaded, so only environment attributes can be added here, and
        // LOAD_USER_ONLY behaves like LOAD_NAMES.
        if (loadMode.equals(Load.LOAD_CE_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
            relSelectables.add("from." + MatrixUtil.attribute("Environment Name"));
            relSelectables.add("from." + MatrixUtil.attribute("Linked Environment"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment Type"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment TOS"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment DP"));
            relSelectables.add("from." + MatrixUtil.attribute("Environment Level"));
        }
        StringBuilder strBld = new StringBuilder();
        strBld.append("( ");
        strBld.append("to.name ~= '").append(toMatchPattern(String.valueOf(this.user.getName()))).append("'");
        //Build request
        if (!roles.isEmpty()) {
            strBld.append(" AND ");
            Set<String> rolesStr = new HashSet<String>();
            for (Role r : roles) {
                rolesStr.add(r.toString());
            }
            strBld.append(MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("CEnv User Role"), rolesStr));
        }
        strBld.append(" )");
        whereExpression = strBld.toString();


        // Process the Query
        RelationshipQueryIterator it = null;
        Set<MemberRelationship> relList = new HashSet<MemberRelationship>();
        try {
            query.open(context);
            query.setRelationshipType("Has Members");
            query.setWhereExpression(whereExpression);
            query.setVaultPattern("eService Production");
            it = query.getIterator(context, relSelectables, (short) 1000);
            while (it.hasNext()) {
                RelationshipWithSelect r = it.next();
                // Drops rows whose person name only matched through a wildcard.
                if (!r.getSelectData("to.name").equals(this.user.getName())) {
                    continue;
                }
                ComputingEnvironment2 c = new ComputingEnvironment2(r.getSelectData("from.name"));
                if (loadMode.equals(Load.LOAD_CE_ONLY) || loadMode.equals(Load.LOAD_BOTH)) {
                    c.setDisplayName(
                            r.getSelectData(
                            "from." + MatrixUtil.attribute("Environment Name")));
                    c.setLinkedEnvironment(
                            r.getSelectData("from." + MatrixUtil.attribute("Linked Environment")));
                    c.setType(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment Type")));
                    c.setTos(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment TOS")));
                    c.setDp(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment DP")));
                    c.setLevel(
                            r.getSelectData("from." + MatrixUtil.attribute("Environment Level")));
                    c.setLoaded(true);
                }
                // Every returned link shares this.user, while each environment is a new object.
                MemberRelationship rel = new MemberRelationship(c, this.user);
                rel.setId(r.getSelectData("id"));
                rel.setRole(parseRole(MatrixUtil.getAttribute(r, "CEnv User Role")));
                rel.setVisibility(MatrixUtil.getAttribute(r, "CEnv User Visibility"));
                rel.setTosAccepted(MatrixUtil.getAttribute(r, "CEnv TOS Acceptance").equalsIgnoreCase("true"));
                rel.setDpAccepted(MatrixUtil.getAttribute(r, "CEnv DP Acceptance").equalsIgnoreCase("true"));
                rel.setLoaded(true);
                relList.add(rel);
            }
            return relList;
        } finally {
            if (it != null) {
                it.close();
            }
            query.close(context);
        }
    }

    /**
     * Reads links for any of the given users and environments and groups them by person name. A
     * null or empty set means no filter on that end, so both empty returns every link in the
     * vault. Only the names and the link's attributes are read, and no field of this object is
     * used.
     */
    public Map<String, Set<MemberRelationship>> fetchByUserAndEnv(Context context, Set<String> userNames, Set<String> envNames)
            throws MatrixException, Exception {
        LoggerFactory.getLogger(MemberRelationship.class);

        // Create new queries
        RelationshipQuery query = new RelationshipQuery();
        if (envNames == null) {
            envNames = new HashSet<String>();
        }
        if (userNames == null) {
            userNames = new HashSet<String>();
        }
        StringList relSelectables = new StringList();
        relSelectables.add("id");
        relSelectables.add("from.name");
        relSelectables.add("to.name");
        relSelectables.add(MatrixUtil.attribute("CEnv User Role"));
        relSelectables.add(MatrixUtil.attribute("CEnv User Visibility"));
        relSelectables.add(MatrixUtil.attribute("CEnv TOS Acceptance"));
        relSelectables.add(MatrixUtil.attribute("CEnv DP Acceptance"));

        String whereExpression;
        StringBuilder strBld = new StringBuilder();
        // For userNames {u1} and envNames {E1, E2} the clause is "( <from.name disjunction over
        // E1, E2> AND <to.name disjunction over u1> )".
        if (!envNames.isEmpty() || !userNames.isEmpty()) {
            strBld.append("( ");
            if (!envNames.isEmpty()) {
                //Build request
                strBld.append(MatrixUtil.buildWhereDisjunction("from.name", envNames));
                if (!userNames.isEmpty()) {
                    strBld.append(" AND ");
                }
            }
            if (!userNames.isEmpty()) {
                strBld.append(MatrixUtil.buildWhereDisjunction("to.name", userNames));
            }
            strBld.append(" )");
        }
        whereExpression = strBld.toString();

        // An empty sort list, so rows arrive in the database's own order.
        StringList sortBy = new StringList();

        // Process the Query
        RelationshipQueryIterator it = null;
        Map<String, Set<MemberRelationship>> relMap = new HashMap<String, Set<MemberRelationship>>();
        try {
            query.open(context);
            query.setRelationshipType("Has Members");
            query.setWhereExpression(whereExpression);
            query.setVaultPattern("eService Production");
            it = query.getIterator(context, relSelectables, (short) 1000, sortBy);
            while (it.hasNext()) {
                RelationshipWithSelect r = it.next();
                ComputingEnvironment2 env = new ComputingEnvironment2(r.getSelectData("from.name"));
                AppsMngtUser user = new AppsMngtUser(r.getSelectData("to.name"));
                MemberRelationship rel = new MemberRelationship(env, user);
                rel.setId(r.getSelectData("id"));
                rel.setRole(parseRole(MatrixUtil.getAttribute(r, "CEnv User Role")));
                rel.setVisibility(MatrixUtil.getAttribute(r, "CEnv User Visibility"));
                rel.setTosAccepted(MatrixUtil.getAttribute(r, "CEnv TOS Acceptance").equalsIgnoreCase("true"));
                rel.setDpAccepted(MatrixUtil.getAttribute(r, "CEnv DP Acceptance").equalsIgnoreCase("true"));
                rel.setLoaded(true);
                // The map key is the person name from the row; a new set is created for a name the
                // first time it is seen. Within a set, links to the same environment collapse by
                // equals.
                Set<MemberRelationship> userRels = relMap.get(user.getName());
                if (userRels == null) {
                    userRels = new HashSet<MemberRelationship>();
                    relMap.put(user.getName(), userRels);
                }
                userRels.add(rel);
            }
            return relMap;
        } finally {
            if (it != null) {
                it.close();
            }
            query.close(context);
        }
    }

    /**
     * Turns quote and backslash characters of a search text into single-character
     * wildcards so that the text stays inside its quoted literal.
     */
    private static String toMatchPattern(String text) {
        // For example "O'Hara\x" becomes "O?Hara?x". Callers pass names through String.valueOf, so
        // a null name arrives as the text "null" rather than as null.
        return text.replace('\'', '?').replace('"', '?').replace('\\', '?');
    }

    /**
     * Maps the stored role text to a Role, ignoring case, so "admin" gives ADMIN. Null or any
     * unknown text, such as "Manager", gives NONE.
     */
    private static Role parseRole(String roleStr) {
        if (roleStr == null) {
            return Role.NONE;
        }
        if (roleStr.equalsIgnoreCase("MEMBRE")) {
            return Role.MEMBRE;
        }
        if (roleStr.equalsIgnoreCase("ADMIN")) {
            return Role.ADMIN;
        }
        if (roleStr.equalsIgnoreCase("DENIED")) {
            return Role.DENIED;
        }
        return Role.NONE;
    }

    /**
     * Each builder returns a new mutable HashSet for the roles parameters of the fetch methods, so
     * a caller may change it freely.
     */
    public static Set<Role> buildAdminSet() {
        HashSet<Role> result = new HashSet<Role>();
        result.add(Role.ADMIN);
        return result;
    }

    public static Set<Role> buildMemberSet() {
        HashSet<Role> result = new HashSet<Role>();
        result.add(Role.MEMBRE);
        return result;
    }

    /**
     * Passing this set to a fetch method keeps links whose role is ADMIN or MEMBRE and excludes
     * DENIED and NONE.
     */
    public static Set<Role> buildMemberOrAdminSet() {
        HashSet<Role> result = new HashSet<Role>();
        result.add(Role.ADMIN);
        result.add(Role.MEMBRE);
        return result;
    }

    /**
     * Collects the environment of each link; a link with a null environment adds null to the
     * result.
     */
    public static Set<ComputingEnvironment2> toEnvSet(Set<MemberRelationship> relSet) {
        Set<ComputingEnvironment2> result = new HashSet<ComputingEnvironment2>();
        for (MemberRelationship rel : relSet) {
            result.add(rel.getCe());
        }
        return result;
    }

    /**
     * Calls getUser().getName() on every link, so each link must have a non-null user.
     */
    public static Set<String> toUserNamesSet(Set<MemberRelationship> relSet) {
        Set<String> result = new HashSet<String>();
        for (MemberRelationship rel : relSet) {
            result.add(rel.getUser().getName());
        }
        return result;
    }

    /**
     * Keeps the links whose environment reports isPlatform as true; every link in the source must
     * have a non-null environment.
     */
    public static Set<MemberRelationship> filterPlatforms(Set<MemberRelationship> source) {
        Set<MemberRelationship> filtered = new HashSet<MemberRelationship>();
        for (MemberRelationship rel : source) {
            if (rel.getCe().isPlatform()) {
                filtered.add(rel);
            }
        }
        return filtered;
    }

    /**
     * Returns the link id, so this gives null for an instance that was never loaded; dump gives
     * the full state.
     */
    @Override
    public String toString() {
        return this.getId();
    }

    /**
     * Writes all fields in one line; connect and disconnect put this text in their warning
     * messages.
     */
    public String dump() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MemberRelationship{");
        sb.append("id=").append(this.id);
        sb.append(", ce=").append(this.ce);
        sb.append(", user=").append(this.user);
        sb.append(", role=").append(this.role);
        sb.append(", visibility=").append(this.visibility);
        sb.append(", tosAccepted=").append(this.tosAccepted);
        sb.append(", dpAccepted=").append(this.dpAccepted);
        sb.append(", loaded=").append(this.loaded);
        sb.append('}');
        return sb.toString();
    }
}
