/*
 * Looks up static pushContext and popContext methods on a platform helper class once by
 * reflection, when the class is loaded. The wrappers call them when found and throw
 * UnsupportedOperationException otherwise. It also checks for an active transaction, first through
 * the context and then through MQL.
 */
package com.lanvebex.i3dx.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class wraps the minimum methods needed from ContextUtil. It has been created with access precaution in mind: if a certain method is not found, it won't be accessed.
 *
 */
public class ContextUtil {
    private static final XLogger _logger = XLoggerFactory.getXLogger(ContextUtil.class);

    /** Method to pop context, as specified */
    private static Method POPCONTEXTMETHOD = null;
    /** Method to push context, if available */
    private static Method PUSHCONTEXTMETHOD = null;

    static {
        // If this class or a method is missing, the failure is only logged and the matching field
        // stays null.
        String className = "com.calnera.apps.domain.util.ContextUtil";
        try {
            Class<?> cUtil = Class.forName(className);
            // Push is looked up before pop, so when only popContext is missing, push stays usable
            // while popContext throws.
            PUSHCONTEXTMETHOD = cUtil.getMethod("pushContext", Context.class);
            POPCONTEXTMETHOD = cUtil.getMethod("popContext", Context.class);
        } catch (ClassNotFoundException ex) {
            _logger.info("Class {} not found, will not be used. Continuing without using it.", className);
            _logger.catching(XLogger.Level.DEBUG, ex);
        } catch (NoSuchMethodException ex) {
            _logger.warn("Found class {}, but not expected method on it ({}). Continuing without using it.", className, ex.getMessage());
            _logger.catching(XLogger.Level.DEBUG, ex);
        }
    }

    public static void pushContext(Context ctx) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (PUSHCONTEXTMETHOD != null) {
            // The receiver is null because the target is static; any exception it throws arrives
            // wrapped in InvocationTargetException.
            PUSHCONTEXTMETHOD.invoke(null, ctx);
        } else {
            throw new UnsupportedOperationException("ContextUtil.pushContext method not found");
        }
    }

    public static boolean isPushContextAvailable() {
        return PUSHCONTEXTMETHOD != null;
    }

    public static boolean isTransactionActive(Context ctx) throws MatrixException {
        // The context's own flag is trusted when true; only a false answer falls through to the
        // slower MQL query.
        if (ctx.isTransactionActive()) {
            return true;
        }
        // otherwise ask MQL
        MQLCommand cmd = new MQLCommand();
        cmd.open(ctx);
        cmd.executeCommand(ctx, "print transaction", new String[0]);
        String resStr = cmd.getResult();
        cmd.close(ctx);
        // Active only when the print transaction output starts with "transaction active".
        return resStr.startsWith("transaction active");
    }

    /**
     * Must pair with an earlier pushContext on the same context; AutoNamingServices calls it in a
     * finally block and ignores its failure.
     */
    public static void popContext(Context ctx) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (POPCONTEXTMETHOD != null) {
            POPCONTEXTMETHOD.invoke(null, ctx);
        } else {
            throw new UnsupportedOperationException("ContextUtil.popContext method not found");
        }
    }
}
