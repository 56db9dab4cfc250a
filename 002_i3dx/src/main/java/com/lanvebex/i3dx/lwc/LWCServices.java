package com.lanvebex.i3dx.lwc;

import com.lanvebex.i3dx.log.I3DXAuditLog;
import com.calnera.plmql.cmd.CEStamp;
import com.calnera.plmql.cmd.ErrorManager;
import com.calnera.plmql.cmd.history.IPUserfact;
import com.calnera.plmql.cmd.history.itf.IPEventItf;
import com.calnera.plmql.cmd.save.ChangeLogServices;
import com.calnera.plmql.cmd.save.SaveCorePLMQL;
import com.calnera.plmql.cmd.save.WorkspaceMappingServices;
import com.calnera.plmql.cmd.stream.PLMDataSetSaveWriter;
import com.calnera.vplm.merge.MergingServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Userfact state is kept in the context's custom data: USERFACT_ID is set only while a userfact is
 * open, and USERFACT_ORDER counts userfacts on that context.
 */
public class LWCServices {
    public static final String USERFACT_ID = "userfactId";
    public static final String USERFACT_ORDER = "userfactOrder";
    public static final String CHANGE_ID = "Change Id";
    public static final String AUTHORING_MODE_KEY = "authoring_mode";

    public static enum AuthoringMode {
        DEFAULT, IMPORT;
    }

    private static final XLogger LOGGER;

    /**
     * Stores the mode on the context and writes an audit entry tagged with the session id.
     */
    public static void setAuthoringMode(Context context, AuthoringMode authoringMode) throws MatrixException {
        context.setCustomData(AUTHORING_MODE_KEY, authoringMode.toString());
        final Map<String, String> data = new HashMap<>();
        data.put("framecontext_id", context.getSession().getSessionId());
        data.put(AUTHORING_MODE_KEY, authoringMode.toString());
        I3DXAuditLog.logEvent("SET_AUTHORING_MODE", data);
        LOGGER.debug("authoring Mode set to {}", authoringMode);
    }

    /**
     * Returns DEFAULT when no mode has been set; any other stored text must exactly match a
     * constant name, or valueOf throws.
     */
    public static AuthoringMode getAuthoringMode(Context context) throws MatrixException {
        String customData = context.getCustomData(AUTHORING_MODE_KEY);
        if (customData == null) {
            return AuthoringMode.DEFAULT;
        }
        return AuthoringMode.valueOf(customData);
    }

    /**
     * tells the context that the caller is going to start an userfact
     * 
     * @param context
     *            the caller context
     * @param userfactName
     *            the name of the user fact
     * @param userfactDescription
     *            the programmatic description of the user fact
     * @param runMerge
     *            flag indicating that the userfact should be merged with conflict management
     *            false if userfact merges are done in a custom way
     * @return the id of the userfact
     */
    public static String beginUserfact(Context context, String userfactName, String userfactDescription,
            boolean runMerge)
            throws MatrixException {
        String currentUserfactId = context.getCustomData(USERFACT_ID);
        String currentOrder = context.getCustomData(USERFACT_ORDER);

        // Only one userfact can be open per context; a second begin without an end throws.
        if (null == currentUserfactId) {
            String userfactId = UUID.getNewUUIDHEXString();
            context.setCustomData(USERFACT_ID, userfactId);
            String userfactOrder;
            if (null == currentOrder) {
                userfactOrder = "0";
            }
            else {
                // The order increases on each begin, e.g. "2" becomes "3", and is never reset by
                // endUserfact; a non-numeric value throws NumberFormatException.
                userfactOrder = String.valueOf(Integer.parseInt(currentOrder) + 1);
            }
            context.setCustomData(USERFACT_ORDER, userfactOrder);

            LOGGER.debug("starting userfact {}", userfactId);

            return ChangeLogServices.addUserFact(context, userfactId,
                    userfactName,
                    userfactOrder,
                    String.valueOf(runMerge && MergingServices._PROCESSED_USERFACTS_.contains(
                            userfactName.toLowerCase()) ? IPUserfact._STATUS_PENDING_ : IPUserfact._STATUS_NOT_CMM_SENSITIVE_),
                    userfactDescription);

        }
        else {
            LOGGER.debug("existing userfact on context : {}", currentUserfactId);
            throw new MatrixException("an userfact has already been started on the context : " + currentUserfactId);
        }
    }

    /**
     * beginUserFact with runMerge = true
     * @param context
     *            the caller context
     * @param userfactName
     *            the name of the user fact
     * @param userfactDescription
     *            the programmatic description of the user fact
     * @return the id of the userfact
     */
    public static String beginUserfact(Context context, String userfactName, String userfactDescription)
            throws MatrixException {
        return beginUserfact(context, userfactName, userfactDescription, true);
    }

