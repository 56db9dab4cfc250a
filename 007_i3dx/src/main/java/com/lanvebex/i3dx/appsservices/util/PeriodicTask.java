package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

/**
 * Utility Class to manage a task that needs to be run periodically
 *
 * <p>It saves the user affinity to indicate that the task was or was not executed at a given timestamp.</p>
 *
 * <p>Then every time the task should be run, you can check with {@link PeriodicTask#shouldRun(Context)}.</p>
 * <p>If it returns true, you can then run you task safely and then {@link PeriodicTask#setRun(Context)}.</p>
 */
public class PeriodicTask {
    private long interval;
    
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, so the one-argument constructor allows at most
     * one run a day.
     */
    private static final long defaultInterval = 86400000;

    
    private String userid;

    /**
     * Affinity entry that holds the last run time; renaming it makes every user look as never run.
     */
    private final String key = "synchro_timestamp";

    /**
     * One SimpleDateFormat is shared by every call on this object and is not thread-safe, so one
     * instance must not be used from several threads at once.
     */
    private SimpleDateFormat formatter;

    public PeriodicTask(String userid, long interval) {
        // The stored text has second precision and no zone, so it is written and read in the JVM
        // default time zone.
        formatter = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
        this.userid = userid;
        this.interval = interval;
    }
    public PeriodicTask(String userid) {
	    this(userid, defaultInterval);
    }
    public static long intervalFromHours(int interval_hours) {
    	// The cast comes before the multiplication so the product is computed in long; for example
    	// 24 hours gives 86400000.
    	return (long) interval_hours * 60 * 60 * 1000;
    }
    public static long intervalFromMinutes(int interval_minutes) {
    	return (long) interval_minutes * 60 * 1000;
    }
    /* Extract last run date */
    private Date lastRun(Context context) throws MatrixException {
        // Declared outside the try so the catch can log the text that failed to parse.
        String timestamp = "";
        try {
            Matrix matrix = new Matrix(context);
            Person person = BusinessObjectFactory.getInstance().getPerson(userid);
            Affinity affinity = AffinityUtil.fetch(matrix, person);

            timestamp = affinity.getAffinity(key);

            if(null == timestamp || timestamp.isEmpty())
                return null;

            return formatter.parse(timestamp);
        } catch (ParseException | MQLException e) {
            LoggerFactory.getLogger(PeriodicTask.class).error("Error while parsing " + timestamp + " as " + formatter
                    .toPattern(), e);
        }
        // A parse or MQL failure also returns null, so shouldRun treats an unreadable value as
        // never run.
        return null;
    }

    /**
     * Checks if the interval has been passed since the last run of this task
     * @param context
     * @return true if the task should be run again
     * @throws MatrixException
     */
    public boolean shouldRun(Context context) throws MatrixException {
        Date lastExec = lastRun(context);
        if (lastExec != null) {
            Date now = new Date();

            long diff = now.getTime() - lastExec.getTime();
            // Strictly greater: exactly one interval after the last run is still too early. A last
            // run in the future gives a negative diff and also returns false.
            if (diff > interval) {
                LoggerFactory.getLogger(PeriodicTask.class).debug("Periodic Task for user {} was last run on {} ({} " +
                        "minute(s) ago), more than {} minute(s) ago and should be run again", userid,
                        formatter.format(lastExec), (diff / 1000 / 60), (interval / 1000 / 60));
                return true;
            } else {
                LoggerFactory.getLogger(PeriodicTask.class).debug("Periodic Task for user {} was last run on {} ({} " +
                        "minute(s) ago), less than {} minute(s) ago and should NOT be run again yet", userid,
                        formatter.format(lastExec), (diff / 1000 / 60), (interval / 1000 / 60));
                return false;
            }
        } else {
            LoggerFactory.getLogger(PeriodicTask.class).debug("Periodic Task for user {} has never been run (affinity is empty) and should be run now", userid);
            return true;
        }
    }

    /**
     * Mark this task as run in the affinity
     * @param context
     */
    public void setRun(Context context) {
        String now = formatter.format(new Date());
        try {
            Matrix matrix = new Matrix(context);
            Person person = BusinessObjectFactory.getInstance().getPerson(userid);
            AffinityUtil.setAffinity(matrix, person, key, now);
        } catch (MQLException | MatrixException e) {
            // A failed update is only logged, so the next shouldRun still sees the old time and
            // returns true again.
            LoggerFactory.getLogger(PeriodicTask.class).error("Unable to update affinity", e);
        }
        LoggerFactory.getLogger(PeriodicTask.class).debug("Periodic Task for user {} has just been run on {}",
                userid, now);
    }
}
