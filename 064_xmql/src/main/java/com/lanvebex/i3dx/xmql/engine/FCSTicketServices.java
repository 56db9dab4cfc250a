package com.lanvebex.i3dx.xmql.engine;

import com.lanvebex.i3dx.xmql.output.NullResponseWriter;
import com.lanvebex.i3dx.xmql.output.ResponseWriter;
import com.lanvebex.i3dx.xmql.output.ResultBlockWriter;
import com.lanvebex.i3dx.xmql.output.SubResponseWriter;
import com.calnera.fcs.mcs.Checkin;
import com.calnera.fcs.mcs.Checkout;
import com.calnera.fcs.mcs.PreCheckin;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

/**
 * This class provides services around FCS tickets.
 */
public final class FCSTicketServices {

    // Support for TCL Format
    private static String OPEN_BRACE = "{";

    private static String CLOSE_BRACE = "}";

    public static final String _EMPTY_STRING_ = "";

    /**
     * Get a CheckOut Ticket
     *
     * @param separatorAction written after each action URL when not in TCL format
     * @param separatorExport written after each export string when not in TCL format
     * @param tcl true to wrap the tickets in braces
     * @return boolean true = ok
     * @throws IOException
     */
    public static boolean getCheckOutTicket(Context context, final ResultBlockWriter responseWriter,
            final boolean locked, final String format, final ArrayList<String> fileNames,
            final ArrayList<ArrayList<BusinessObjectProxy>> loadedObjects, final String separatorAction,
            final String separatorExport, final boolean tcl) throws IOException {
        // Set only when this call opened the transaction, so the finally block aborts only what it
        // started and leaves a caller's transaction untouched.
        boolean isPushedContextLocal = false;

        try {
            // Checkout needs a transaction; without an outer one a local one is started with
            // history and triggers off and errors discarded.
            if (!Transaction.isTransactionStarted(context)) {
                isPushedContextLocal = true;
                Transaction.start(context, false, true, true, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
            }
            final int nbObjects = fileNames.size();
            // When the two lists differ in size nothing is written, yet the method still returns
            // true.
            if (nbObjects == loadedObjects.size()) {
                SubResponseWriter out = null;
                if (tcl) {
                    out = responseWriter.getCmdOutputWriter(ResponseWriter.Type.TCL);
                } else {
                    out = responseWriter.getCmdOutputWriter(ResponseWriter.Type.PLAIN_TEXT);
                }

                // fileNames and loadedObjects are paired by index, so both lists must list objects
                // in the same order.
                for (int i = 0; i < nbObjects; ++i) {
                    final String fileName = fileNames.get(i);
                    // A null ticket writes nothing for that entry, so the output can hold fewer
                    // tickets than there are file names.
                    final TicketWrapper ticketWrapper = Checkout.doIt(context, locked, null, format, null,
                            loadedObjects.get(i), false, true);
                    if (ticketWrapper != null) {
                        // add braces around answer
                        if (tcl) {
                            out.write(OPEN_BRACE);
                        }

                        printTicket(ticketWrapper, out, separatorAction, separatorExport, tcl);

                        if (tcl) {
                            out.write(CLOSE_BRACE);
                        }
                    }
                }
            }
            return true;
        } catch (final matrix.util.MatrixException e) {
            final SubResponseWriter err = responseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
            e.printStackTrace(new PrintWriter(err));
            err.end();
            return false;
        } finally {
            // The local transaction is always aborted, never committed, even on success.
            if (isPushedContextLocal) {
                Transaction.abort(context, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
            }
        }

    }

    /**
     * Writes the export string then the action URL; in TCL each is braced, otherwise each is
     * followed by its separator, e.g. "E" and "A" with "|" and ";" give "E|A;".
     */
    private static void printTicket(final TicketWrapper ticketWrapper, final Writer out, final String separatorAction,
            final String separatorExport, final boolean tcl) throws IOException {
        final String export = ticketWrapper.getExportString();

        // add brace for tcl
        if (tcl) {
            out.write(OPEN_BRACE);
        }
        out.write(export);
        if (tcl) {
            out.write(CLOSE_BRACE);
        } else {
            out.write(separatorExport);
        }

        final String action = ticketWrapper.getActionURL();
        // add brace for tcl
        if (tcl) {
            out.write(OPEN_BRACE);
        }

        out.write(action);

        if (tcl) {
            out.write(CLOSE_BRACE);
        } else {
            out.write(separatorAction);
        }

    }

    /**
     * Get a PreCheckIn Ticket
     *
     * @param objectId String objectid
     * @param separatorExport written after the export string when not in TCL format
     * @param tcl true to wrap the ticket parts in braces
     * @return boolean true if ok
     * @throws IOException
     */
    public static boolean getPreCheckInTicket(Context context, final ResultBlockWriter responseWriter,
            final String objectId, final String fileName, final int fileSize,
            final String separatorExport, final boolean tcl) throws IOException {
        try {
            // Always plain text, even when tcl is true; only the braces change.
            final SubResponseWriter out = responseWriter.getCmdOutputWriter(ResponseWriter.Type.PLAIN_TEXT);
            final TicketWrapper ticketWrapper = PreCheckin.doIt(context, fileName, objectId, fileSize);
            if (ticketWrapper != null) {
                // An empty action separator is passed, so in plain mode nothing follows the action
                // URL.
                printTicket(ticketWrapper, out, _EMPTY_STRING_, separatorExport, tcl);
            }
            return true;
        } catch (final matrix.util.MatrixException e) {
            final SubResponseWriter err = responseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
            e.printStackTrace(new PrintWriter(err));
            err.end();
            return false;
        }
    }

    /**
     * Call FCS Check IN
     *
     * @param objectId String
     * @param fileName To be checkedIN
     * @return boolean if ok.
     * @throws IOException
     */
    public static boolean checkIn(Context context, final ResultBlockWriter responseWriter, final String objectId,
            final String fileName, final ArrayList<BusinessObjectProxy> namespaces, final boolean lock)
            throws IOException {

        try {
            // The lock argument is not passed on; the call always receives true.
            Checkin.doIt(context, fileName, objectId, namespaces, true);
            return true;
        } catch (final matrix.util.MatrixException e) {
            final SubResponseWriter err = responseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
            e.printStackTrace(new PrintWriter(err));
            err.end();
            return false;
        }

    }

}
