package com.lanvebex.i3dx.mql.cmd;

import com.lanvebex.i3dx.mql.output.NullResponseWriter;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;
import com.calnera.fcs.mcs.Checkin;
import com.calnera.fcs.mcs.Checkout;
import com.calnera.fcs.mcs.PreCheckin;
import com.calnera.fcs.mcs.RefFile;
import com.calnera.fcs.mcs.RefFileInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * {@code FCSTicketServices} requests FCS check in and check out tickets and
 * writes them to a {@code ResultBlockWriter}.
 */
public final class FCSTicketServices {

	public final static String _EMPTY_STRING_ = "";
	private static String OPEN_BRACE = "{";
	private static String CLOSE_BRACE = "}";

	private final static XLogger _log = XLoggerFactory.getXLogger(FCSTicketServices.class);

	/**
	 * gets checkout tickets for the given objects as
	 * {@link matrix.db.TicketWrapper}
	 * 
	 * @param context
	 *            user context
	 * @param writer
	 *            the output
	 * @param lockedCheckout
	 *            lock the object during check out
	 * @param formatName
	 *            the name of the format
	 * @param names
	 *            list of names
	 * @param files
	 *            list of objects to check out
	 * @param actionSeparator
	 *            the action separator
	 * @param exportSeparator
	 *            the export separator
	 * @param isTCL
	 *            the is TCL flag
	 * @return true is success otherwise false
	 * @throws IOException
	 */
	public final static boolean getCheckOutTicket(Context context, ResultBlockWriter writer, boolean lockedCheckout,
			String formatName, ArrayList<String> names, ArrayList<ArrayList<BusinessObjectProxy>> files,
			String actionSeparator, String exportSeparator, boolean isTCL) throws IOException {

		// Set only when this call opened the transaction, so the finally block aborts its own
		// transaction and never a caller's.
		boolean transactionStarted = false;
		SubResponseWriter out = null;

		try {
			// A transaction is opened as a read transaction (isUpdate false) with history and
			// triggers off; it is always aborted afterwards, so nothing done here is committed.
			if (!Transaction.isTransactionStarted(context)) {
				transactionStarted = true;
				// start transaction
				Transaction.start(context, false, true, true, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
			}

			// output stream
			ResponseWriter.Type type = null;
			int size = names.size();

			// If the two lists differ in length, nothing is written, no checkout happens, and the
			// method still returns true below.
			if (size == files.size()) {
				if (isTCL == true) {
					type = ResponseWriter.Type.TCL;
				} else {
					type = ResponseWriter.Type.PLAIN_TEXT;
				}
				// The output writer is obtained only after the sizes match and is never ended
				// here, so closing it is up to the writer.
				out = writer.getCmdOutputWriter(type);
				for (int i = 0; i < size; i++) {
					String name = names.get(i);
					// The i-th name is read but not used; the i-th object list alone decides what
					// is checked out.
					TicketWrapper ticket = Checkout.doIt(context, lockedCheckout, null, formatName, null, files.get(i),
							false, true);

					// A null ticket writes nothing for that entry, so in plain text the output has
					// fewer entries than the names list.
					if (ticket != null) {
						// In TCL each ticket is wrapped again around printTicket's own braces,
						// e.g. {{export}{action}}.
						if (isTCL == true) {
							out.write(OPEN_BRACE);
						}
						printTicket(ticket, out, actionSeparator, exportSeparator, isTCL);
						if (isTCL == true) {
							out.write(CLOSE_BRACE);
						}
					}
				}
				return true;
			}
		} catch (MatrixException e) {
			_log.catching(e);

			SubResponseWriter err = writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(err));
			err.end();
			return false;
		} finally {
			// Runs on success, failure and thrown IOException alike, so the started transaction is
			// aborted every time.
			if (transactionStarted) {
				// abort transaction
				Transaction.abort(context, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
			}
		}
		return true;
	}

	/**
	 * prints out the {@code TicketWrapper} to the given {@code Writer}
	 * 
	 * @param file
	 *            the {@code TicketWrapper}
	 * @param out
	 *            the output
	 * @param actionSeparator
	 *            the action separator
	 * @param exportSeparator
	 *            the export separator
	 * @param isTCL
	 *            the is TCL flag
	 * @throws IOException.
	 */
	private final static void printTicket(TicketWrapper file, Writer out, String actionSeparator,
			String exportSeparator, boolean isTCL) throws IOException {
		// Output is the export string, then the action URL: braced in TCL, or each followed by its
		// separator in plain text, e.g. "exp" + exportSeparator + "url" + actionSeparator.
		String ticket = file.getExportString();

		if (isTCL == true) {
			out.write(OPEN_BRACE);
		}
		out.write(ticket);
		if (isTCL == true) {
			out.write(CLOSE_BRACE);
		} else {
			out.write(exportSeparator);
		}
		ticket = file.getActionURL();
		if (isTCL == true) {
			out.write(OPEN_BRACE);
		}
		out.write(ticket);
		if (isTCL == true) {
			out.write(CLOSE_BRACE);
		} else {
			out.write(actionSeparator);
		}
	}

	/**
	 * validate check in and get pre check in ticket
	 * 
	 * @param context
	 *            user context
	 * @param writer
	 *            the output
	 * @param objectId
	 *            the object id
	 * @param formatName
	 *            the name of the format
	 * @param mode
	 *            the mode
	 * @param exportSeparator
	 *            the export separator
	 * @param isTCL
	 *            a flag whether the output should be in TCL format
	 * @return true if success otherwise false
	 * @throws IOException
	 */
	public final static boolean getPreCheckInTicket(Context context, ResultBlockWriter writer, String objectId,
			String formatName, int mode, String exportSeparator, boolean isTCL) throws IOException {

		SubResponseWriter out = null;
		ResponseWriter.Type type = null;

		type = ResponseWriter.Type.PLAIN_TEXT;
		try {
			// The output is always plain text, even when isTCL is set; only the braces in
			// printTicket differ.
			out = writer.getCmdOutputWriter(type);

			// No transaction is opened here, so this runs in whatever transaction state the caller
			// left.
			final TicketWrapper file = PreCheckin.doIt(context, formatName, objectId, mode);
			if (file != null) {
				// An empty action separator is passed, so the action URL is the last thing written
				// with nothing after it.
				printTicket(file, out, _EMPTY_STRING_, exportSeparator, isTCL);
			}
			return true;
		} catch (MatrixException e) {
			_log.catching(e);

			SubResponseWriter err = writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(err));
			err.end();
			return false;
		}
	}

