package com.lanvebex.i3dx.appsservices.probes;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ProbeSynchroInfos;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Users whose synchro failed, kept for the synchro probe in the ProbeSynchroInfos object: one
 * "platform;user" entry per failed user, entries separated by commas.
 */
public final class SynchroProbeServices {

    private static final Logger logger = LoggerFactory.getLogger(SynchroProbeServices.class);
    /**
     * Neither platform nor user may contain "," or ";". A comma would split the entry when it is
     * read back.
     */
    private static final String SEP = ";";
    private static final String LIST_SEP = ",";

    private SynchroProbeServices() {
    }

    private static Set<String> lines(String data) {
        // The LinkedHashSet keeps first-seen order and drops duplicates and empty entries:
        // "p1;u1,,p1;u1,p2;u2" reads as [p1;u1, p2;u2]. Null data gives an empty set.
        Set<String> set = new LinkedHashSet<>();
        if (data != null) {
            Arrays.stream(data.split(LIST_SEP)).filter(l -> !l.isEmpty()).forEach(set::add);
        }
        return set;
    }

    public static boolean isUserKO(String data, String platform, String user) {
        return lines(data).contains(platform + SEP + user);
    }

    public static String addUserKO(String data, String platform, String user) {
        Set<String> set = lines(data);
        set.add(platform + SEP + user);
        // Rejoined without empty pieces, so an emptied set yields "".
        return String.join(LIST_SEP, set);
    }

    public static String remUserKO(String data, String platform, String user) {
        Set<String> set = lines(data);
        set.remove(platform + SEP + user);
        return String.join(LIST_SEP, set);
    }

    /** Flags the user KO in the probe object and writes it (created on first use). */
    public static void addUserKO(Matrix matrix, ProbeSynchroInfos probe, String platform, String user) {
        // Writes only when the flag actually changes, so repeated calls cost no update.
        if (!isUserKO(probe.getData(), platform, user)) {
            probe.setData(addUserKO(probe.getData(), platform, user));
            save(matrix, probe);
        }
    }

    /** Clears the user's KO flag in the probe object and writes it. */
    public static void remUserKO(Matrix matrix, ProbeSynchroInfos probe, String platform, String user) {
        if (isUserKO(probe.getData(), platform, user)) {
            // The in-memory probe keeps the new data even if save fails.
            probe.setData(remUserKO(probe.getData(), platform, user));
            save(matrix, probe);
        }
    }

    private static void save(Matrix matrix, ProbeSynchroInfos probe) {
        try {
            if (matrix.exists(probe)) {
                matrix.update(probe);
            } else {
                matrix.create(probe);
            }
        } catch (MQLException e) {
            logger.error("Unable to write the synchro probe data", e);
        }
    }

    /** The failed users, "platform;user" entries separated by commas; empty when none was recorded. */
    public static String getSynchroInfos(Matrix matrix) throws MatrixException {
        ProbeSynchroInfos probe = new ProbeSynchroInfos();
        try {
            // Read-only transaction, ended by abortIfActive in finally on every path, early
            // returns included.
            matrix.beginTransactionReadOnly();
            if (!matrix.existsAndFetch(probe)) {
                return "";
            }
            // A missing object, null data and a read error all come back as "".
            return probe.getData() == null ? "" : probe.getData();
        } catch (MQLException e) {
            logger.error("Unable to read the synchro probe data", e);
            return "";
        } finally {
            matrix.abortIfActive();
        }
    }
}
