/*
 * Queries MassiveSynchro business objects and their MassiveSynchroPush relationships through MQL
 * statements built with MQLFactory, runs them streamed on the Matrix context, and parses the
 * result into model objects. fetch lists the synchro objects of a platform, optionally limited to
 * one user; fetchWithFile fills a given object in place with its attributes, dates and file data;
 * getMassiveSynchroPushRelations expands to the pushes, optionally filtered by a user-name
 * pattern. The status helpers classify a synchro by a case-insensitive prefix of its status
 * string, and a pending status counts only within five minutes of the start time. Only the logger
 * is shared; no call order is required.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLExpandBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchro;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchroPush;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enable fetching {@link MassiveSynchro} objets from 3DEXPERIENCE platform.
 */
public class MassiveSynchroUtil {

    private final static Logger logger = LoggerFactory.getLogger(MassiveSynchroUtil.class);

    /**
     * Delegates with a null user, so no SynchroUser condition is added and the objects of all
     * users for the platform come back.
     */
    public static List<MassiveSynchro> fetch(Matrix matrix, ComputingEnvironment env) throws MatrixException, MQLException {
        return fetch(matrix, env, null);
    }

    /**
     * Fetch massive synchro object for this platform.
     *
     * @param matrix      the context to access to the database
     * @param env         the computing environment
     * @param currentUser the current user (can be <code>null</code>) to fetch massive synchro only for this user
     * @return the massive synchro objects ordered by creation date descending
     */
    public static List<MassiveSynchro> fetch(Matrix matrix, ComputingEnvironment env, Person currentUser) throws MatrixException, MQLException {
        MQLFactory factory = new MQLFactory();

        // The platform name is the first condition; the optional user condition is ANDed onto this
        // same where, each value placed between single quotes as a literal.
        MQLWhere where = factory.where().where("attribute[SynchroPlatform] == '" + env.getName() + "'");

        //fetch only for this user
        if (currentUser != null) {
            where.andWhere("attribute[SynchroUser] == '" + currentUser.getName() + "'");
        }

        // Selects id, every attribute key of an empty MassiveSynchro, the creation date and file
        // entries so each parsed object can be built by the MassiveSynchro constructor; the
        // leading minus on originated sorts newest first.
        MQLStatement statement = factory.tempQuery(factory.businessobject("MassiveSynchro", "*"))
                .where(where)
                .orderby("-originated")
                .select(factory.select().add("id")
                        .addAllAttributes(new MassiveSynchro("").getAttributes().keySet())
                        .add("originated.generic")
                        .add("format.file.*")
                )
                .build();

        // The parser consumes the whole reader before results are read, and the list keeps the
        // order the query returned.
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);

