package com.lanvebex.i3dx.xmql.engine;

import com.lanvebex.i3dx.xmql.output.ResponseWriter;
import com.lanvebex.i3dx.xmql.output.ResultBlockWriter;
import com.lanvebex.i3dx.xmql.output.SubResponseWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Utilities for transaction
 */
public final class Transaction {

    /**
     * Fine logs the transaction flags; finer logs the elapsed time in milliseconds.
     */
    private final static Logger _logger = Logger.getLogger("xMQLEngine.Transaction");

    /**
     * Start new transaction
     *
     * @param responseWriter receives the error trace
     * @return true if no error, else false
     * @throws IOException
     */
    public static boolean start(Context context, boolean update, boolean historyOff, boolean triggerOff,
            ResultBlockWriter responseWriter) throws IOException {
        boolean ok = true;
        try {
            long startTime = System.currentTimeMillis();
            _logger.log(Level.FINE, "Starting Transaction : Update = {0} , HistoryOff = {1} , TriggersOff = {2}", new Object[]{update, historyOff, triggerOff});
            // Elapsed time is measured only around the context call, not the logging.
            context.start(update, historyOff, triggerOff);
            long needed = System.currentTimeMillis() - startTime;
            _logger.log(Level.FINER, "Transaction started in {0} ms", needed);
        } catch (matrix.util.MatrixException e) {
            ok = false;
            final SubResponseWriter err = responseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
            e.printStackTrace(new PrintWriter(err));
            err.end();
        }
        return ok;
    }

    /**
     * Abort transaction
     *
     * @param responseWriter receives the error trace
     * @return true if no error, else false
     * @throws IOException
     */
    public static boolean abort(Context context, ResultBlockWriter responseWriter) throws IOException {
        boolean ok = true;
        try {
            long startTime = System.currentTimeMillis();
            _logger.log(Level.FINE, "Aborting Transaction");
            context.abort();
            long needed = System.currentTimeMillis() - startTime;
            _logger.log(Level.FINER, "Transaction aborted in {0} ms", needed);
        } catch (matrix.util.MatrixException e) {
            ok = false;
            final SubResponseWriter err = responseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
            e.printStackTrace(new PrintWriter(err));
            err.end();
        }
        return ok;
    }

    /**
     * Commit transaction
     *
     * @param responseWriter receives the error trace
     * @return true if no error, else false
     * @throws IOException
     */
    public static boolean commit(Context context, ResultBlockWriter responseWriter) throws IOException {
        boolean ok = true;
        try {
            long startTime = System.currentTimeMillis();
            _logger.log(Level.FINE, "Commiting Transaction");
            context.commit();
            long needed = System.currentTimeMillis() - startTime;
            _logger.log(Level.FINER, "Transaction commited in {0} ms", needed);
        } catch (matrix.util.MatrixException e) {
            ok = false;
            final SubResponseWriter err = responseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
            e.printStackTrace(new PrintWriter(err));
            err.end();
        }
        return ok;
    }

    /**
     * Return true if a transaction is on
     *
     * @return true if the context has a transaction type other than 0
     * @throws MatrixException
     */
    public static boolean isTransactionStarted(Context context) throws MatrixException {
        // Any non-zero transaction type counts as started, whether update or read-only.
        return context.getTransactionType() != 0;
    }
}
