/*
 * Bridges JavaScript scripts to MQL. Each command or transaction step goes through
 * executeRunnable, which picks where output goes from the SILENT and RETURN_RESULT flags and
 * returns the success flag, result and error in a ResultStruct. Failures are caught and written as
 * plain-text errors instead of being thrown. A failure without DO_NOT_DIE sets an aborting state,
 * which nothing in this class clears. From then on, commands and transaction calls other than
 * aborts return an error without running. Procedures run through ScriptFactory, and when output is
 * captured they yield one ResultStruct per block written.
 */
package com.lanvebex.i3dx.mql.scripting;

import com.lanvebex.i3dx.mql.cmd.Transaction;
import com.lanvebex.i3dx.mql.output.NullResponseWriter;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.StringResponseWriter;
import com.lanvebex.i3dx.mql.output.StringResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;
import com.lanvebex.i3dx.mql.parser.ParseException;
import com.lanvebex.i3dx.mql.parser.TokenMgrError;
import com.lanvebex.i3dx.mql.parser.XMQLParser;
import com.lanvebex.i3dx.util.ContextUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSXmql implements ContextWrapper {
	/**
	 * Result handed back to scripts; result and error stay null unless output was captured with
	 * RETURN_RESULT or the call was refused while aborting.
	 */
	public class ResultStruct {
		public boolean success = false;
		public String result = null;
		public String error = null;
	}

	/**
	 * One ResultStruct per result block the procedure wrote, plus its global error; it stays empty
	 * unless RETURN_RESULT was given.
	 */
	public class ProcedureResultStruct extends ArrayList<ResultStruct> {
		private static final long serialVersionUID = -3358427810842516161L;
		public String globalError;
	}

	/**
	 * One step to run against a result block writer, returning true on success.
	 */
	private interface CmdRunnable {
		public boolean run(ResultBlockWriter w) throws Exception;
	}

	/** An abort still runs while aborting, so the failed work can be rolled back. */
	private interface AbortRunnable extends CmdRunnable {
	}

	/**
	 * Bit flags that scripts OR together and pass as a number; for example 0b0101 (5) captures the
	 * output and returns it without writing anything to the main writer.
	 */
	public final int SILENT = 0b0001;
	public final int DO_NOT_DIE = 0b0010;
	public final int RETURN_RESULT = 0b0100;

	private final Context _context;
	private final ResponseWriter _writer;

	/**
	 * Set when a step fails without DO_NOT_DIE, and it lasts for the life of this object.
	 */
	private boolean _isAborting = false;

	public JSXmql(final Context context, final ResponseWriter writer) {
		_context = context;
		_writer = writer;
	}

	/**
	 * Turns any failure of the step into text on the block's error channel, so the caller only
	 * sees false.
	 */
	private boolean executeRunnable_noException(final CmdRunnable runnable, final ResultBlockWriter writer) {
		boolean success = false;
		try {
			success = runnable.run(writer);
		} catch (ParseException | TokenMgrError pe) {
			LOGGER.catching(pe);
			try (SubResponseWriter errorWriter = writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT)) {
				errorWriter.write("Incorrect MQL statement");
			} catch (IOException ioe1) {
				LOGGER.catching(ioe1);
			}
		} catch (final Exception mqlEx) {
			LOGGER.catching(mqlEx);
			try (PrintWriter errWriter = new PrintWriter(writer.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT))) {
				mqlEx.printStackTrace(errWriter);
			} catch (Exception ioe2) {
				// A failure while writing the error text is only logged, so false is still
				// returned.
				LOGGER.catching(ioe2);
			}
		}
		return success;
	}

	/**
	 * Null flags count as 0, so by default output goes to a new block named blockName and a
	 * failure starts aborting.
	 */
	private ResultStruct executeRunnable(final String blockName, final Number jsFlags, final CmdRunnable runnable)
			throws Exception {
		final ResultStruct rs = new ResultStruct();

		final int flags = (jsFlags == null) ? 0 : jsFlags.intValue();

		// When aborting, the command below is not run and the error is returned at once; only an
		// abort still runs.
		if (_isAborting && !(runnable instanceof AbortRunnable)) {
			rs.success = false;
			rs.error = "JS MQL engine aborting because of previous error.";
			return rs;
		}

		// With RETURN_RESULT the step writes into an in-memory block so its text can be returned,
		// and unless SILENT is set the captured text is then copied into a real block.
		if ((flags & RETURN_RESULT) != 0) {
			// Capture output
			try (StringResultBlockWriter ctxWriter = new StringResultBlockWriter()) {
				rs.success = executeRunnable_noException(runnable, ctxWriter);
				rs.result = ctxWriter.getResult();
				rs.error = ctxWriter.getError();
				if ((flags & SILENT) == 0) {
					try (ResultBlockWriter writer = _writer.getResultBlockWriter(blockName)) {
						copyResultAndError(ctxWriter, writer);
					}
				}
			}
		} else {
			// Without RETURN_RESULT output goes straight to a real block, or with SILENT to a
			// writer that drops it; result and error stay null either way.
			if ((flags & SILENT) == 0) {
				try (ResultBlockWriter writer = _writer.getResultBlockWriter(blockName)) {
					rs.success = executeRunnable_noException(runnable, writer);
				}
			} else {
				rs.success = executeRunnable_noException(runnable, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
			}
		}

		// For example flags 2 (DO_NOT_DIE) with a failed command return success false, but later
		// commands still run.
		if (!rs.success && (flags & DO_NOT_DIE) == 0) {
			_isAborting = true;
		}
		return rs;
	}

	/**
	 * Output and error are copied separately, each only when present and with the data type it was
	 * captured with.
	 */
	private void copyResultAndError(final StringResultBlockWriter ctxWriter, final ResultBlockWriter writer)
			throws IOException {

		String data = ctxWriter.getResult();
		if (data != null) {
			try (SubResponseWriter resWriter = writer.getCmdOutputWriter(ctxWriter.getResultDataType())) {
				resWriter.write(data);
			}
		}
		data = ctxWriter.getError();
		if (data != null) {
			try (SubResponseWriter resWriter = writer.getCmdErrorWriter(ctxWriter.getErrorDataType())) {
				resWriter.write(data);
			}
		}
	}

	public ResultStruct execute(final String blockName, final String command, final List<String> parameters)
			throws Exception {
		return execute(blockName, command, parameters, null);
	}

	/**
	 * Runs one MQL statement through XMQLParser with positional parameters; the parameters are
	 * joined into text only when debug logging is on.
	 */
	public ResultStruct execute(final String blockName, final String command, final List<String> parameters,
			final Number jsFlags) throws Exception {
		return executeRunnable(blockName, jsFlags, new CmdRunnable() {

			@Override
			public boolean run(final ResultBlockWriter w) throws IOException, ParseException {
				if (LOGGER.isDebugEnabled()) {
					StringBuilder strParam = new StringBuilder();
					boolean hasShownParam = false;
					for (String p : parameters) {
						if (hasShownParam) {
							strParam.append(", ");
						} else {
							hasShownParam = true;
						}
						strParam.append(p);
					}
					LOGGER.debug("execute MQL2 = {}, parameters = [{}]", command, strParam.toString());
				}
				return XMQLParser.run(_context, command, parameters, w);
			}
		});
	}

	public ProcedureResultStruct executeProc(final String procName, final String version,
			final Map<String, String> inputParams) throws Exception {
		return executeProc(procName, version, inputParams, null);
	}

	/**
	 * Loads the procedure through ScriptFactory and runs it on this context. It does not check the
	 * aborting state, and exceptions from loading or running reach the caller.
	 */
	public ProcedureResultStruct executeProc(final String procName, final String version,
			final Map<String, String> inputParams, final Number jsFlags) throws Exception {
		LOGGER.debug("Running procedure [{}{}] with parameters: {}", procName, version, inputParams);
		final ProcedureResultStruct rs = new ProcedureResultStruct();

		Script script = ScriptFactory.getScript(_context, procName, version);

		final int flags = (jsFlags == null) ? 0 : jsFlags.intValue();

		// With RETURN_RESULT each block the procedure wrote becomes a ResultStruct, and unless
		// SILENT is set the blocks and global error are also copied to this object's writer.
		if ((flags & RETURN_RESULT) != 0) {
			try (StringResponseWriter ctxWriter = new StringResponseWriter()) {
				script.run(_context, inputParams, ctxWriter);
				if ((flags & SILENT) == 0) {
					copy(ctxWriter, _writer);
				}
				for (final StringResultBlockWriter brw : ctxWriter.getResultBlockWriters()) {
					// A block counts as successful exactly when it captured no error text.
					final boolean success = brw.getError() == null;
					final ResultStruct r = new ResultStruct();
					r.error = brw.getError();
					r.result = brw.getResult();
					r.success = success;
					rs.add(r);
				}
				rs.globalError = ctxWriter.getGlobalError();
			}
		} else {
			if ((flags & SILENT) == 0) {
				script.run(_context, inputParams, _writer);
			} else {
				script.run(_context, inputParams, NullResponseWriter.NULL_RESPONSE_WRITER);
			}
		}
		return rs;
	}

	/**
	 * Copies each captured block into a new block of the target writer under a null name, so block
	 * names are not carried over, then appends any global error.
	 */
	private void copy(final StringResponseWriter ctxWriter, final ResponseWriter _writer2) throws Exception {
		for (final StringResultBlockWriter brw : ctxWriter.getResultBlockWriters()) {
			try (ResultBlockWriter rbw = _writer2.getResultBlockWriter(null)) {
				copyResultAndError(brw, rbw);
			}
		}
		String err = ctxWriter.getGlobalError();
		if (err != null) {
			_writer2.getGlobalErrorWriter().append(err);
		}

	}

	public ResultStruct startTransaction(final Boolean isUpdatingSafe) throws Exception {
		return startTransaction(isUpdatingSafe, null);
	}

	/**
	 * A null isUpdatingSafe counts as false. The start goes through executeRunnable with no block
	 * name, so it is refused while aborting and its failure starts aborting.
	 */
	public ResultStruct startTransaction(final Boolean isUpdatingSafe, final Number jsFlags) throws Exception {
		final boolean updateSafe = (isUpdatingSafe == null) ? false : isUpdatingSafe.booleanValue();
		return executeRunnable(null, jsFlags, new CmdRunnable() {

			@Override
			public boolean run(final ResultBlockWriter w) throws IOException {
				return Transaction.start(_context, updateSafe, false, false, w);
			}
		});
	}

	public ResultStruct commitTransaction() throws Exception {
		return commitTransaction(null);
	}

	/**
	 * Refused while aborting, returning an error without committing.
	 */
	public ResultStruct commitTransaction(final Number jsFlags) throws Exception {
		return executeRunnable(null, jsFlags, new CmdRunnable() {

			@Override
			public boolean run(final ResultBlockWriter w) throws IOException {
				return Transaction.commit(_context, w);
			}
		});
	}

	public ResultStruct abortTransaction() throws Exception {
		return abortTransaction(null);
	}

	/**
	 * Runs even in the aborting state, and its own failure sets that state unless DO_NOT_DIE is
	 * given.
	 */
	public ResultStruct abortTransaction(final Number jsFlags) throws Exception {
		return executeRunnable(null, jsFlags, new AbortRunnable() {

			@Override
			public boolean run(final ResultBlockWriter w) throws IOException {
				return Transaction.abort(_context, w);
			}
		});
	}

	/**
	 * Same as the other abort, but writes into the named block and passes withClientTasks on to
	 * Transaction.abort.
	 */
	public ResultStruct abortTransaction(final Number jsFlags, final boolean withClientTasks, final String blockName)
			throws Exception {
		return executeRunnable(blockName, jsFlags, new AbortRunnable() {

			@Override
			public boolean run(final ResultBlockWriter w) throws IOException {
				return Transaction.abort(_context, w, withClientTasks);
			}
		});
	}

	/**
	 * The message is bound to $1 instead of being spliced into the command text. Any other level
	 * throws IllegalArgumentException, and a null level throws NullPointerException from the
	 * switch. It ignores the aborting state.
	 */
	public void postMessage(final String level, final String message) throws Exception {
		MQLCommand mqlCmd = new MQLCommand();
		switch (level) {
		case "error":
			mqlCmd.executeCommand(_context, "error $1", new String[] { message });
			break;
		case "warning":
			mqlCmd.executeCommand(_context, "warning $1", new String[] { message });
			break;
		case "notice":
			mqlCmd.executeCommand(_context, "notice $1", new String[] { message });
			break;
		default:
			throw new IllegalArgumentException(level + " is not a known level");
		}
	}

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSXmql.class);

	/**
	 * Null or non-function input is rejected with MatrixException before anything is pushed.
	 */
	public void runAsUserAgent(JSObject functionToCall) throws Exception {
		LOGGER.entry(functionToCall);
		if (null == functionToCall) {
			LOGGER.error("Input object is null");
			throw new MatrixException("Input object is null");
		}
		if (!functionToCall.isFunction()) {
			LOGGER.error("Input object is not a JS function !");
			throw new MatrixException("Input object is not a JS function !");
		}
		// The finally makes popContext run even when the function throws, so the pushed context
		// never stays on.
		ContextUtil.pushContext(_context);
		try {
			functionToCall.call(null, new Object[] {});
		} finally {
			ContextUtil.popContext(_context);
		}
		LOGGER.exit();
	}

	@Override
	public Context getContext() {
		return _context;
	}
}