        List<MassiveSynchro> list = new ArrayList<>();
        for (IBusinessObject businessObject : parser.getResult()) {
            list.add(new MassiveSynchro(businessObject));
        }
        return list;
    }

    /**
     * Re-queries the given object by its own identity and hydrates it in place; it only ever
     * returns true, because an empty result throws MQLException instead.
     */
    public static boolean fetchWithFile(Matrix matrix, MassiveSynchro synchro) throws MatrixException, MQLException {
        MQLFactory factory = new MQLFactory();
        MQLStatement statement = factory.tempQuery(factory.businessobject(synchro))
                .select(factory.select().add("id")
                        .addAllAttributes(synchro.getAttributes().keySet())
                        .add("originated.generic")
                        .add("modified.generic")
                        .add("format.file.*"))
                .build();
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);
        Iterator<IBusinessObject> iterator = parser.getResult().iterator();
        if (iterator.hasNext()) {
            final IBusinessObject businessObject = iterator.next();
            synchro.hydrate(businessObject);
            return true;
        } else {
            throw new MQLException("No Massivesynchro object found for " + synchro.getName());
        }
    }

    /**
     * Delegates with a null pattern, which skips the user filter and returns every push relation.
     */
    public static List<MassiveSynchroPush> getMassiveSynchroPushRelations(Matrix matrix, MassiveSynchro synchro) throws MatrixException, MQLException {
        return getMassiveSynchroPushRelations(matrix, synchro, null);
    }

    /**
     * Retrieve all the relations MassiveSynchroPush for this massive synchro object.
     *
     * @param matrix       the context to access to the database
     * @param synchro      the massive synchro object
     * @param userToSearch the string pattern for searching the push for this user name (may be <code>null</code>)
     * @return the list of massive synchro push relations
     * @see #getMassiveSynchroPushRelations(Matrix, MassiveSynchro)
     */
    public static List<MassiveSynchroPush> getMassiveSynchroPushRelations(Matrix matrix, MassiveSynchro synchro, String userToSearch) throws MatrixException, MQLException {
        MQLFactory factory = new MQLFactory();
        // Expands from the synchro object along outgoing MassiveSynchroPush relationships only.
        MQLExpandBus mqlExpandBus = factory.expand()
                .businessobject(factory.businessobject(synchro))
                .from()
                .relationship("MassiveSynchroPush");

        // Null or empty patterns add no filter. Wrapping in asterisks lets the ~~ match hit
        // anywhere in the name: "bob" becomes "*bob*", "*bob" becomes "*bob*", and "o'neil"
        // becomes "*o?neil*".
        if (userToSearch != null && !userToSearch.isEmpty()) {
            //quote characters are matched by the single character wildcard so they cannot end the literal
            userToSearch = userToSearch.replace('\'', '?').replace('"', '?');
            if (!userToSearch.startsWith("*")) {
                userToSearch = "*" + userToSearch;
            }
            if (!userToSearch.endsWith("*")) {
                userToSearch += "*";
            }
            //filter on the user name pattern
            mqlExpandBus = mqlExpandBus.whereBusinessobject(factory.where().where(MatrixUtil.attribute("SynchroUser") + " ~~ '" + userToSearch + "'"));
        }

        // Selects the relationship id and its attributes plus the attributes of the Push object at
        // the to end, so each MassiveSynchroPush can be built from its relationship alone.
        MQLStatement statement = mqlExpandBus.selectRelationship(factory.select()
                .add("id")
                .addAllAttributes(new MassiveSynchroPush().getAttributes().keySet())
                .addAllAttributesTo(new Push("").getAttributes().keySet()))
                .build();

        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);
        List<MassiveSynchroPush> massiveSynchroPushes = new ArrayList<>();
        for (IRelationship relationship : parser.getResult()) {
            massiveSynchroPushes.add(new MassiveSynchroPush(relationship));
        }
        return massiveSynchroPushes;
    }

    /**
     * isOk, isKo and isNA test only the status prefix; unlike isPending they ignore timing.
     */
    public static boolean isOk(MassiveSynchro massiveSynchro) {
        return isOk(massiveSynchro.getStatus());
    }

    public static boolean isKo(MassiveSynchro massiveSynchro) {
        return isKo(massiveSynchro.getStatus());
    }

    public static boolean isNA(MassiveSynchro massiveSynchro) {
        return isNA(massiveSynchro.getStatus());
    }

    /**
     * A pending status alone is not enough: the start time must also be known and at most five
     * minutes ago, otherwise the object is reported as not pending.
     */
    public static boolean isPending(MassiveSynchro massiveSynchro) {
        logger.debug("Decide whether massive synchro object {} is pending", massiveSynchro);
        if (isPending(massiveSynchro.getStatus())) {
            long elapsedTime = elapsed(massiveSynchro);
            logger.debug("MassiveSynchro object is pending and was started {}ms ago", elapsedTime);
            // pending for at most 5 minutes
            if (elapsedTime >= 0 && elapsedTime <= 300000L) {
                logger.debug("MassiveSynchro object was started less than 5 minutes ago and is still considered as pending");
                return true;
            }
            logger.debug("MassiveSynchro object was started more than 5 minutes ago and is no longer considered as pending");
        } else {
            logger.debug("MassiveSynchro object {} is not pending", massiveSynchro);
        }
        return false;
    }

    /**
     * Matching is on a lowercased prefix, so "OK", "Ok - done" and "okay" all count, while a null
     * status is never OK; the three checks below follow the same shape.
     */
    private static boolean isOk(String status) {
        if (status != null) {
            return status.toLowerCase().startsWith("ok");
        }
        return false;
    }

    private static boolean isKo(String status) {
        if (status != null) {
            return status.toLowerCase().startsWith("ko");
        }
        return false;
    }

    private static boolean isNA(String status) {
        if (status != null) {
            return status.toLowerCase().startsWith("na");
        }
        return false;
    }

    /**
     * "PENDING since noon" matches, but "still pending" does not, because only the start of the
     * string is tested.
     */
    private static boolean isPending(String status) {
        if (status != null) {
            return status.toLowerCase().startsWith("pending");
        }
        return false;
    }

    /*
     * @return time elapsed in milliseconds from start, -1 if not started
     */
    private static long elapsed(MassiveSynchro massiveSynchro) {
        Date start = massiveSynchro.getStart();
        if (start == null) {
            return -1;
        }
        // Difference of epoch milliseconds; an object started 90 seconds ago yields 90000.
        Date now = new Date();
        return now.getTime() - start.getTime();
    }

}
