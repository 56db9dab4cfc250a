/*
 * Models one "AutorizedAppOn" connection between an Application2 and a ComputingEnvironment2 in
 * the Matrix database, holding its id, visibility and status, and keeps that connection in step
 * with the database. Reads go through RelationshipQuery in the "eService Production" vault and
 * match rows by the names of the two ends. Writes go through MQLCommand, using patterns built by
 * MatrixMQLPattern together with a positional parameter list. An instance made by a constructor
 * holds only in-memory values until load, fetchOne or a fetch method fills id, visibility and
 * status and sets the loaded flag, which update requires. Equality rests only on the two ends, so
 * result sets merge relationships whose ends are equal.
 */
package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
 * Connection between an {@link Application2} and a
 * {@link ComputingEnvironment2}.
 * <p>
 * The same {@link Application2} can be connected to many
 * ComputinEnvironment, and each connection can be public or
 * private, active or inactive.
 */
public class ApplicationRelationship {

    // --- ENUMS ---------------------------------------------
    public static enum Visibility {

        /**
         * connect and update write the constant names as the "App Visibility" attribute text, and
         * setVisibility(String) maps that text back onto these constants.
         */
        Public,
        Private;

    }

    public static enum Status {

        /**
         * connect and update store the constant names as the "App Status" attribute text, and
         * setStatus(String) reads that text back.
         */
        Active,
        Inactive;

    }

    public static enum Load {

        /**
         * Chooses which end's attributes a read selects and copies: LOAD_NAMES copies neither end,
         * LOAD_APP_ONLY the application side, LOAD_CE_ONLY the environment side, and LOAD_BOTH
         * both. load and the fetch methods call equals on it, so a null type throws
         * NullPointerException once those methods reach the select list.
         */
        LOAD_NAMES, LOAD_APP_ONLY, LOAD_CE_ONLY, LOAD_BOTH;

    }

    // --- FIELDS --------------------------------------------
    private String id;
    /**
     * Source end of the connection, matched as "from" in every query. fetchByApp may replace it
     * with a freshly fetched instance.
     */
    private Application2 application;
    /**
     * Target end, matched as "to" in every query. The instance fetchByEnv may replace it with a
     * freshly fetched instance.
     */
    private ComputingEnvironment2 ce;
    /**
     * Defaults to Private in the constructor, and connect writes it as an attribute value.
     */
    private Visibility visibility;
    /**
     * Defaults to Active in the constructor, and connect and update write it as an attribute
     * value.
     */
    private Status status;
    /**
     * Set to true when a database row has been read into this object by load or a fetch method.
     * update refuses to run while it is false, because it relies on the id that those reads fill
     * in.
     */
    private boolean loaded;

    // --- CONSTRUCTOR ---------------------------------------
    public ApplicationRelationship(Application2 application) {
        // Leaves ce null, so connected, connect, disconnect and load return false until setCe
        // supplies the other end.
        this(application,null);
    }

    /**
     * Leaves application null. The instance fetchByEnv works with only ce set, but connect,
     * disconnect, connected and load still need setApplication first.
     */
    public ApplicationRelationship(ComputingEnvironment2 ce) {
        this(null,ce);
    }

    /**
     * Every constructor ends here, so a new relationship starts as Private and Active, with a null
     * id and loaded false.
     */
    public ApplicationRelationship(Application2 application,ComputingEnvironment2 ce) {
        this.application = application;
        this.ce = ce;
        this.visibility = Visibility.Private;
        this.status = Status.Active;
    }

    // --- GETTERS / SETTERS ---------------------------------
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Application2 getApplication() {
        return application;
    }

    public void setApplication(Application2 application) {
        this.application = application;
    }

    public ComputingEnvironment2 getCe() {
        return ce;
    }

