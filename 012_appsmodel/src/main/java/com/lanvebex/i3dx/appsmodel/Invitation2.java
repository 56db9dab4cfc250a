/*
 * Maps one "Invitation Notification" business object in the eService Production vault to a Java
 * value and back. Single-object writes and lookups (exists, create, updateConsumed, delete) build
 * MQL through MatrixMQLPattern. Each pattern's chained calls must line up with the string
 * arguments appended to a list, and any command error goes to the "mqlerror" logger instead of
 * being thrown. Reads use Query objects: load fills an existing instance, while fetch builds new
 * instances for every match. The public fetch methods use fetch, and some then narrow its result
 * in memory with filter and matchesFilter. Identity is the name alone, so sets and maps of
 * invitations collapse duplicates by name.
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
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.SelectList;

import org.slf4j.LoggerFactory;

/**
 * Java object representing an invitation notification
 */
public class Invitation2 {

    private String name;
    private String id;
    private String email;
    private String manager;
    private boolean consumed;
    private String consumerID; // set once the invitation has been consumed

    /**
     * True after load finds the object, after create succeeds, or when fetch built this instance;
     * updateConsumed and delete leave it as it was.
     */
    private boolean loaded = false;

    public Invitation2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    /**
     * Accepts attribute text: "true" in any case gives true and anything else gives false; the
     * value must not be null, since equalsIgnoreCase is called on it.
     */
    public void setConsumed(String value) {
        this.consumed = value.equalsIgnoreCase("true");
    }

    public String getConsumerID() {
        return consumerID;
    }

    public void setConsumerID(String consumerID) {
        this.consumerID = consumerID;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public int hashCode() {
        // Hashes the name only, in step with equals, so two instances with the same name but
        // different attributes count as one entry in a HashSet or as one HashMap key.
        return 17 * 7 + (this.name != null ? this.name.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Invitation2 other = (Invitation2) obj;
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    public boolean exists(Context context) throws MatrixException {
        return Invitation2.exists(context, this.name);
    }

    public static boolean exists(Context context, String name) throws MatrixException {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // The three list entries are the arguments for the pattern in order: type, name and the
        // revision "-".
        MQLCommand command = new MQLCommand();
        MatrixMQLPattern pattern = new MatrixMQLPattern().tempQueryBus();
        List<String> list = new ArrayList<String>();
        list.add("Invitation Notification");
        list.add(name);
        list.add("-");

        command.executeCommand(context, pattern.pattern(), list);
        String result = command.getResult();
        String error = command.getError();
        // A command error is logged and reported as not found rather than thrown.
        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
        } else if (result != null) {
            // Existence is decided by a substring search on the raw output, so any output text
            // that contains the name counts as found.
            return result.contains(name);
        }
        return false;
    }

    /**
     * Fills this instance from the first matching object and returns whether one was found; when
     * none is found only loaded is reset, and the other fields keep their earlier values.
     */
    private boolean load(Context context) throws MatrixException {

        Query query = new Query();
        SelectList list = new SelectList();
        list.addAttribute("Invitation ID");
        list.addAttribute("Invitation Email");
        list.addAttribute("Invitation Manager");
        list.addAttribute("Invitation Consumed");

        QueryIterator iterator = null;
        try {
            query.open(context);
            query.setBusinessObjectType("Invitation Notification");
            query.setBusinessObjectName(this.name);
            // Any revision is accepted here, while fetch matches only revision "-"; the object
            // limit of 1 keeps just the first match.
            query.setBusinessObjectRevision("*");
            query.setVaultPattern("eService Production");
            query.setObjectLimit((short) 1);

            iterator = query.getIterator(context, list, (short) 1);

            if (iterator.hasNext()) {
                BusinessObjectWithSelect objectWithSelect = iterator.next();
                this.setId(MatrixUtil.getAttribute(objectWithSelect, "Invitation ID"));
                this.setEmail(MatrixUtil.getAttribute(objectWithSelect, "Invitation Email"));
                this.setManager(MatrixUtil.getAttribute(objectWithSelect, "Invitation Manager"));
                this.setConsumed(MatrixUtil.getAttribute(objectWithSelect, "Invitation Consumed"));
                this.loaded = true;
            } else {
                this.loaded = false;
            }


        } finally {
            // The iterator and query are closed even when a read throws; the iterator is still
            // null if setup failed before getIterator.
            if (iterator != null) {
                iterator.close();
            }
            query.close(context);
        }

        return loaded;
    }

    /**
     * return true if an invitation was created, false otherwise
     */
    public boolean create(Context context) throws MatrixException {

        // The chain and the list must stay in step: the first five entries (type, name, revision,
        // policy, vault) go with addBus().policy().vault(), and each later addCouple takes the
        // attribute-name and value pair appended right after it.
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.addBus().policy().vault();

        List<String> list = new ArrayList<String>();
        list.add("Invitation Notification");
        list.add(this.name);
        list.add("-");
        list.add("MyApps_Policy");
        list.add("eService Production");

        // A null or empty id, email or manager is left out of the command entirely rather than
        // written as a blank attribute.
        if (this.id != null && !this.id.isEmpty()) {
            pattern.addCouple();
            list.add("Invitation ID");
            list.add(this.id);
        }
        if (this.email != null && !this.email.isEmpty()) {
            pattern.addCouple();
            list.add("Invitation Email");
            list.add(this.email);
        }
        if (this.manager != null && !this.manager.isEmpty()) {
            pattern.addCouple();
            list.add("Invitation Manager");
            list.add(this.manager);
        }
        // Consumed is always written, as upper-case TRUE or FALSE, so a new default instance
        // stores FALSE.
        pattern.addCouple();
        list.add("Invitation Consumed");
        list.add((this.consumed ? "TRUE" : "FALSE"));

        MQLCommand command = new MQLCommand();
        command.executeCommand(context, pattern.pattern(), list);
        String error = command.getError();

        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
            return false;
        }

        // Marks the instance as loaded from its local values; nothing is read back from the
        // database.
        this.loaded = true;
        return true;
    }

    /**
     * sets this invitation as consumed and records the consumer ID
     *
     * @return true if invitation has been consumed
     */
    public boolean updateConsumed(Context context, String consumerID) throws MatrixException {

        MatrixMQLPattern pattern = new MatrixMQLPattern();
        // The two couples match the two attribute pairs in the list: Invitation Consumed = TRUE
        // and Consumer ID = the given ID.
        pattern.modBus().addCouple().addCouple();


        List<String> list = new ArrayList<String>();
        list.add("Invitation Notification");
        list.add(this.name);
        list.add("-");
        list.add("Invitation Consumed");
        list.add("TRUE");
        list.add("Consumer ID");
        list.add(consumerID);

        MQLCommand command = new MQLCommand();
        command.executeCommand(context, pattern.pattern(), list);
        String error = command.getError();

        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
            return false;
        }

        // Local state changes only after the command succeeds, so a failed update leaves consumed
        // and consumerID as they were.
        this.setConsumed(true);
        this.setConsumerID(consumerID);

        return true;
    }


