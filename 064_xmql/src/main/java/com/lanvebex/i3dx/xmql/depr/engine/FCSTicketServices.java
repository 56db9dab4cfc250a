/*
 * Produces file-transfer tickets for checkout and pre-checkin, and runs checkin, each inside one
 * command framed by `writer.startCmd`/`endCmd`. getCheckOutTicket opens a transaction only when
 * none is active and aborts only that one in its finally block. It then calls Checkout.doIt once
 * per index of the paired lists and passes each ticket to printTicket for formatting. In all three
 * public methods a MatrixException is not rethrown: its stack trace goes to the command's error
 * writer and to the logger, and endCmd still runs.
 */
package com.lanvebex.i3dx.xmql.depr.engine;

import com.lanvebex.i3dx.xmql.depr.output.NullResponseWriter;
import com.lanvebex.i3dx.xmql.depr.output.ResponseWriter;
import com.lanvebex.i3dx.xmql.depr.output.SubResponseWriter;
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

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

//########################## The Routines for Checking Tickets #################################################################################################################
public final class  FCSTicketServices {
	
	/**
	 * getPreCheckInTicket passes this as the separator, so in plain-text mode nothing is written
	 * after the action URL.
	 */
	public static final String _EMPTY_STRING_ 	= "";
	/**
	 * Used with CLOSE_BRACE to wrap each value as a TCL list element when mapResultProxy is true.
	 */
	private static String OPEN_BRACE 			= "{";
	private static String CLOSE_BRACE 			= "}";
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(FCSTicketServices.class);
	
	public static void getCheckOutTicket(Context context, ResponseWriter writer, boolean lockObjsToCheckOut, String strRootFolder, ArrayList<String> alClientTaskNames, ArrayList<ArrayList<BusinessObjectProxy>> alProxyLists, String strSeparator, String strFileSeparator, boolean mapResultProxy, String header) throws IOException {
		
		boolean isTransactionStarted = false;
		 writer.startCmd(header); 
		 try {
			 // The flag records ownership: a transaction opened by the caller is left untouched,
			 // and one opened here is always aborted, never committed.
			 if(!Transaction.isTransactionStarted(context)){
				 isTransactionStarted = true;
				 Transaction.start(context, false,true, true, NullResponseWriter.NULL_RESPONSE_WRITER);
			 }
			 

			 

			 TicketWrapper ticketWrapper = null; 

			 int nProxyListSize = alClientTaskNames.size();
			 // Task names and proxy lists are paired by index; if their counts differ, no ticket
			 // is produced and the command has no output.
			 if (nProxyListSize == alProxyLists.size()) {

				 SubResponseWriter logger = null; 

				 // Create ticket data.
				 if (mapResultProxy) {
					 // mapResultProxy chooses both the writer type and the brace framing used by
					 // printTicket.
					 logger = writer.getCmdOutputWriter(ResponseWriter.Type.TCL);
				 } else  {
					 logger = writer.getCmdOutputWriter(ResponseWriter.Type.PLAIN_TEXT);
				 }
				 for (int nTicketItemIndex = 0 ; nTicketItemIndex < nProxyListSize ; nTicketItemIndex++) {
					 String strTask = alClientTaskNames.get(nTicketItemIndex);
					 ticketWrapper = Checkout.doIt(context, lockObjsToCheckOut, null, strRootFolder, null, alProxyLists.get(nTicketItemIndex), false, true);
					 if (null != ticketWrapper) {
						 if (mapResultProxy) {
							 // With printTicket's own braces, each ticket in TCL mode becomes
							 // `{{export}{url}}`, one list element per ticket.
							 logger.write(OPEN_BRACE);
						 }
						 printTicket(ticketWrapper, logger, strSeparator, strFileSeparator, mapResultProxy);
						 if (mapResultProxy) {
							 logger.write(CLOSE_BRACE);
						 }
					 }
				 }
			 }
		 }catch (MatrixException e) {
			 // Failure of any Checkout.doIt call stops the loop, so tickets already written stay
			 // in the output ahead of the error text.
			 SubResponseWriter logger = writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			 e.printStackTrace(new PrintWriter(logger));

			 logger.end();
			 LOGGER.catching(e);
		 }finally {
			 // endCmd runs before the abort, so the abort is reported through the null writer and
			 // stays outside this command.
			 writer.endCmd();
			 if(isTransactionStarted){
				 Transaction.abort(context, NullResponseWriter.NULL_RESPONSE_WRITER);
			 }
		 }
	}
	
	/**
	 * Writes the export string, then the action URL. In TCL mode each value is braced with no
	 * separators, for example `{E}{U}`. Otherwise each value is followed by a separator: with file
	 * separator "|" and separator ";" the output is `E|U;`.
	 */
	private static void printTicket(TicketWrapper ticketWrapper, Writer logger, String strSeparator, String strFileSeparator, boolean mapResultProxy) throws IOException{
		String strTicketItemString = ticketWrapper.getExportString();
		if (mapResultProxy) {
			logger.write(OPEN_BRACE);
		}
		logger.write(strTicketItemString);
		if (mapResultProxy) {
			logger.write(CLOSE_BRACE);
		}
		else {
			logger.write(strFileSeparator);
		}
		// The same local is reused for the second value, so the export string must already have
		// been written.
		strTicketItemString = ticketWrapper.getActionURL();
		if (mapResultProxy) {
			logger.write(OPEN_BRACE);
		}
		logger.write(strTicketItemString);
		if (mapResultProxy) {
			logger.write(CLOSE_BRACE);
		}
		else {
			logger.write(strSeparator);
		}
	}

	/**
	 * Unlike checkout, no transaction is opened here, and the output writer is always PLAIN_TEXT,
	 * even when mapResultProxy adds braces.
	 */
	@SuppressWarnings("restriction")
	public static void getPreCheckInTicket(Context context, ResponseWriter writer, String strObjectId , String action, int index, String strFileSeparator, boolean mapResultProxy, String header) throws IOException {
		 writer.startCmd(header); 
		 try {
			 TicketWrapper ticketWrapper = null; 

			 SubResponseWriter logger = writer.getCmdOutputWriter(ResponseWriter.Type.PLAIN_TEXT);
			 ticketWrapper = PreCheckin.doIt(context, action, strObjectId, index);
			 if (null != ticketWrapper) {
				 printTicket(ticketWrapper, logger, _EMPTY_STRING_, strFileSeparator, mapResultProxy);
			 }
		 }catch (MatrixException e) {
			 SubResponseWriter logger = writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			 e.printStackTrace(new PrintWriter(logger));

			 logger.end();
			 LOGGER.catching(e);
		 }finally {
			 writer.endCmd();
		 }
	}
	
	/**
	 * Writes nothing on success; only a MatrixException produces output, on the error writer.
	 */
	public static void checkIn(Context context, ResponseWriter writer, String strAction, String docObjID, ArrayList<BusinessObjectProxy> busProxiesArrayList, boolean _bMccCapture, String header) throws IOException {

		 writer.startCmd(header); 
		 try {
				Checkin.doIt(context, docObjID, strAction, busProxiesArrayList, true);
		 }catch (MatrixException e) {
			 SubResponseWriter logger = writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			 e.printStackTrace(new PrintWriter(logger));

			 logger.end();
			 LOGGER.catching(e);
		 }finally {
			 writer.endCmd();
		 }
	}
}
