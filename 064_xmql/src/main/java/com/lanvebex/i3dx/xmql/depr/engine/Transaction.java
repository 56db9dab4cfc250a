/*
 * Wraps Context start, abort and commit with debug timing logs, each framed as a headerless
 * command on the given writer. A MatrixException is not rethrown; it is logged and its stack trace
 * is written to the command's error writer. Callers learn of a failure only through that writer.
 * isTransactionStarted is the one method that lets MatrixException propagate.
 */
package com.lanvebex.i3dx.xmql.depr.engine;

import com.lanvebex.i3dx.xmql.depr.output.ResponseWriter;
import com.lanvebex.i3dx.xmql.depr.output.SubResponseWriter;

import java.io.IOException;
import java.io.PrintWriter;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public final class Transaction {
	
	private static final XLogger _logger = XLoggerFactory.getXLogger("xMQLEngine.Transaction");
	
	public static void start(Context context, boolean pi_bForUpdate, boolean pi_bHistoryOff, boolean pi_bTriggerOff , ResponseWriter pi_oResponseWriter) throws IOException {
		pi_oResponseWriter.startCmd(null); 
		try{
			// The time is measured around the context call only, for example 1000 to 1012 ms is
			// logged as 12 ms.
			long startMs = System.currentTimeMillis();
			_logger.debug("Starting Transaction : Update = {} , HistoryOff = {} , TriggersOff = {}", pi_bForUpdate, pi_bHistoryOff, pi_bTriggerOff);
			// Flag order is update, history off, triggers off, matching this method's parameters.
			context.start(pi_bForUpdate, pi_bHistoryOff, pi_bTriggerOff);
			long endMs = System.currentTimeMillis();
			_logger.debug("Transaction started in {} ms", endMs-startMs);
		}catch (MatrixException e) {
			_logger.catching(e);
			SubResponseWriter logger = pi_oResponseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(logger));
			logger.end();
		}finally{
			pi_oResponseWriter.endCmd(); 
		}
	}
	
	public static void abort(Context context,ResponseWriter pi_oResponseWriter) throws IOException{
		pi_oResponseWriter.startCmd(null); 
		try{
			long startMs = System.currentTimeMillis();
			_logger.debug("Aborting Transaction");
			context.abort();
			long endMs = System.currentTimeMillis();
			_logger.debug("Transaction aborted in {} ms", endMs-startMs);
		}catch (MatrixException e) {
			_logger.catching(e);
			SubResponseWriter logger = pi_oResponseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(logger));
			logger.end();
		}finally{
			pi_oResponseWriter.endCmd(); 
		}
	}
	
	public static void commit(Context context,ResponseWriter pi_oResponseWriter) throws IOException{
		pi_oResponseWriter.startCmd(null);
		try{
			long startMs = System.currentTimeMillis();
			_logger.debug("Commiting Transaction");
			context.commit();
			long endMs = System.currentTimeMillis();
			_logger.debug("Transaction commited in {} ms", endMs-startMs); 
		}catch (MatrixException e) { 
			_logger.catching(e);
			SubResponseWriter logger = pi_oResponseWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(logger));
			logger.end();
		}finally{
			pi_oResponseWriter.endCmd();
		}
	}
	
	
	public static boolean isTransactionStarted(Context context) throws MatrixException{
		// Any transaction type other than 0 is treated as an active transaction.
		return context.getTransactionType() != 0;
	}
	
}