    public void setCe(ComputingEnvironment2 ce) {
        this.ce = ce;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    /**
     * Any text other than "Public" in some letter case yields Private, and so does null. For
     * example, "PUBLIC" gives Public, while "Public " with a trailing space gives Private, because
     * equalsIgnoreCase needs the same length.
     */
    public void setVisibility(String visibility) {
        this.visibility = Visibility.Private;
        if (visibility != null) {
            if (visibility.equalsIgnoreCase("Public")) {
                this.visibility = Visibility.Public;
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Only "Inactive" in some letter case gives Inactive. Null, empty or any other text, such as
     * "inactive " with a space, falls back to Active.
     */
    public void setStatus(String status) {
        this.status = Status.Active;
        if (status != null) {
            if (status.equalsIgnoreCase("Inactive")) {
                this.status = Status.Inactive;
            }
        }
    }
    
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
    
    public boolean isLoaded() {
        return loaded;
    }
    
    // --- PUBLIC METHODS --------------------------------------------------
    @Override
    public int hashCode() {
        // Mixes only the two ends, matching equals. With both ends null the result is 7 * 67 * 67
        // = 31423. Changing id, visibility or status leaves the hash unchanged, but reassigning
        // application or ce after the object is placed in a HashSet changes it.
        int hash = 7;
        hash = 67 * hash + (this.application != null ? this.application.hashCode() : 0);
        hash = 67 * hash + (this.ce != null ? this.ce.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Comparing getClass means an instance of a subclass never equals an
        // ApplicationRelationship, and the reverse holds too.
        if (getClass() != o.getClass()) {
            return false;
        }
        final ApplicationRelationship other = (ApplicationRelationship) o;
        // An end matches when both sides hold the same reference (including both null) or when the
        // left end is non-null and equals the right. id, visibility and status are never compared.
        if (this.application != other.application && (this.application == null || !this.application.equals(other.application))) {
            return false;
        }
        if (this.ce != other.ce && (this.ce == null || !this.ce.equals(other.ce))) {
            return false;
        }
        return true;
    }

    // --- PUBLIC CRUD METHODS ----------------------------------------------
    /**
     * Check whether the connection between App and CE exists.
     */
    public boolean connected(Context context) throws MatrixException {
        // Without both ends there is no pair of names to match, so the method returns false
        // without touching the database.
        if ((application == null) || (ce == null)) {
            return false;
        }
        // Find the relationship
        RelationshipQuery relationshipQuery = new RelationshipQuery();
        StringList selectRels = new StringList();
        selectRels.add("id");
        // The where clause matches on end names alone. For example, application "A1" and
        // environment "E1" give ( from.name == 'A1' AND to.name == 'E1' ), with each name placed
        // between single quotes.
        StringBuilder sb = new StringBuilder();
        sb.append("( ");
        sb.append("from.name == '");
        sb.append(application.getName());
        sb.append("' AND ");
        sb.append("to.name == '");
        sb.append(ce.getName());
        sb.append("'");
        sb.append(" )");
        RelationshipQueryIterator rit = null;

        try {
            // The query is opened on the context first, then given the relationship type, where
            // clause and vault, and getIterator runs it selecting only the id.
            relationshipQuery.open(context);
            relationshipQuery.setRelationshipType("AutorizedAppOn");
            relationshipQuery.setWhereExpression(sb.toString());
            relationshipQuery.setVaultPattern("eService Production");
            rit = relationshipQuery.getIterator(context, selectRels, (short) 1000);
            // One matching row is enough. The return inside try still passes through finally, so
            // the iterator and the query are closed.
            if (rit.hasNext()) {
                return true;
            }
        } finally {
            // rit stays null when open or getIterator throws, hence the check before close. The
            // query itself is closed in every case, including on an exception.
            if (rit != null) {
                rit.close();
            }
            relationshipQuery.close(context);
        }
        return false;
    }

    /**
     * Create connection between App and CE.
     */
    public boolean connect(Context context) throws MatrixException {
        // Checks run in this order: both ends set, application exists, environment exists, no
        // connection yet. The first check that fails logs a warning and returns false, so nothing
        // is written.
        if ((application == null) || (ce == null)) {
            LoggerFactory.getLogger(ApplicationRelationship.class).warn("Impossible to connect: Application or CE is NULL");
            return false;
        }
        if (!application.exists(context)) {
            LoggerFactory.getLogger(ApplicationRelationship.class).warn("Impossible to connect {} because application {} does not exist", dump(), application);
            return false;
        }
        if (!ce.exists(context)) {
            LoggerFactory.getLogger(ApplicationRelationship.class).warn("Impossible to connect {} because environment {} does not exist", dump(), ce);
            return false;
        }
        // Stops a second AutorizedAppOn between the same pair, because connected matches by the
        // two names.
        if (connected(context)) {
            LoggerFactory.getLogger(ApplicationRelationship.class).warn("Impossible to connect {} because connection already exists", dump());
            return false;
        }
        // The MatrixMQLPattern calls and the params list are positional. The values are consumed
        // in the order they are added, with the addCouple calls placed between them where the
        // pattern needs them, so moving any params.add or addCouple call shifts every later value.
        MatrixMQLPattern mmp = new MatrixMQLPattern();
        mmp.connect().relationship().to();

        List<String> params = new ArrayList<String>();
        params.add("AppDefinition");
        params.add(application.getName());
        params.add("-");
        params.add("AutorizedAppOn");
        params.add("Computing Environment");
        mmp.addCouple();
        params.add(ce.getName());
        params.add("-");
        mmp.addCouple();
        params.add("App Visibility");
        // The stored values are the enum names (Public/Private, Active/Inactive), which
        // setVisibility(String) and setStatus(String) parse back later.
        params.add(visibility.toString());
        mmp.addCouple();
        params.add("App Status");
        params.add(status.toString());
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, mmp.pattern(), params);
        // Any non-empty getError text counts as failure: it is trimmed, logged to the "mqlerror"
        // logger, and the method returns false.
        String result = mql.getError();
        if (result != null && !result.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(result.trim());
            return false;
        }
        // A successful connect sets neither id nor loaded, so update needs a later load or fetch
        // before it will run.
        return true;
    }

    /**
     * Remove connection between App and CE.
     */
    public boolean disconnect(Context context) throws MatrixException {
        // Uses the same guards as connect, except that it does not call connected. Whether
        // removing a pair that is not connected is an error is left to the MQL command and its
        // getError text.
        if ((application == null) || (ce == null)) {
            LoggerFactory.getLogger(ApplicationRelationship.class).warn("Impossible to disconnect: Application or CEis NULL");
            return false;
        }
        if (!application.exists(context)) {
            LoggerFactory.getLogger(ApplicationRelationship.class).warn("Impossible to disconnect {} because application {} does not exist", dump(), application);
            return false;
        }
        if (!ce.exists(context)) {
            LoggerFactory.getLogger(ApplicationRelationship.class).warn("Impossible to disconnect {} because environment {} does not exist", dump(), ce);
            return false;
        }
        // Same positional pattern as connect, but without the attribute pairs, so params ends with
        // the environment's name and "-".
        MatrixMQLPattern mmp = new MatrixMQLPattern();
        mmp.disconnect().relationship().to();

        List<String> params = new ArrayList<String>();
        params.add("AppDefinition");
        params.add(application.getName());
        params.add("-");
        params.add("AutorizedAppOn");
        params.add("Computing Environment");
        mmp.addCouple();
        params.add(ce.getName());
        params.add("-");
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, mmp.pattern(), params);
        String result = mql.getError();
        if (result != null && !result.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(result.trim());
            return false;
        }
        // Fields are not cleared on success, so id and loaded still describe the connection that
        // was removed.
        return true;
    }

    /**
     * Fills this relationship from the first AutorizedAppOn row whose ends carry the application
     * and environment names. Depending on type, it also copies end attributes onto the existing
     * application and ce objects. It returns false and leaves every field untouched when either
     * end is null or no row matches.
     */
    private boolean load(Context context,Load type) throws MatrixException {
        // Search constraints on CE and APP must be set
        if (application == null || ce == null) {
            return false;
        }
        // Find the relationship
        RelationshipQuery relationshipQuery = new RelationshipQuery();

        // To SELECTABLES
        StringList selectRels = new StringList();
        selectRels.add("id");
        selectRels.add(MatrixUtil.attribute("App Visibility"));
        selectRels.add(MatrixUtil.attribute("App Status"));
        // An end that is already marked loaded is neither selected nor overwritten. The same
        // condition guards the copying block below, and the two must stay identical so that every
        // key read by getSelectData was selected.
        if (!application.isLoaded() && (type.equals(Load.LOAD_APP_ONLY) || type.equals(Load.LOAD_BOTH))) {
            selectRels.add("from.description");
            selectRels.add("from." + MatrixUtil.attribute("App Name"));
            selectRels.add("from." + MatrixUtil.attribute("App Display Name"));
            selectRels.add("from." + MatrixUtil.attribute("App Quadrant"));
            selectRels.add("from." + MatrixUtil.attribute("App Section"));
            selectRels.add("from." + MatrixUtil.attribute("App Brand"));
            selectRels.add("from." + MatrixUtil.attribute("App Supported OS"));
            selectRels.add("from." + MatrixUtil.attribute("App Workbench"));
            selectRels.add("from." + MatrixUtil.attribute("App Icon"));
            selectRels.add("from." + MatrixUtil.attribute("App Type"));
            selectRels.add("from." + MatrixUtil.attribute("App State"));
            selectRels.add("from." + MatrixUtil.attribute("App URL"));
            selectRels.add("from." + MatrixUtil.attribute("App Exe"));
            selectRels.add("from." + MatrixUtil.attribute("App Installation Type"));
            selectRels.add("from." + MatrixUtil.attribute("App Service"));
        }
        // Same rule for the environment side, applied for LOAD_CE_ONLY or LOAD_BOTH when ce is not
        // yet loaded.
        if (!ce.isLoaded() && (type.equals(Load.LOAD_CE_ONLY) || type.equals(Load.LOAD_BOTH))) {
            selectRels.add("to." + MatrixUtil.attribute("Environment Name"));
            selectRels.add("to." + MatrixUtil.attribute("Linked Environment"));
            selectRels.add("to." + MatrixUtil.attribute("Environment Type"));
            selectRels.add("to." + MatrixUtil.attribute("Environment TOS"));
            selectRels.add("to." + MatrixUtil.attribute("Environment DP"));
            selectRels.add("to." + MatrixUtil.attribute("Environment Level"));
        }
        // WHERE CONSTRAINT
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("from.name == '").append(application.getName()).append("'");
        sb.append(" AND ");
        sb.append("to.name == '").append(ce.getName()).append("'");
        sb.append(")");
        // LAUNCH
        RelationshipQueryIterator rit = null;
        try {
            relationshipQuery.open(context);
            relationshipQuery.setRelationshipType("AutorizedAppOn");
            relationshipQuery.setWhereExpression(sb.toString());
            relationshipQuery.setVaultPattern("eService Production");
            rit = relationshipQuery.getIterator(context, selectRels, (short) 1000);
            // Only the first row is read, even if several connections share the same pair of end
            // names.
            if (rit.hasNext()) {
                final RelationshipWithSelect rel = rit.next();
                setId(rel.getSelectData("id"));
                setVisibility(MatrixUtil.getAttribute(rel,"App Visibility"));
                setStatus(MatrixUtil.getAttribute(rel,"App Status"));
                // The relationship is marked loaded before any end data is copied. Each end then
                // gets its own loaded flag, so a later load skips that end.
                setLoaded(true);
                // APPLICATION DATA
                if (!application.isLoaded() && (type.equals(Load.LOAD_APP_ONLY) || type.equals(Load.LOAD_BOTH))) {
                    application.setDescription(rel.getSelectData("from.description"));
                    application.setBrand(rel.getSelectData("from."+MatrixUtil.attribute("App Brand")));
                    application.setDisplayName(rel.getSelectData("from."+MatrixUtil.attribute("App Display Name")));
                    application.setExe(rel.getSelectData("from."+MatrixUtil.attribute("App Exe")));
                    application.setIcon(rel.getSelectData("from."+MatrixUtil.attribute("App Icon")));
                    application.setInstallationType(rel.getSelectData("from."+MatrixUtil.attribute("App Installation Type")));
                    application.setAppName(rel.getSelectData("from."+MatrixUtil.attribute("App Name")));
                    application.setQuadrant(rel.getSelectData("from."+MatrixUtil.attribute("App Quadrant")));
                    application.setSection(rel.getSelectData("from."+MatrixUtil.attribute("App Section")));
                    application.setService(rel.getSelectData("from."+MatrixUtil.attribute("App Service")));
                    application.setState(rel.getSelectData("from."+MatrixUtil.attribute("App State")));
                    application.setSupportedOS(rel.getSelectData("from."+MatrixUtil.attribute("App Supported OS")));
                    application.setType(rel.getSelectData("from."+MatrixUtil.attribute("App Type")));
                    application.setUrl(rel.getSelectData("from."+MatrixUtil.attribute("App URL")));
                    application.setWorkbench(rel.getSelectData("from."+MatrixUtil.attribute("App Workbench")));
                    application.setLoaded(true);
                }
                // The "Environment Name" attribute fills the display name. The object's own name,
                // used in the where clause, keeps its original value.
                if (!ce.isLoaded() && (type.equals(Load.LOAD_CE_ONLY) || type.equals(Load.LOAD_BOTH))) {
                    // CE DATA
                    ce.setDisplayName(rel.getSelectData("to."+MatrixUtil.attribute("Environment Name")));
                    ce.setLinkedEnvironment(rel.getSelectData("to."+MatrixUtil.attribute("Linked Environment")));
                    ce.setType(rel.getSelectData("to."+MatrixUtil.attribute("Environment Type")));
                    ce.setTos(rel.getSelectData("to."+MatrixUtil.attribute("Environment TOS")));
                    ce.setDp(rel.getSelectData("to."+MatrixUtil.attribute("Environment DP")));
                    ce.setLevel(rel.getSelectData("to."+MatrixUtil.attribute("Environment Level")));
                    ce.setLoaded(true);
                }
                return true;
            }
        } finally {
            if (rit != null) {
                rit.close();
            }
            relationshipQuery.close(context);
        }
        return false;
    }

    /**
     * Writes the in-memory visibility and status onto the connection identified by id. It needs a
     * prior load or fetch, because only those set loaded and id. It also re-checks by names that a
     * connection still exists, and if either check fails it returns false without running MQL.
     */
    public boolean update(Context context) throws MatrixException {
        // Must be loaded to be updated
        if (!isLoaded()) {
            return false;
        }
        // Connection must exists to be updated
        if (!connected(context)) {
            return false;
        }
        // modifyConnection takes the relationship id first, followed by the two attribute name and
        // value pairs, so the order of params and addCouple calls must stay as written.
        MatrixMQLPattern mmp = new MatrixMQLPattern();
        mmp.modifyConnection();

        List<String> params = new ArrayList<String>();
        params.add(id);
        mmp.addCouple();
        params.add("App Visibility");
        params.add(visibility.toString());
        mmp.addCouple();
        params.add("App Status");
        params.add(status.toString());
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, mmp.pattern(), params);
        String result = mql.getError();
        // Same error rule as connect: non-empty getError text is logged to "mqlerror" and the
        // method returns false.
        if (result != null && !result.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(result.trim());
            return false;
        }
        return true;
    }

    // --- STATIC FETCH TO GET RELATIONSHIPS WITH CONSTRAINTS ---------------
    /** Get the connection between a CE and an App.
     * @param context
     * @param application Will load application data also.
     * @param environment Will load environment data also.
     * @param type
     * @return
     * @throws MatrixException
     * @throws Exception
     */
    public static ApplicationRelationship fetchOne(Context context,Application2 application,ComputingEnvironment2 environment,Load type) throws MatrixException, Exception {
        // Null or empty names are rejected with a plain Exception before any query, because the
        // where clause matches by name.
        if (application == null || application.getName() == null || application.getName().isEmpty()) {
            throw new Exception("Impossible to load ApplicationRelationship with NULL or EMPTY Application");
        }
        if (environment == null || environment.getName() == null || environment.getName().isEmpty()) {
            throw new Exception("Impossible to load ApplicationRelationship with NULL or EMPTY Computing Environment");
        }
        // Find the relationship
        ApplicationRelationship relationship = new ApplicationRelationship(application,environment);
        // A missing connection is reported by throwing rather than returning null, so callers get
        // either a loaded relationship or an exception.
        if (!relationship.load(context,type)) {
            throw new Exception("ApplicationRelationship between application "+application.getName()+" and env "+environment.getName()+" does not exist");
        }
        return relationship;
    }

    /**
     * Search relationships between this environment and all connected Applications.
     */
    public Set<ApplicationRelationship> fetchByEnv(Context context,Load type) throws MatrixException, Exception {
        // Resolves to the four-argument instance overload below, not the static five-argument one.
        // It therefore lists every connection of this ce whatever its visibility and status, and
        // it needs ce to be set.
        return fetchByEnv(context,null,null,type);
    }
    
    
    /**
     * Lists connections across environments, building new Application2 and ComputingEnvironment2
     * objects for each row. A null filter set is replaced by an empty one. When all three built
     * clauses come back empty, the where expression is the empty string.
     */
    public static Set<ApplicationRelationship> fetchByEnv(Context context,Set<String> ceNames,Set<Visibility> visibility,Set<Status> status,Load type) throws MatrixException {
        RelationshipQuery relationshipQuery = new RelationshipQuery();
        if (ceNames == null) ceNames = new HashSet<String>();
        if (visibility == null) visibility = new HashSet();
        if (status == null) status = new HashSet();
        // To SELECTABLES
        StringList selectRels = new StringList();
        selectRels.add("id");
        // End names are always selected here, because every row builds its end objects from them.
        selectRels.add("from.name");
        selectRels.add("to.name");
        selectRels.add(MatrixUtil.attribute("App Visibility"));
        selectRels.add(MatrixUtil.attribute("App Status"));
        if (type.equals(Load.LOAD_APP_ONLY) || type.equals(Load.LOAD_BOTH)) {
            selectRels.add("from.description");
            selectRels.add("from." + MatrixUtil.attribute("App Name"));
            selectRels.add("from." + MatrixUtil.attribute("App Display Name"));
            selectRels.add("from." + MatrixUtil.attribute("App Quadrant"));
            selectRels.add("from." + MatrixUtil.attribute("App Section"));
            selectRels.add("from." + MatrixUtil.attribute("App Brand"));
            selectRels.add("from." + MatrixUtil.attribute("App Supported OS"));
            selectRels.add("from." + MatrixUtil.attribute("App Workbench"));
            selectRels.add("from." + MatrixUtil.attribute("App Icon"));
            selectRels.add("from." + MatrixUtil.attribute("App Type"));
            selectRels.add("from." + MatrixUtil.attribute("App State"));
            selectRels.add("from." + MatrixUtil.attribute("App URL"));
            selectRels.add("from." + MatrixUtil.attribute("App Exe"));
            selectRels.add("from." + MatrixUtil.attribute("App Installation Type"));
            selectRels.add("from." + MatrixUtil.attribute("App Service"));
        }
        if (type.equals(Load.LOAD_CE_ONLY) || type.equals(Load.LOAD_BOTH)) {
            selectRels.add("to." + MatrixUtil.attribute("Environment Name"));
            selectRels.add("to." + MatrixUtil.attribute("Linked Environment"));
            selectRels.add("to." + MatrixUtil.attribute("Environment Type"));
            selectRels.add("to." + MatrixUtil.attribute("Environment TOS"));
            selectRels.add("to." + MatrixUtil.attribute("Environment DP"));
            selectRels.add("to." + MatrixUtil.attribute("Environment Level"));
        }
        // WHERE CONSTRAINT
        StringBuilder sb = new StringBuilder();
        // Each filter becomes a disjunction built by MatrixUtil over the set's values. The enum
        // sets are first turned into their constant names so they match the stored attribute text.
        String ceReq = MatrixUtil.buildWhereDisjunction("to.name", ceNames);
        Set<String> visibilityNames = new HashSet();
        for (Visibility v:visibility) visibilityNames.add(v.toString());
        String visibilityReq = MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("App Visibility"), visibilityNames);
        Set<String> statusNames = new HashSet();
        for (Status s:status) {
            statusNames.add(s.toString());
        }
        String statusReq = MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("App Status"), statusNames);
        // The clauses that are present are joined with AND inside one pair of parentheses. For
        // example, names {E1} with visibility {Public} and an empty status set give ( <names
        // clause> AND <visibility clause> ).
        if (!ceReq.isEmpty() || !visibilityReq.isEmpty() || !statusReq.isEmpty()) {
            sb.append("( ");
            if (!ceReq.isEmpty()) {
                sb.append(ceReq);
                if (!visibilityReq.isEmpty() || !statusReq.isEmpty()) {
                    sb.append(" AND ");
                }
            }
            if (!visibility.isEmpty()) {
                sb.append(visibilityReq);
                if (!statusReq.isEmpty()) {
                    sb.append(" AND ");
                }
            }
            if (!statusReq.isEmpty()) {
                sb.append(statusReq);
            }
        sb.append(" )");
        }

        StringList selectOrder = new StringList();
        // asc is fixed to true, so the sort key is "+from.name". The expression maps false to a
        // "-" prefix.
        boolean asc = true;
        String order = (asc?"+":"-");
        String orderBy = "from.name";
        selectOrder.addElement(order+orderBy);
        // LAUNCH
        RelationshipQueryIterator rit = null;
        // A HashSet keyed on the two ends collects the rows. The order the query returns is
        // therefore not kept in the returned set, and rows with equal ends merge into one entry.
        Set<ApplicationRelationship> result = new HashSet();
        try {
            relationshipQuery.open(context);
            relationshipQuery.setRelationshipType("AutorizedAppOn");
            relationshipQuery.setWhereExpression(sb.toString());
            relationshipQuery.setVaultPattern("eService Production");
            rit = relationshipQuery.getIterator(context, selectRels, (short) 1000,selectOrder);
            while (rit.hasNext()) {
                final RelationshipWithSelect rel = rit.next();
                // APP
                Application2 application = new Application2(rel.getSelectData("from.name"));
                if (type.equals(Load.LOAD_APP_ONLY) || type.equals(Load.LOAD_BOTH)) {
                    application.setDescription(rel.getSelectData("from.description"));
                    application.setBrand(rel.getSelectData("from."+MatrixUtil.attribute("App Brand")));
                    application.setDisplayName(rel.getSelectData("from."+MatrixUtil.attribute("App Display Name")));
                    application.setExe(rel.getSelectData("from."+MatrixUtil.attribute("App Exe")));
                    application.setIcon(rel.getSelectData("from."+MatrixUtil.attribute("App Icon")));
                    application.setInstallationType(rel.getSelectData("from."+MatrixUtil.attribute("App Installation Type")));
                    application.setAppName(rel.getSelectData("from."+MatrixUtil.attribute("App Name")));
                    application.setQuadrant(rel.getSelectData("from."+MatrixUtil.attribute("App Quadrant")));
                    application.setSection(rel.getSelectData("from."+MatrixUtil.attribute("App Section")));
                    application.setService(rel.getSelectData("from."+MatrixUtil.attribute("App Service")));
                    application.setState(rel.getSelectData("from."+MatrixUtil.attribute("App State")));
                    application.setSupportedOS(rel.getSelectData("from."+MatrixUtil.attribute("App Supported OS")));
                    application.setType(rel.getSelectData("from."+MatrixUtil.attribute("App Type")));
                    application.setUrl(rel.getSelectData("from."+MatrixUtil.attribute("App URL")));
                    application.setWorkbench(rel.getSelectData("from."+MatrixUtil.attribute("App Workbench")));
                    application.setLoaded(true);
                }
                // CE
                ComputingEnvironment2 environment = new ComputingEnvironment2(rel.getSelectData("to.name"));
                if (type.equals(Load.LOAD_CE_ONLY) || type.equals(Load.LOAD_BOTH)) {
                    // CE DATA
                    environment.setDisplayName(rel.getSelectData("to."+MatrixUtil.attribute("Environment Name")));
                    environment.setLinkedEnvironment(rel.getSelectData("to."+MatrixUtil.attribute("Linked Environment")));
                    environment.setType(rel.getSelectData("to."+MatrixUtil.attribute("Environment Type")));
                    environment.setTos(rel.getSelectData("to."+MatrixUtil.attribute("Environment TOS")));
                    environment.setDp(rel.getSelectData("to."+MatrixUtil.attribute("Environment DP")));
                    environment.setLevel(rel.getSelectData("to."+MatrixUtil.attribute("Environment Level")));
                    environment.setLoaded(true);
                }
                // AR
                ApplicationRelationship relationship = new ApplicationRelationship(application,environment);
                relationship.setId(rel.getSelectData("id"));
                relationship.setVisibility(MatrixUtil.getAttribute(rel,"App Visibility"));
                relationship.setStatus(MatrixUtil.getAttribute(rel,"App Status"));
                // Each row becomes a loaded relationship with its id set, so update can be called
                // on it directly.
                relationship.setLoaded(true);
                result.add(relationship);
            }
        } finally {
            if (rit != null) {
                rit.close();
            }
            relationshipQuery.close(context);
        }
        return result;        
    }