    /**
     * tells the context that the caller is going to terminate an userfact
     * 
     * @param context
     *            the caller context
     */
    public static void endUserfact(Context context) throws MatrixException {

        String currentUserfactId = context.getCustomData(USERFACT_ID);

        if (null == currentUserfactId) {
            LOGGER.debug("no userfact on context");
            throw new MatrixException("no userfact has been started on the context");
        }
        else {

            // Only the id is removed; the order is kept so the next begin continues the count.
            context.removeFromCustomData(USERFACT_ID);

            LOGGER.debug("ending userfact {}", currentUserfactId);
        }

    }

    public static boolean isUserFactStarted(Context context) {
        return context.getCustomData(USERFACT_ID) != null;
    }

    /**
     * Adds an event to existing userfact.
     * 
     * If no userfact has been started on the context, raises an exception.
     * 
     * The userfact is running on the context.
     * 
     * @param context
     *            the context
     * @param events
     *            the list of LWCEvents to be added as an event to the current user fact
     */
    public static void logEvents(Context context, List<LWCEvent> events) throws MatrixException {

        String currentUserfactId = context.getCustomData(USERFACT_ID);

        // The change id may be null, in which case each event gets a null action id.
        String currentChangeOrder = context.getCustomData(CHANGE_ID);

        if (null == currentUserfactId) {
            LOGGER.debug("no userfact on context");
            throw new MatrixException("no userfact has been started on the context");
        }
        else {

            LOGGER.debug("adding event to existing userfact : {}", currentUserfactId);

            // Each event is stamped with the open userfact and change id, then saved one call at a
            // time.
            for (LWCEvent event : events) {
                event.setUserfactId(currentUserfactId);
                event.setActionId(currentChangeOrder);

                ChangeLogServices.addEvent(context, event.getWrappedEvent());

            }

        }

    }

    /**
     * Same as logEvents, but the events are added all at once.
     * 
     * Adds an event to existing userfact.
     * 
     * If no userfact has been started on the context, raises an exception.
     * 
     * The userfact is running on the context.
     * 
     * @param context
     *            the context
     * @param events
     *            the list of LWCEvents to be added as an event to the current user fact
     */
    public static void logEventsAdminWithoutCompletion(Context context, List<LWCEvent> events) throws MatrixException {

        String currentUserfactId = context.getCustomData(USERFACT_ID);

        String currentChangeOrder = context.getCustomData(CHANGE_ID);

        if (null == currentUserfactId) {
            LOGGER.debug("no userfact on context");
            throw new MatrixException("no userfact has been started on the context");
        }
        else {

            LOGGER.debug("adding event to existing userfact : {}", currentUserfactId);

            // Events are stamped first, then saved in a single addEvent call.
            List<IPEventItf> evtItBis = new ArrayList<>();
            for (LWCEvent event : events) {
                event.setUserfactId(currentUserfactId);
                event.setActionId(currentChangeOrder);
                evtItBis.add(event.getWrappedEvent());
            }
            ChangeLogServices.addEvent(context, evtItBis);

        }

    }

    /**
     * run Merge
     * <BR>
     * Fails if an userfact is still started on the context.
     * 
     * @param context
     * @throws MatrixException
     * @throws IOException
     */
    public static void runMerge(Context context) throws MatrixException, IOException {
        String currentUserfactId = context.getCustomData(USERFACT_ID);

        // Merging requires the open userfact to have been ended first.
        if (null != currentUserfactId) {
            LOGGER.debug("existing userfact on context : {}", currentUserfactId);
            throw new MatrixException("an userfact has been started on the context : " + currentUserfactId);
        }
        else {
            // The error manager is passed as null to the merge.
            ErrorManager errorManager = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PLMDataSetSaveWriter writer = new PLMDataSetSaveWriter(context, outputStream);
            SaveCorePLMQL pcWriter = new SaveCorePLMQL(context, writer);
            ChangeLogServices clservice = new ChangeLogServices(context);
            WorkspaceMappingServices wmservice = new WorkspaceMappingServices(context);
            MergingServices mqlmergeManager = new MergingServices(context, null);
            CEStamp actionStamp = new CEStamp(context);
            mqlmergeManager.resolveMerge(context, pcWriter, actionStamp, clservice, null, wmservice, errorManager,
                    writer, true, null);
        }
    }

    static {
        // The logger is set in a static block, so it exists before any static method runs.
        LOGGER = XLoggerFactory.getXLogger("LWCServices");
    }
}