	/**
	 * checks in the given file names
	 * 
	 * @param context
	 *            user context
	 * @param writer
	 *            the output
	 * @param lockedCheckin
	 *            lock the object during check in
	 * @param comment
	 *            the comment
	 * @param fileNames
	 *            the list of file names
	 * @param keepFormat
	 *            whether to keep the format.
	 * @return true if success otherwise false
	 * @throws IOException
	 */
	public final static boolean checkIn(Context context, ResultBlockWriter writer, String lockedCheckin, String comment,
			ArrayList<BusinessObjectProxy> fileNames, boolean keepFormat) throws IOException {
		boolean res = true;

		try {
			// No transaction is opened and the keepFormat argument is not used; the lock flag is
			// passed as a String.
			Checkin.doIt(context, comment, lockedCheckin, fileNames, true);
		} catch (MatrixException e) {
			_log.catching(e);

			SubResponseWriter err = writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(err));
			err.end();
			res = false;
		}

		return res;
	}

	/**
	 * gets check in properties for the given list of files
	 * 
	 * @param context
	 *            user context
	 * @param writer
	 *            the output
	 * @param comment
	 *            the comment
	 * @param fileNames
	 *            the list of file names
	 * @param formatNames
	 *            the list of format names
	 * @param fileReferenceInfos
	 *            the file references
	 * @param actionSeparator
	 *            a separator for the action string
	 * @param isTCL
	 *            whether the output should be in TCL format
	 * @return true if success otherwise false
	 * @throws IOException
	 */
	public final static boolean getCheckInFileRef(Context context, ResultBlockWriter writer, String comment,
			ArrayList<String> fileNames, ArrayList<String> formatNames,
			ArrayList<ArrayList<RefFileInfo>> fileReferenceInfos, String actionSeparator, boolean isTCL)
			throws IOException {
		boolean transactionStarted = false;

		try {
			if (!Transaction.isTransactionStarted(context)) {
				transactionStarted = true;

				// start transaction
				Transaction.start(context, false, true, true, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
			}

			// output stream
			ResponseWriter.Type type = null;

			SubResponseWriter out = null;
			// The output type follows isTCL, while errors below are always written as plain text.
			if (isTCL == true) {
				type = ResponseWriter.Type.TCL;
			} else {
				type = ResponseWriter.Type.PLAIN_TEXT;
			}

			out = writer.getCmdOutputWriter(type);

			// formatNames and fileReferenceInfos must have at least as many entries as fileNames,
			// or get(i) throws and the catch returns false.
			int size = fileNames.size();
			for (int i = 0; i < size; i++) {
				final String file = RefFile.doIt(context, fileNames.get(i), formatNames.get(i), comment,
						fileReferenceInfos.get(i));

				// Each reference is wrapped in two brace pairs in TCL, e.g. {{ref}}; plain text
				// writes them back to back with no separator.
				if (isTCL == true) {
					out.write(OPEN_BRACE);
					out.write(OPEN_BRACE);
				}
				out.write(file);
				if (isTCL == true) {
					out.write(CLOSE_BRACE);
					out.write(CLOSE_BRACE);
				}
			}
		} catch (Exception e) {
			_log.catching(e);

			SubResponseWriter err = writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(err));
			err.end();
			return false;
		} finally {
			if (transactionStarted) {
				// abort transaction
				Transaction.abort(context, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
			}
		}
		return true;
	}
}