    /**
     * Return the relationships between this environment and its connected
     * applications, filtered by visibility and status.
     * @throws MatrixException 
     * @throws Exception 
     */
    public Set<ApplicationRelationship> fetchByEnv(Context context,Set<Visibility> visibility,Set<Status> status,Load type) throws MatrixException, Exception {
        // Lists the connections of this object's ce, and each returned relationship shares that ce
        // instance. Null filter sets mean no constraint. An unloaded ce is replaced in this object
        // by a fresh fetch before the query runs, so the field changes as a side effect.
        RelationshipQuery relationshipQuery = new RelationshipQuery();
        if (visibility == null) visibility = new HashSet();
        if (status == null) status = new HashSet();
        // The null check comes before ce.isLoaded, so a missing ce surfaces as
        // IllegalArgumentException rather than NullPointerException.
        if ((ce == null)) throw new IllegalArgumentException("ce is null");
        if (!ce.isLoaded()) ce = ComputingEnvironment2.fetchOne(context, ce.getName());
        // To SELECTABLES
        StringList selectRels = new StringList();
        selectRels.add("id");
        selectRels.add(MatrixUtil.attribute("App Visibility"));
        selectRels.add(MatrixUtil.attribute("App Status"));
        // Only application-side data can be selected here, because the environment comes from ce.
        // LOAD_CE_ONLY therefore loads nothing beyond the application names, just like LOAD_NAMES.
        selectRels.add("from.name");
        if (type.equals(Load.LOAD_APP_ONLY) || type.equals(Load.LOAD_BOTH)) {
            selectRels.add("from.description");
            selectRels.add("from." + MatrixUtil.attribute("App Name"));
            selectRels.add("from." + MatrixUtil.attribute("App Display Name"));
            selectRels.add("from." + MatrixUtil.attribute("App Quadrant"));
            selectRels.add("from." + MatrixUtil.attribute("App Section"));
            selectRels.add("from." + MatrixUtil.attribute("App Brand"));
            selectRels.add("from." + MatrixUtil.attribute("App Supported OS"));
            selectRels.add("from." + MatrixUtil.attribute("App Workbench"));
            selectRels.add("from." + MatrixUtil.attribute("App Icon"));
            selectRels.add("from." + MatrixUtil.attribute("App Type"));
            selectRels.add("from." + MatrixUtil.attribute("App State"));
            selectRels.add("from." + MatrixUtil.attribute("App URL"));
            selectRels.add("from." + MatrixUtil.attribute("App Exe"));
            selectRels.add("from." + MatrixUtil.attribute("App Installation Type"));
            selectRels.add("from." + MatrixUtil.attribute("App Service"));
        }
        // WHERE CONSTRAINT
        StringBuilder sb = new StringBuilder();
        // The where clause always pins to.name to this ce and ANDs each non-empty filter. For
        // example, ce "E1" with status {Active} gives ( to.name == 'E1' AND <status clause> ).
        sb.append("( ");
        sb.append("to.name == '").append(ce.getName()).append("'");
        if (!visibility.isEmpty()) {
            sb.append(" AND ");
            Set<String> visibilityNames = new HashSet();
            for (Visibility v:visibility) visibilityNames.add(v.toString());
            sb.append(MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("App Visibility"), visibilityNames));
        }
        if (!status.isEmpty()) {
            sb.append(" AND ");
            Set<String> statusNames = new HashSet();
            for (Status s:status) statusNames.add(s.toString());
            sb.append(MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("App Status"), statusNames));
        }
        sb.append(" )");
        // LAUNCH
        RelationshipQueryIterator rit = null;
        Set<ApplicationRelationship> result = new HashSet();
        try {
            relationshipQuery.open(context);
            relationshipQuery.setRelationshipType("AutorizedAppOn");
            relationshipQuery.setWhereExpression(sb.toString());
            relationshipQuery.setVaultPattern("eService Production");
            rit = relationshipQuery.getIterator(context, selectRels, (short) 1000);
            while (rit.hasNext()) {
                final RelationshipWithSelect rel = rit.next();
                // APP
                Application2 application = new Application2(rel.getSelectData("from.name"));
                if (type.equals(Load.LOAD_APP_ONLY) || type.equals(Load.LOAD_BOTH)) {
                    application.setDescription(rel.getSelectData("from.description"));
                    application.setBrand(rel.getSelectData("from."+MatrixUtil.attribute("App Brand")));
                    application.setDisplayName(rel.getSelectData("from."+MatrixUtil.attribute("App Display Name")));
                    application.setExe(rel.getSelectData("from."+MatrixUtil.attribute("App Exe")));
                    application.setIcon(rel.getSelectData("from."+MatrixUtil.attribute("App Icon")));
                    application.setInstallationType(rel.getSelectData("from."+MatrixUtil.attribute("App Installation Type")));
                    application.setAppName(rel.getSelectData("from."+MatrixUtil.attribute("App Name")));
                    application.setQuadrant(rel.getSelectData("from."+MatrixUtil.attribute("App Quadrant")));
                    application.setSection(rel.getSelectData("from."+MatrixUtil.attribute("App Section")));
                    application.setService(rel.getSelectData("from."+MatrixUtil.attribute("App Service")));
                    application.setState(rel.getSelectData("from."+MatrixUtil.attribute("App State")));
                    application.setSupportedOS(rel.getSelectData("from."+MatrixUtil.attribute("App Supported OS")));
                    application.setType(rel.getSelectData("from."+MatrixUtil.attribute("App Type")));
                    application.setUrl(rel.getSelectData("from."+MatrixUtil.attribute("App URL")));
                    application.setWorkbench(rel.getSelectData("from."+MatrixUtil.attribute("App Workbench")));
                    application.setLoaded(true);
                }
                // AR
                ApplicationRelationship relationship = new ApplicationRelationship(application,ce);
                relationship.setId(rel.getSelectData("id"));
                relationship.setVisibility(MatrixUtil.getAttribute(rel,"App Visibility"));
                relationship.setStatus(MatrixUtil.getAttribute(rel,"App Status"));
                relationship.setLoaded(true);
                result.add(relationship);
            }
        } finally {
            if (rit != null) {
                rit.close();
            }
            relationshipQuery.close(context);
        }
        return result;
    }

    /**
     * Search relationships between this application and all connected CEs.
     * @throws MatrixException
     * @throws Exception
     */
    public Set<ApplicationRelationship> fetchByApp(Context context,Set<Visibility> visibility,Set<Status> status,Load type) throws MatrixException, Exception {
        // Mirror of the instance fetchByEnv for the application side. It lists every connection
        // from this application to any environment, with null filter sets meaning no constraint.
        RelationshipQuery relationshipQuery = new RelationshipQuery();
        if (visibility == null) visibility = new HashSet();
        if (status == null) status = new HashSet();
        // The null check precedes isLoaded, so a missing application raises
        // IllegalArgumentException.
        if ((application == null)) throw new IllegalArgumentException("application is null");
        // An unloaded application is replaced in this object by the result of
        // Application2.fetchOne, which then becomes the shared application of every returned
        // relationship.
        if (!application.isLoaded()) application = Application2.fetchOne(context, application.getName());
        // To SELECTABLES
        StringList selectRels = new StringList();
        selectRels.add("id");
        selectRels.add(MatrixUtil.attribute("App Visibility"));
        selectRels.add(MatrixUtil.attribute("App Status"));
        // Only environment-side data can be selected here. LOAD_APP_ONLY and LOAD_NAMES both leave
        // each environment with just its name.
        selectRels.add("to.name");
        if (type.equals(Load.LOAD_CE_ONLY) || type.equals(Load.LOAD_BOTH)) {
            selectRels.add("to." + MatrixUtil.attribute("Environment Name"));
            selectRels.add("to." + MatrixUtil.attribute("Linked Environment"));
            selectRels.add("to." + MatrixUtil.attribute("Environment Type"));
            selectRels.add("to." + MatrixUtil.attribute("Environment TOS"));
            selectRels.add("to." + MatrixUtil.attribute("Environment DP"));
            selectRels.add("to." + MatrixUtil.attribute("Environment Level"));
        }
        // WHERE CONSTRAINT
        StringBuilder sb = new StringBuilder();
        // For example, application "A1" with visibility {Public} gives ( from.name == 'A1' AND
        // <visibility clause> ).
        sb.append("( ");
        sb.append("from.name == '").append(application.getName()).append("'");
        if (!visibility.isEmpty()) {
            sb.append(" AND ");
            Set<String> visibilityNames = new HashSet();
            for (Visibility v:visibility) visibilityNames.add(v.toString());
            sb.append(MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("App Visibility"), visibilityNames));
        }
        if (!status.isEmpty()) {
            sb.append(" AND ");
            Set<String> statusNames = new HashSet();
            for (Status s:status) statusNames.add(s.toString());
            sb.append(MatrixUtil.buildWhereDisjunction(MatrixUtil.attribute("App Status"), statusNames));
        }
        sb.append(" )");
        // LAUNCH
        RelationshipQueryIterator rit = null;
        Set<ApplicationRelationship> result = new HashSet();
        try {
            relationshipQuery.open(context);
            relationshipQuery.setRelationshipType("AutorizedAppOn");
            relationshipQuery.setWhereExpression(sb.toString());
            relationshipQuery.setVaultPattern("eService Production");
            rit = relationshipQuery.getIterator(context, selectRels, (short) 1000);
            while (rit.hasNext()) {
                final RelationshipWithSelect rel = rit.next();
                // CE
                ComputingEnvironment2 ce = new ComputingEnvironment2(rel.getSelectData("to.name"));
                if (type.equals(Load.LOAD_CE_ONLY) || type.equals(Load.LOAD_BOTH)) {
                    // CE DATA
                    ce.setDisplayName(rel.getSelectData("to."+MatrixUtil.attribute("Environment Name")));
                    ce.setLinkedEnvironment(rel.getSelectData("to."+MatrixUtil.attribute("Linked Environment")));
                    ce.setType(rel.getSelectData("to."+MatrixUtil.attribute("Environment Type")));
                    ce.setTos(rel.getSelectData("to."+MatrixUtil.attribute("Environment TOS")));
                    ce.setDp(rel.getSelectData("to."+MatrixUtil.attribute("Environment DP")));
                    ce.setLevel(rel.getSelectData("to."+MatrixUtil.attribute("Environment Level")));
                    ce.setLoaded(true);
                }
                // AR
                ApplicationRelationship relationship = new ApplicationRelationship(application,ce);
                relationship.setId(rel.getSelectData("id"));
                relationship.setVisibility(MatrixUtil.getAttribute(rel,"App Visibility"));
                relationship.setStatus(MatrixUtil.getAttribute(rel,"App Status"));
                relationship.setLoaded(true);
                result.add(relationship);
            }
        } finally {
            if (rit != null) {
                rit.close();
            }
            relationshipQuery.close(context);
        }
        return result;
    }

    /**
     * Collects the environment names into a set, merging duplicates. A relationship with a null ce
     * throws NullPointerException.
     */
    public static Set<String> toCeNames(Set<ApplicationRelationship> relationships) {
        Set<String> names = new HashSet();
        for (ApplicationRelationship r:relationships) names.add(r.getCe().getName());
        return names;
    }

    /**
     * Collects the application names into a set, merging duplicates. A relationship with a null
     * application throws NullPointerException.
     */
    public static Set<String> toAppNames(Set<ApplicationRelationship> relationships) {
        Set<String> names = new HashSet();
        for (ApplicationRelationship r:relationships) names.add(r.getApplication().getName());
        return names;
    }
    
    /**
     * Each build method returns a new mutable HashSet, ready to pass as a visibility or status
     * filter to the fetch methods.
     */
    public static Set<Visibility> buildPublicSet() {
        Set<Visibility> v = new HashSet();
        v.add(Visibility.Public);
        return v;
    }
    
    public static Set<Visibility> buildPrivateSet() {
        Set<Visibility> v = new HashSet();
        v.add(Visibility.Private);
        return v;        
    }
    
    /**
     * Passing both values constrains the attribute to either stored value. That differs from
     * passing null or an empty set, which adds no visibility constraint at all.
     */
    public static Set<Visibility> buildPublicOrPrivateSet() {
        Set<Visibility> v = new HashSet();
        v.add(Visibility.Public);
        v.add(Visibility.Private);
        return v;        
    }

    public static Set<Status> buildActiveSet() {
        Set<Status> s = new HashSet();
        s.add(Status.Active);
        return s;
    }
    
    public static Set<Status> buildInactiveSet() {
        Set<Status> s = new HashSet();
        s.add(Status.Inactive);
        return s;        
    }
    
    /**
     * Same contrast as buildPublicOrPrivateSet: rows whose status attribute holds other text are
     * excluded, which is not the case with a null or empty filter.
     */
    public static Set<Status> buildActiveOrInactiveSet() {
        Set<Status> s = new HashSet();
        s.add(Status.Active);
        s.add(Status.Inactive);
        return s;        
    }
    
    @Override
    public String toString() {
        // Returns only the id, which stays null until a load, a fetch or setId supplies it. dump
        // gives the full state.
        return getId();
    }

    /**
     * Used in the warnings of connect and disconnect. application and ce appear through their own
     * toString.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("ApplicationRelationship");
        sb.append("{");
        sb.append("id=");
        sb.append(id);
        sb.append(", ");
        sb.append("application=");
        sb.append(application);
        sb.append(", ");
        sb.append("ce=");
        sb.append(ce);
        sb.append(", ");
        sb.append("visibility=");
        sb.append(visibility);
        sb.append(", ");
        sb.append("status=");
        sb.append(status);
        sb.append(", ");
        sb.append("loaded=");
        sb.append(loaded);
        sb.append("}");
        return sb.toString();
    }
}
