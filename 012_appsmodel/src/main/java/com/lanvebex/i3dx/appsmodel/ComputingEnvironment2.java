/*
 * Represents one "Computing Environment" business object in a Matrix database and moves its
 * attributes between memory and that database. Each object is identified by its name, revision "-"
 * and vault "eService Production". Instances start with empty defaults from the constructor. They
 * are filled by load (through fetchOne) or by the shared fetch query, and written back through MQL
 * commands built from a MatrixMQLPattern plus a positional parameter list. The loaded flag records
 * whether the fields came from or were saved to a stored object. Static helpers turn fetched sets
 * into name collections and name-keyed maps, optionally filtered by type.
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

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.SelectList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputingEnvironment2 {

    // attributes
    private String id;
    private String name;
    private String displayName;
    /**
     * Defaults to Platform in the constructor. It becomes null when setType(String) gets an
     * unrecognised value; isPlatform and isWU are then both false, and create leaves out the type
     * attribute.
     */
    private Type type;
    /**
     * The constructor sets this to an empty string rather than null. create skips both null and
     * empty, while updateLinkedEnvironment refuses only null.
     */
    private String linkedEnvironment; // can be NULL !
    private String tos;
    private String dp;
    private String level;

    // loaded flag
    private boolean loaded = false;

    /**
     * The enum constants' names are the stored attribute values: create writes them with toString,
     * setType(String) matches them without regard to case, and fetchAllPlatforms and fetchAllWU
     * put them literally into where expressions.
     */
    public enum Type {

        Platform, WU
    }

    /**
     * id stays null until load sets it. The other strings start empty so that create skips them,
     * but type starts non-null, so create writes "Environment Type" = Platform unless it is
     * changed first.
     */
    public ComputingEnvironment2(String n) {
        this.name = n;
        this.displayName = "";
        this.type = Type.Platform; // arbitrary value
        this.linkedEnvironment = "";
        this.tos = "";
        this.dp = "";
        this.level = "";
    }

    public String getId() {
        return this.id;
    }

    public void setId(String i) {
        this.id = i;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String n) {
        this.name = n;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String dn) {
        this.displayName = dn;
    }

    public Type getType() {
        return this.type;
    }

    public boolean isPlatform() {
        return (getType() == Type.Platform);
    }

    public boolean isWU() {
        return (getType() == Type.WU);
    }

    public void setType(Type t) {
        this.type = t;
    }

    /**
     * The field is cleared first so that an unknown value leaves null instead of the previous
     * type; "wu" gives WU and "Cloud" gives null. A null argument throws NullPointerException from
     * equalsIgnoreCase.
     */
    public void setType(String t) {
        this.type = null;
        if (t.equalsIgnoreCase("Platform")) {
            this.type = Type.Platform;
        } else if (t.equalsIgnoreCase("WU")) {
            this.type = Type.WU;
        }
    }

    public String getLinkedEnvironment() {
        return this.linkedEnvironment;
    }

    public void setLinkedEnvironment(String l) {
        this.linkedEnvironment = l;
    }

    public String getTos() {
        return this.tos;
    }

    public void setTos(String t) {
        this.tos = t;
    }

    public String getDp() {
        return this.dp;
    }

    public void setDp(String d) {
        this.dp = d;
    }

    public String getLevel() {
        return this.level;
    }

    public void setLevel(String l) {
        this.level = l;
    }

    public void setLoaded(boolean l) {
        this.loaded = l;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Only the name takes part, matching equals, so objects with equal names collide in sets and
     * maps even when their attributes differ. For name "A": 71 * 3 + 65 = 278.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 71 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    /**
     * Equality is by name alone and ignores the id, attributes and loaded flag. Two instances
     * whose names are both null are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ComputingEnvironment2 other = (ComputingEnvironment2) obj;
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * Checks the database for this instance's name, not for the loaded flag or id.
     */
    public boolean exists(Context c) throws MatrixException {
        return ComputingEnvironment2.exists(c, name);
    }

    /**
     * Returns false at once for a null or empty name, without running MQL. Otherwise it runs a
     * temp query for type, name and revision "-", and returns true only when there is no error
     * text and the result contains the name.
     */
    public static boolean exists(Context c, String ce) throws MatrixException {
        if ((ce == null) || (ce.isEmpty())) {
            return false;
        }
        MQLCommand mqlc = new MQLCommand();
        MatrixMQLPattern pattern = (new MatrixMQLPattern()).tempQueryBus();
        List<String> params = new ArrayList<>();
        params.add("Computing Environment");
        params.add(ce);
        params.add("-");
        mqlc.executeCommand(c, pattern.pattern(), params);
        String resultC = mqlc.getResult();
        String errorC = mqlc.getError();
        // On error text the message is logged and control falls through to return false, so a
        // failed query reads the same as a missing object.
        if ((errorC != null) && (!errorC.isEmpty())) {
            // write down the error if appropriate
            final Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorC.trim());
        } else if (resultC != null) {
            return resultC.contains(ce); // the right system message
        }
        return false;
    }

    /**
     * Reads the object with exactly this name, revision "-" and vault "eService Production", and
     * copies its id and six attributes into this instance. Returns the new loaded flag. Reached
     * only through fetchOne.
     */
    private boolean load(Context ctx) throws MatrixException {
        Query query = new Query();
        SelectList selectList = new SelectList();
        selectList.addAttribute("Environment Name");
        selectList.addAttribute("Environment Type");
        selectList.addAttribute("Linked Environment");
        selectList.addAttribute("Environment TOS");
        selectList.addAttribute("Environment DP");
        selectList.addAttribute("Environment Level");
        QueryIterator itQ = null;
        // The finally block closes the iterator and then the query even when the query throws, so
        // the open query is not left behind.
        try {
            query.open(ctx);
            query.setBusinessObjectType("Computing Environment");
            query.setBusinessObjectName(this.name);
            query.setBusinessObjectRevision("-");
            query.setVaultPattern("eService Production");
            itQ = query.getIterator(ctx, selectList, (short) 1);
            if (itQ.hasNext()) {
                // Only the first row is read; any further matches are ignored.
                BusinessObjectWithSelect o = itQ.next(); // only one result
                this.setId(o.getObjectId());
                this.setDisplayName(MatrixUtil.getAttribute(o, "Environment Name"));
                // The stored text goes through setType(String), so a type outside the enum ends up
                // as null.
                this.setType(MatrixUtil.getAttribute(o, "Environment Type"));
                this.setLinkedEnvironment(MatrixUtil.getAttribute(o, "Linked Environment"));
                this.setTos(MatrixUtil.getAttribute(o, "Environment TOS"));
                this.setDp(MatrixUtil.getAttribute(o, "Environment DP"));
                this.setLevel(MatrixUtil.getAttribute(o, "Environment Level"));
                this.loaded = true;
            } else {
                this.loaded = false;
            }
        } finally {
            if (itQ != null) {
                itQ.close();
            }
            query.close(ctx);
        }
        return this.loaded;
    }

    /**
     * Runs an add-bus MQL command with policy "MyApps_Policy" and vault "eService Production".
     * Each optional attribute adds one couple to the pattern and two parameters, name then value,
     * in that order, so pattern and list stay in step. Example: displayName "Env A", type Platform
     * and the rest empty give two couples and params type, name, "-", policy, vault, "Environment
     * Name", "Env A", "Environment Type", "Platform".
     */
    public boolean create(Context ctx) throws MatrixException {
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.addBus().policy().vault();
        List<String> params = new ArrayList<>();
        params.add("Computing Environment");
        params.add(this.name);
        params.add("-");
        params.add("MyApps_Policy");
        params.add("eService Production");
        // Null and empty values are both skipped here and in the optional blocks below.
        if ((this.displayName != null) && (!this.displayName.isEmpty())) {
            pattern.addCouple();
            params.add("Environment Name");
            params.add(this.displayName);
        }
        if ((this.linkedEnvironment != null) && (!this.linkedEnvironment.isEmpty())) {
            pattern.addCouple();
            params.add("Linked Environment");
            params.add(this.linkedEnvironment);
        }
        if (this.type != null) {
            pattern.addCouple();
            params.add("Environment Type");
            params.add(this.type.toString());
        }
        if ((this.tos != null) && (!this.tos.isEmpty())) {
            pattern.addCouple();
            params.add("Environment TOS");
            params.add(this.tos);
        }
        if ((this.dp != null) && (!this.dp.isEmpty())) {
            pattern.addCouple();
            params.add("Environment DP");
            params.add(this.dp);
        }
        if ((this.level != null) && (!this.level.isEmpty())) {
            pattern.addCouple();
            params.add("Environment Level");
            params.add(this.level);

        }
        MQLCommand mqlc = new MQLCommand();
        mqlc.executeCommand(ctx, pattern.pattern(), params);

        String errorC = mqlc.getError();
        // On error the text is logged and loaded is left as it was. On success loaded becomes
        // true, but id is not filled in.
        if ((errorC != null) && (!errorC.isEmpty())) {
            // write down the error if appropriate
            final Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorC.trim());
            return false;
        }
        this.loaded = true;
        return true;
    }

    /**
     * Sets only "Environment Name" through a one-couple modify. Only null is refused, so an empty
     * display name is sent and stored, unlike in create. Returns false and logs on MQL error text.
     */
    public boolean updateDisplayName(Context c) throws MatrixException {
        if (this.displayName == null) {
            return false;
        }
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.modBus().addCouple();
        List<String> params = new ArrayList<>();
        params.add("Computing Environment");
        params.add(this.name);
        params.add("-");
        params.add("Environment Name");
        params.add(this.displayName);
        MQLCommand mqlc = new MQLCommand();
        mqlc.executeCommand(c, pattern.pattern(), params);
        String errorC = mqlc.getError();
        if ((errorC != null) && (!errorC.isEmpty())) {
            // write down the error if appropriate
            final Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorC.trim());
            return false;
        }
        return true;
    }

    /**
     * Both values must be non-null, or nothing is sent. Two couples match the four attribute
     * parameters after the type, name and revision, and both attributes change in one command.
     */
    public boolean updateTosAndDp(Context c) throws MatrixException {
        if ((this.tos == null) || (this.dp == null)) {
            return false;
        }
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.modBus().addCouple().addCouple();
        List<String> params = new ArrayList<>();
        params.add("Computing Environment");
        params.add(this.name);
        params.add("-");
        params.add("Environment TOS");
        params.add(this.tos);
        params.add("Environment DP");
        params.add(this.dp);
        MQLCommand mqlc = new MQLCommand();
        mqlc.executeCommand(c, pattern.pattern(), params);
        String errorC = mqlc.getError();
        if ((errorC != null) && (!errorC.isEmpty())) {
            // write down the error if appropriate
            final Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorC.trim());
            return false;
        }
        return true;
    }

    /**
     * Refuses only null; an empty string is sent and stored. Errors are logged and reported as
     * false.
     */
    public boolean updateLinkedEnvironment(Context c) throws MatrixException {
        if (this.linkedEnvironment == null) {
            return false;
        }
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.modBus().addCouple();
        List<String> params = new ArrayList<>();
        params.add("Computing Environment");
        params.add(this.name);
        params.add("-");
        params.add("Linked Environment");
        params.add(this.linkedEnvironment);

        // execute mql
        MQLCommand mqlc = new MQLCommand();
        mqlc.executeCommand(c, pattern.pattern(), params);
        String errorC = mqlc.getError();
        if ((errorC != null) && (!errorC.isEmpty())) {
            // write down the error if appropriate
            final Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorC.trim());
            return false;
        }
        return true;
    }

    /**
     * Deletes the stored object by type, name and revision. The in-memory instance keeps its id
     * and loaded flag afterwards.
     */
    public boolean delete(Context ctx) throws MatrixException {
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.delBus();
        List<String> params = new ArrayList<>();
        params.add("Computing Environment");
        params.add(this.name);
        params.add("-");
        // execute mql
        MQLCommand mqlc = new MQLCommand();
        mqlc.executeCommand(ctx, pattern.pattern(), params);
        String errorC = mqlc.getError();
        if ((errorC != null) && (!errorC.isEmpty())) {
            // write down the error if appropriate
            final Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorC.trim());
            return false;
        }
        return true;
    }

    /**
     * Starts from a delete-bus pattern, then appends a file segment whose single parameter is
     * fileName, placed after the three identity parameters. Errors are logged and reported as
     * false.
     */
    public boolean deleteFile(Context ctx, String fileName) throws MatrixException {
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.delBus();
        List<String> params = new ArrayList<>();
        params.add("Computing Environment");
        params.add(this.name);
        params.add("-");
        // continue on pattern
        pattern.file();
        params.add(fileName);
        // execute mql
        MQLCommand mqlc = new MQLCommand();
        mqlc.executeCommand(ctx, pattern.pattern(), params);
        String errorC = mqlc.getError();
        if ((errorC != null) && (!errorC.isEmpty())) {
            // write down the error if appropriate
            final Logger logger = LoggerFactory.getLogger("mqlerror");
            logger.error(errorC.trim());
            return false;
        }
        return true;
    }

    /**
     * Throws a plain Exception for a null or empty name and for a name with no stored object.
     * Otherwise it returns a fully loaded instance with its id set.
     */
    public static ComputingEnvironment2 fetchOne(Context ctx, String env) throws MatrixException, Exception {
        if ((env == null) || (env.isEmpty())) {
            throw new Exception("Impossible to load Computing environment with NULL or EMPTY name");
        }
        ComputingEnvironment2 computingEnvironment = new ComputingEnvironment2(env);
        if (!computingEnvironment.load(ctx)) {
            throw new Exception("Computing environment " + env + " does not exist");
        }
        return computingEnvironment;
    }

    /**
     * No where expression and no limit, so every object of this type with revision "-" in the
     * vault is returned.
     */
    public static Set<ComputingEnvironment2> fetchAll(Context ctx) throws MatrixException {
        return fetch(ctx, null);
    }

    public static Set<ComputingEnvironment2> fetchAllPlatforms(Context ctx) throws MatrixException {
        StringBuilder whereExpression = new StringBuilder();
        // Builds "(attribute[Environment Type] == Platform)".
        whereExpression.append("(attribute[").append("Environment Type").append("] == ").append("Platform").append(")");
        return fetch(ctx, whereExpression.toString());
    }

    public static Set<ComputingEnvironment2> fetchAllWU(Context ctx) throws MatrixException {
        StringBuilder whereExpression = new StringBuilder();
        whereExpression.append("(attribute[").append("Environment Type").append("] == ").append("WU").append(")");
        return fetch(ctx, whereExpression.toString());
    }

    /**
     * An empty set returns a new empty set without querying; a null set throws
     * NullPointerException. The limit is the set size cast to short, so 40000 names become -25536,
     * which fetch treats as no limit.
     */
    public static Set<ComputingEnvironment2> fetchMultiple(Context ctx, Set<String> names) throws MatrixException {
        if (names.isEmpty()) {
            return new HashSet<>();
        }
        // The where disjunction over "name" is built by MatrixUtil.buildWhereDisjunction from the
        // requested names.
        String disjunctiveExpression = MatrixUtil.buildWhereDisjunction("name", names);
        return fetch(ctx, disjunctiveExpression, (short) names.size());
    }

    private static Set<ComputingEnvironment2> fetch(Context ctx, String expression) throws MatrixException {
        // A limit of 0 or less leaves the query without an object limit.
        return fetch(ctx, expression, (short) 0); // <=0 : no limit of result
    }

    /**
     * Queries every name with revision "-" in the vault, optionally narrowed by a where expression
     * and capped by a positive limit. Each row becomes a new instance marked loaded. The id is
     * neither selected nor set, so instances from here have a null id, unlike those from load.
     */
    private static Set<ComputingEnvironment2> fetch(Context ctx, String expression, short limit) throws MatrixException {
        Query query = new Query();
        SelectList selectList = new SelectList();
        selectList.addName();
        selectList.addAttribute("Environment Name");
        selectList.addAttribute("Environment Type");
        selectList.addAttribute("Linked Environment");
        selectList.addAttribute("Environment TOS");
        selectList.addAttribute("Environment DP");
        selectList.addAttribute("Environment Level");
        // prepare results
        Set<ComputingEnvironment2> resultComponent = new HashSet<>();
        // prepare query iterator
        QueryIterator itQ = null;
        try {
            query.open(ctx);
            query.setBusinessObjectType("Computing Environment");
            query.setBusinessObjectName("*");
            query.setBusinessObjectRevision("-");
            query.setVaultPattern("eService Production");
            // A null or empty expression leaves the query unfiltered.
            if ((expression != null) && (!expression.isEmpty())) {
                query.setWhereExpression(expression);
            }
            if (limit > 0) {
                query.setObjectLimit(limit);
            }
            itQ = query.getIterator(ctx, selectList, (short) 1);
            while (itQ.hasNext()) {
                BusinessObjectWithSelect o = itQ.next();
                // The name comes from the selected "name" field because the query itself uses the
                // "*" wildcard. Since equality is by name, rows with a repeated name collapse into
                // one set entry.
                ComputingEnvironment2 ce_i = new ComputingEnvironment2(o.getSelectData("name"));
                ce_i.setDisplayName(MatrixUtil.getAttribute(o, "Environment Name"));
                ce_i.setType(MatrixUtil.getAttribute(o, "Environment Type"));
                ce_i.setLinkedEnvironment(MatrixUtil.getAttribute(o, "Linked Environment"));
                ce_i.setTos(MatrixUtil.getAttribute(o, "Environment TOS"));
                ce_i.setDp(MatrixUtil.getAttribute(o, "Environment DP"));
                ce_i.setLevel(MatrixUtil.getAttribute(o, "Environment Level"));
                ce_i.setLoaded(true);
                resultComponent.add(ce_i);
            }
        } finally {
            if (itQ != null) {
                itQ.close();
            }
            query.close(ctx);
        }
        return resultComponent;
    }

    /**
     * Duplicate names cannot occur, since the input set already collapses equal names.
     */
    public static Set<String> toNameSet(Set<ComputingEnvironment2> envSet) {
        Set<String> nameSet = new HashSet<>();
        for (ComputingEnvironment2 e : envSet) {
            nameSet.add(e.getName());
        }
        return nameSet;
    }

    /**
     * Keeps the list order and any duplicates.
     */
    public static List<String> toNameList(List<ComputingEnvironment2> envList) {
        List<String> nameList = new ArrayList<>();
        for (ComputingEnvironment2 e : envList) {
            nameList.add(e.getName());
        }
        return nameList;
    }

    /**
     * Keys are names; if two entries shared a name, the later one iterated would replace the
     * earlier.
     */
    public static Map<String, ComputingEnvironment2> toMap(Set<ComputingEnvironment2> envSet) throws MatrixException {
        Map<String, ComputingEnvironment2> envMap = new HashMap<>();
        for (ComputingEnvironment2 e : envSet) {
            envMap.put(e.getName(), e);
        }
        return envMap;
    }

    /**
     * Entries whose type is null are left out here and in toWUMap.
     */
    public static Map<String, ComputingEnvironment2> toPlatformMap(Set<ComputingEnvironment2> envSet) throws MatrixException {
        Map<String, ComputingEnvironment2> envMap = new HashMap<>();
        for (ComputingEnvironment2 e : envSet) {
            if (e.isPlatform()) {
                envMap.put(e.getName(), e);
            }
        }
        return envMap;
    }

    public static Map<String, ComputingEnvironment2> toWUMap(Set<ComputingEnvironment2> envSet) throws MatrixException {
        Map<String, ComputingEnvironment2> envMap = new HashMap<>();
        for (ComputingEnvironment2 e : envSet) {
            if (e.isWU()) {
                envMap.put(e.getName(), e);
            }
        }
        return envMap;
    }

    /**
     * Keeps the caller's keys unchanged and tests only the value's type. The keys are not checked
     * against the environment names.
     */
    public static Map<String, ComputingEnvironment2> filterPlatform(Map<String, ComputingEnvironment2> resultComponentMap) throws MatrixException {
        Map<String, ComputingEnvironment2> resultComponentMapFilteredPlatform = new HashMap<>();
        for (Map.Entry<String, ComputingEnvironment2> shouldBeEnv : resultComponentMap.entrySet()) {
            String envName = shouldBeEnv.getKey();
            ComputingEnvironment2 envObject = shouldBeEnv.getValue();
            if (envObject.isPlatform()) {
                resultComponentMapFilteredPlatform.put(envName, envObject);
            }
        }
        return resultComponentMapFilteredPlatform;
    }

    /**
     * Same as filterPlatform but keeps WU entries.
     */
    public static Map<String, ComputingEnvironment2> filterWU(Map<String, ComputingEnvironment2> resultComponentMap) throws MatrixException {
        Map<String, ComputingEnvironment2> resultComponentMapFilteredWU = new HashMap<>();
        for (Map.Entry<String, ComputingEnvironment2> shouldBeEnv : resultComponentMap.entrySet()) {
            String envName = shouldBeEnv.getKey();
            ComputingEnvironment2 envObject = shouldBeEnv.getValue();
            if (envObject.isWU()) {
                resultComponentMapFilteredWU.put(envName, envObject);
            }
        }
        return resultComponentMapFilteredWU;
    }

    /**
     * Returns the map's keys. For maps built by toMap, toPlatformMap or toWUMap these are
     * environment names, not the id field.
     */
    public static Set<String> extractIDs(Map<String, ComputingEnvironment2> resultComponentMap) {
        Set<String> envIDs = new HashSet<>();
        for (Map.Entry<String, ComputingEnvironment2> e : resultComponentMap.entrySet()) {
            envIDs.add(e.getKey());
        }
        return envIDs;
    }

    /**
     * Only the name is printed, so collections print as lists of names; dump gives every field
     * except id.
     */
    @Override
    public String toString() {
        return getName();
    }

    public String dump() {
        return "ComputingEnvironment2{"
                + "name=" + this.name
                + ", displayName=" + this.displayName
                + ", type=" + this.type
                + ", linkedEnvironment=" + this.linkedEnvironment
                + ", tos=" + this.tos
                + ", dp=" + this.dp
                + ", level=" + this.level
                + ", loaded=" + this.loaded
                + '}';
    }
}