    /**
     * Deletes the object with this name at revision "-", and returns false after logging on a
     * command error; local fields, including loaded, are not reset.
     */
    public boolean delete(Context context) throws MatrixException {

        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.delBus();

        List<String> list = new ArrayList<String>();
        list.add("Invitation Notification");
        list.add(this.name);
        list.add("-");

        MQLCommand command = new MQLCommand();
        command.executeCommand(context, pattern.pattern(), list);
        String error = command.getError();

        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
            return false;
        }

        return true;
    }

    public static Invitation2 fetchOne(Context context, String name) throws MatrixException, Exception {

        if (name == null || name.isEmpty()) {
            throw new Exception("Impossible to load Invitation with NULL or EMPTY name");
        }

        Invitation2 invitation = new Invitation2(name);

        // When the query finds no match, an Exception naming the invitation is thrown; a
        // MatrixException from load passes through unchanged.
        if (!invitation.load(context)) {
            throw new Exception("Invitation " + name + " does not exist");
        }

        return invitation;

    }

    public static Set<Invitation2> fetchAll(Context context) throws MatrixException {
        return fetch(context, null);
    }

    public static Set<Invitation2> fetchMultiple(Context context, Set<String> nameSet) throws MatrixException {

        // An empty set returns at once; a null set throws NullPointerException here.
        if (nameSet.isEmpty()) {
            return new HashSet<>();
        }

        // The where clause is built over the name attribute from the whole set, and the limit is
        // the set size cast to short. Above 32767 names the cast wraps (40000 gives -25536), and
        // fetch then applies no limit because it only sets limits above zero.
        return fetch(context, MatrixUtil.buildWhereDisjunction("name", nameSet), (short) nameSet.size());
    }

    public static Set<Invitation2> fetchByManager(Context context, String manager) throws MatrixException {

        // Loads every invitation and filters by manager in memory; passing null applies no email
        // filter.
        return filter(fetch(context, null), manager, null);
    }

    public static Set<Invitation2> fetchPendingByManager(Context context, String manager) throws MatrixException {

        // Only unconsumed invitations are fetched: the where clause compares the Invitation
        // Consumed attribute with the text FALSE, which is the form create writes.
        StringBuilder whereExpr = new StringBuilder();
        whereExpr.append("('").append(MatrixUtil.attribute("Invitation Consumed"));
        whereExpr.append("' == 'FALSE')");

        return filter(fetch(context, whereExpr.toString()), manager, null);
    }

    public static Set<Invitation2> fetchByManagerAndEmail(Context context, String manager, String emailFilter) throws MatrixException {

        // A null filter means no email filter.
        return filter(fetch(context, null), manager, emailFilter);
    }

    public static Set<Invitation2> fetchPendingByManagerAndEmail(Context context, String manager, String emailFilter) throws MatrixException {

        StringBuilder whereExpr = new StringBuilder();
        whereExpr.append("('").append(MatrixUtil.attribute("Invitation Consumed"));
        whereExpr.append("' == 'FALSE')");

        return filter(fetch(context, whereExpr.toString()), manager, emailFilter);
    }

    /**
     * Keeps invitations whose manager equals the given one exactly (case-sensitive) and, when
     * emailFilter is non-null, whose email matches it as a wildcard pattern.
     */
    private static Set<Invitation2> filter(Set<Invitation2> invitationSet, String manager, String emailFilter) {
        Set<Invitation2> result = new HashSet<>();
        for (Invitation2 invitation : invitationSet) {
            // String.valueOf turns a null manager into the text "null", so a null argument matches
            // only invitations whose manager attribute is that literal text, never a null manager.
            if (!String.valueOf(manager).equals(invitation.getManager())) {
                continue;
            }
            if (emailFilter != null && !matchesFilter(invitation.getEmail(), emailFilter)) {
                continue;
            }
            result.add(invitation);
        }
        return result;
    }

    private static boolean matchesFilter(String value, String filter) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : filter.toCharArray()) {
            if (c == '*' || c == '?') {
                // Pending literal text is flushed before each wildcard, so regex metacharacters in
                // the email, such as ".", never act as wildcards.
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // matches() needs the whole value to fit; a null email is tested as empty text, so it
        // passes only filters that can match empty text, such as "" or "*".
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(value == null ? "" : value).matches();
    }

    private static Set<Invitation2> fetch(Context context, String whereExpr) throws MatrixException {
        // A limit of zero means no object limit.
        return fetch(context, whereExpr, (short) 0);
    }

    /**
     * Runs one query over every invitation name at revision "-" in the vault, optionally narrowed
     * by a where clause and capped by a positive limit, and builds a fully populated, loaded
     * instance for each result.
     */
    private static Set<Invitation2> fetch(Context context, String whereExpr, short limit) throws MatrixException {

        Query query = new Query();
        SelectList list = new SelectList();
        list.addName();
        list.addAttribute("Invitation ID");
        list.addAttribute("Invitation Email");
        list.addAttribute("Invitation Manager");
        list.addAttribute("Invitation Consumed");

        Set<Invitation2> invitationSet = new HashSet<>();

        QueryIterator iterator = null;
        try {
            query.open(context);
            query.setBusinessObjectType("Invitation Notification");
            query.setBusinessObjectName("*");
            query.setBusinessObjectRevision("-");
            query.setVaultPattern("eService Production");

            if (whereExpr != null && !whereExpr.isEmpty()) {
                query.setWhereExpression(whereExpr);
            }

            if (limit > 0) {
                query.setObjectLimit(limit);
            }

            iterator = query.getIterator(context, list, (short) 1);

            while (iterator.hasNext()) {
                BusinessObjectWithSelect objectWithSelect = iterator.next();
                // The name comes from the select data, which is why this select list adds the name
                // while the one in load does not.
                Invitation2 invitation = new Invitation2(objectWithSelect.getSelectData("name"));
                invitation.setId(MatrixUtil.getAttribute(objectWithSelect, "Invitation ID"));
                invitation.setEmail(MatrixUtil.getAttribute(objectWithSelect, "Invitation Email"));
                invitation.setManager(MatrixUtil.getAttribute(objectWithSelect, "Invitation Manager"));
                invitation.setConsumed(MatrixUtil.getAttribute(objectWithSelect, "Invitation Consumed"));
                invitation.loaded = true;

                // Adding to a HashSet drops any later result whose name equals an earlier one.
                invitationSet.add(invitation);
            }


        } finally {
            if (iterator != null) {
                iterator.close();
            }
            query.close(context);
        }

        return invitationSet;

    }

    public static Set<String> toNameSet(Set<Invitation2> invitationSet) {
        Set<String> nameSet = new HashSet<>();
        for (Invitation2 invitation2 : invitationSet) {
            nameSet.add(invitation2.getName());
        }
        return nameSet;
    }

    /**
     * Keeps list order and duplicates, unlike toNameSet.
     */
    public static List<String> toNameList(List<Invitation2> invitationList) {
        List<String> nameList = new ArrayList<>();
        for (Invitation2 invitation : invitationList) {
            nameList.add(invitation.getName());
        }
        return nameList;
    }

    /**
     * Keys the map by name; members of a set already differ by name, so no entry is overwritten.
     */
    public static Map<String, Invitation2> toMap(Set<Invitation2> invitationSet) throws MatrixException {

        Map<String, Invitation2> invitationMap = new HashMap<>();
        for (Invitation2 invitation : invitationSet) {
            invitationMap.put(invitation.getName(), invitation);
        }
        return invitationMap;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Debug text listing every field, including loaded, whereas toString gives only the name.
     */
    public String dump() {
        StringBuilder buff = new StringBuilder("Invitation2{");
        buff.append("name=").append(this.name).append(", ");
        buff.append("id=").append(this.id).append(", ");
        buff.append("email=").append(this.email).append(", ");
        buff.append("manager=").append(this.manager).append(", ");
        buff.append("consumed=").append(this.consumed).append(", ");
        buff.append("consumerID=").append(this.consumerID).append(", ");
        buff.append("loaded=").append(this.loaded);
        buff.append("}");

        return buff.toString();
    }
}
