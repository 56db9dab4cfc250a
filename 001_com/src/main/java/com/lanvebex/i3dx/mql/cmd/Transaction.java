package com.lanvebex.i3dx.mql.cmd;

import com.lanvebex.i3dx.mql.output.ResponseWriter.Type;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import matrix.db.ClientTask;
import matrix.db.ClientTaskList;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * {@code Transaction} starts, aborts and commits mql transactions. It utilizes
 * the {@code Context} class for that purpose.
 * 
 *
 */
public final class Transaction {
	private final static XLogger _logger = XLoggerFactory.getXLogger("xMQLEngine.Transaction"); //$NON-NLS-1$

	/**
	 * starts a transaction
	 * 
	 * @param context
	 *            user context
	 * @param isUpdate
	 *            update transaction otherwise read transaction
	 * @param isHistoryOff
	 *            turn history off
	 * @param isTriggerOff
	 *            turn trigger off
	 * @param writer
	 *            output-in case of error
	 * @return true if success otherwise false
	 * @throws IOException
	 */
	public static boolean start(Context context, boolean isUpdate, boolean isHistoryOff, boolean isTriggerOff, ResultBlockWriter writer) throws IOException {
		SubResponseWriter err;

		try {
			long start = System.currentTimeMillis();

			_logger.debug("Starting Transaction : Update = {} , HistoryOff = {} , TriggersOff = {}", isUpdate, isHistoryOff,
					isTriggerOff);

			// update, historyOff, triggersOff
			context.start(isUpdate, isHistoryOff, isTriggerOff);

			long end = System.currentTimeMillis();

			_logger.trace("Transaction started in {} ms", (end - start));
		} catch (MatrixException e) {
			err = writer.getCmdErrorWriter(Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(err));
			err.end();
			return false;
		}

		return true;
	}

	/**
	 * aborts a running transaction
	 * 
	 * @param context
	 *            context the user context
	 * @param writer
	 *            output-in case of error
	 * @return true if success otherwise false
	 * @throws IOException
	 */
	public static boolean abort(Context context, ResultBlockWriter writer) throws IOException {
		return abort(context, writer, false);
	}

	/**
	 * aborts a running transaction
	 * 
	 * @param context
	 *            user context
	 * @param writer
	 *            output-in case of error
	 * @param updateClientTasks
	 *            flag to refresh client tasks
	 * @return true if success otherwise false
	 * @throws IOException
	 */
	public static boolean abort(Context context, ResultBlockWriter writer, boolean updateClientTasks)
			throws IOException {

		try {
			long start = System.currentTimeMillis();

			// write the pending client tasks to the output and clear them
			if (updateClientTasks == true) {
				context.updateClientTasks();
				ClientTaskList taskList = context.getClientTasks();
				if ((taskList != null) && (!taskList.isEmpty()) ) {
					SubResponseWriter out = writer.getCmdOutputWriter(Type.PLAIN_TEXT);

					// Null entries in the task list are skipped.
					for (Iterator it = taskList.iterator(); it.hasNext();) {
            ClientTask task = (ClientTask) it.next();
						if (null != task) {
							out.write(task.getTaskData());
							_logger.debug("writing clientTask {}", task.getTaskData() );
						}
					}
					out.end();
				}
				context.clearClientTasks();
			}

			_logger.debug("Aborting Transaction");

			context.abort();

			long end = System.currentTimeMillis();

			_logger.trace("Transaction aborted in {} ms", (end - start));
		} catch (MatrixException e) {
			SubResponseWriter err = writer.getCmdErrorWriter(Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(err));
			err.end();
			return false;
		}
		return true;
	}

	/**
	 * commits a running transaction
	 * 
	 * @param context
	 *            user context
	 * @param writer
	 *            output-in case of error
	 * @return true if success otherwise false
	 * @throws IOException
	 */
	public static boolean commit(Context context, ResultBlockWriter writer) throws IOException {
		SubResponseWriter err;

		try {
			long start = System.currentTimeMillis();

			_logger.debug("Commiting Transaction");

			context.commit();
			long end = System.currentTimeMillis();

			_logger.trace("Transaction commited in {} ms", (end - start));
		} catch (MatrixException e) {
			err = writer.getCmdErrorWriter(Type.PLAIN_TEXT);
			e.printStackTrace(new PrintWriter(err));
			err.end();
			return false;
		}
		return true;
	}

	/**
	 * determine whether a transaction started
	 * 
	 * @param context
	 *            user context
	 * @return true if a transaction is started otherwise false
	 * @throws MatrixException
	 */
	public static boolean isTransactionStarted(Context context) throws MatrixException {

		// Any non-zero transaction type counts as started; zero means none is open.
		short type = context.getTransactionType();
		return (type != 0);
	}
}
