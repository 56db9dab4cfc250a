package com.lanvebex.i3dx.util;

import matrix.db.Context;
import matrix.db.Person;
import matrix.db.TransactionParameters;
import matrix.util.MQLExecWithBindParams;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Utility class to provide CAD specific naming features.
 *
 */
public class AutoNamingServices {
    /** Counter Business Object Type. */
    private static final String COUNTER_BO_TYPE = "VPLMCounter";
    /** Counter Business Object Revision. */
    private static final String COUNTER_BO_REVISION = "---";
    /** AutoNaming Counter Vault. */
    private static final String VAULT = "vplm";
    /** Counter Business Object Policy. */
    private static final String POLICY = "VPLMAutoNaming_Policy";

    private static final String ATTRIBUTE_NAME = "VPLMsys/AutoNamingValue";
    private static final String ATTRIBUTE_SELECTABLE = "attribute[" + ATTRIBUTE_NAME + "]";
    /** FlatTable type name for counters. */
    private static final String AUTONAME_FLATTABLETYPE = "autoname";

    /** Data migration type and its migration status attribute. */
    private static final String MX_DATAMIGRATION_TYPE = "VPLMDataMigration";
    private static final String MX_MigrationStatus_ATTR = "VPLMsys/MigrationStatus";
    private static final String MX_MigrationStatus_SELECTABLE = "attribute[" + MX_MigrationStatus_ATTR + "]";

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(AutoNamingServices.class);

    /**
     * Returns valid ids for the defined type.
     *
     * @param context
     *            the context
     * @param plmType
     *            the PLM type
     * @param discipline
     *            the discipline identifier
     * @param usage
     *            the usage identifier
     * @param quantity
     *            the number of ids required
     * @return the requested ids
     * @throws MatrixException
     *             if the call fails
     */
    public static int[] getIds(Context context, String plmType, String discipline, String usage, int quantity) throws MatrixException {
        LOGGER.debug("getIds PLMType {}, discipline {}, usage {}, quantity {} ", plmType, discipline, usage, quantity);

        // Check parameters
        if (plmType == null) {
            throw new NullPointerException("AutoNamingService.getIds called with null plmType");
        }
        if (quantity < 1) {
            throw new IllegalArgumentException("AutoNamingService.getIds quantity should be equal or greater than 1");
        }
        // Counter key joins type, discipline and usage with '#', nulls as empty, e.g. "T#d#" for a
        // null usage.
        String counterName = plmType + '#' + (null == discipline ? "" : discipline) + '#' + (null == usage ? "" : usage);
        LOGGER.debug("=== AutoNaming ========================================");

        LOGGER.debug("-- Before getFrameContext");
        traceContext(context);
        int i = -1;
        // Work in a separate frame context with its own transaction
        try (Context vContext = context.getFrameContext();
                TransactionParameters.SelfClosingTransaction transaction = TransactionParameters.getParams().update().setHistoryOff().start(vContext);) {
            LOGGER.debug("-- Before pushUserAgent");
            traceContext(vContext);

            // Throws UnsupportedOperationException if the push method is unavailable, which fails
            // the whole call.
            ContextUtil.pushContext(vContext);

            try {
                LOGGER.debug("-- after pushUserAgent");
                traceContext(vContext);
                // The counter holds the last id issued; "irpc" is the fixed metatype for every
                // counter.
                i = AutoNameCounter.getInstance().incrementCounter(vContext, counterName, "irpc", quantity);
                // Committed here because AutoNameCounter leaves commit to its caller; a false
                // result aborts with an exception.
                if (!vContext.commitWithCheck()) {
                    throw new MatrixException("Autoname processing not commited");
                }
            } finally {
                LOGGER.debug("-- before popUserAgent");
                traceContext(vContext);
                // Pop always runs, even if increment or commit failed, and its own errors are only
                // logged.
                safePop(vContext);
                LOGGER.debug("-- after popUserAgent");
                traceContext(vContext);
            }

        } catch (Exception e) {
            LOGGER.catching(e);
            LOGGER.error("Failed to set FrameContext in AutonameServices");
            // Every failure, including argument errors from the push, reaches the caller as a
            // MatrixException.
            throw MatrixException.wrapIfNeeded(e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getIds returned id for {} from {} to {} ", counterName, (i + 1), (i + quantity));
        }

        // Ids follow the stored value; with i = 5 and quantity 3 they are 6, 7 and 8.
        int[] ids = new int[quantity];
        for (int j = 0; j < quantity; j++) {
            ids[j] = i + j + 1;
        }
        return ids;
    }

    /**
     * Debug-only diagnostics; any failure, including a Throwable, is swallowed so tracing never
     * affects the outcome.
     */
    private static void traceContext(Context context) {
        try {
            if (LOGGER.isDebugEnabled()) {
                Person pers = new Person(context.getUser());
                pers.open(context);
                boolean isAdm = pers.isBusinessAdmin();
                LOGGER.debug("-- Context session id: {}", context.getSession().getSessionId());
                LOGGER.debug("-- Context user ADK: {}", context.getUser());
                LOGGER.debug("-- Session user ADK: {}", context.getSession().getUserName());
                LOGGER.debug("-- Context isAdmin ADK: {}", isAdm);
                //MQL version
                String user = (String) ((MQLExecWithBindParams) MQLExecWithBindParams.getParams().setCmd("print context")).setSelects(new String[] { "user" }).exec(context).get("user");
                String adm = (String) ((MQLExecWithBindParams) ((MQLExecWithBindParams) MQLExecWithBindParams.getParams().setCmd("print person ${name}")).setArgsMap(new String[] { "name", user }))
                        .setSelects(new String[] { "business" }).exec(context).get("business");
                LOGGER.debug("-- Context user MQL: {}", user);
                LOGGER.debug("-- Context isAdmin MQL: {}", adm);
            }
        } catch (Throwable t) {
            LOGGER.debug("debug traces failed:", t);
        }
    }

    /**
     * ContextUtil.popContext(context) call wrapped in try/Catch : don't fail if not pushed.
     *
     * @param vContext
     */
    private static void safePop(Context vContext) {
        try {
            ContextUtil.popContext(vContext);
        } catch (Exception e) {
            LOGGER.warn("WARNING: popContext failed");
        }
    }

    /**
     * Returns valid ids for the defined type.
     *
     * @param context
     *            the context
     * @param type
     *            the object type
     * @param folder
     *            the CAD folder name
     * @param discipline
     *            the discipline identifier
     * @param usage
     *            the usage identifier
     * @param quantity
     *            the number of ids required
     * @return the requested ids
     * @throws MatrixException
     *             if the call fails
     */
    public static int[] getIds(Context context, String type, String folder, String discipline, String usage, int quantity) throws MatrixException {
        // Check parameters
        if (type == null) {
            throw new NullPointerException("AutoNamingService.getIds called with null type");
        }

        // Folder is prepended with '/', e.g. folder "F" and type "T" give "F/T"; a null folder
        // gives "/T".
        return getIds(context, ((null == folder) ? "" : folder) + '/' + type, discipline, usage, quantity);
    }
}
