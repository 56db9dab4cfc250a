package com.lanvebex.i3dx.mql;

import com.lanvebex.i3dx.mql.output.NullResponseWriter;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.StringResponseWriter;
import com.lanvebex.i3dx.mql.output.StringResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;
import com.lanvebex.i3dx.mql.output.TextResponseWriter;
import com.lanvebex.i3dx.mql.parser.ParseException;
import com.lanvebex.i3dx.mql.parser.TokenMgrError;
import com.lanvebex.i3dx.mql.parser.XMQLParser;
import com.lanvebex.i3dx.mql.scripting.Script;
import com.lanvebex.i3dx.mql.scripting.ScriptFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Runs MQL code and procedures against one Context. Output goes to a writer fixed at construction,
 * and the option flags choose capture, streaming or both.
 */
public class MQLServices {

	/**
	 * Option bit flags for execute; they are combined with bitwise OR and tested with AND, so any
	 * new flag needs a distinct bit.
	 */
	public static final short DISABLE_ALL = 0;
	public static final short WRITE_OUTPUTSTREAM = 1;
	public static final short RETURN_RESULT = 2;

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(MQLServices.class);

	private final Context _context;
	private final ResponseWriter _writer;

	/**
	 * <p>
	 * Constructor for MQLServices with context, output stream and output type
	 * </p>
	 */
	public MQLServices(Context context, OutputStream out, OutputType outType) {
		_context = context;
		// With no stream, all output goes to the null writer, so outType is never checked in this
		// case.
		if (out == null) {
			_writer = NullResponseWriter.NULL_RESPONSE_WRITER;
		} else {
			// Only TEXT has a writer; TCL and JSON fail here at construction rather than at the
			// first execute.
			if (OutputType.TEXT.equals(outType)) {
				_writer = new TextResponseWriter(out);
			} else {
				LOGGER.error("Got invalid output type: {}", outType);
				throw new RuntimeException("Got invalid output type: " + outType);
			}
		}
	}

	/**
	 * <p>
	 * Constructor for MQLServices with context knowing that no {@link OutputStream} is defined.
	 * Output of the commands will be discarded if not received as result.
	 * </p>
	 */
	public MQLServices(Context context) {
		this(context, null, null /* This parameter is unused in this case */);
	}

	/**
	 * Execute MQL code.
	 * 
	 * This method is equivalent to
	 * {@link MQLServices#execute(String, List, short)} with
	 * {@link MQLServices#WRITE_OUTPUTSTREAM}.
	 * 
	 * MQL command parameters must be passed by parameter.
	 * 
	 * @param sourceMQL
	 *            MQL/TCL code
	 * @param parameters
	 *            The command parameters. Passed inside run context and
	 *            accessible using $n notation
	 * @return The execution status
	 * @throws Exception
	 */
	public MQLResult execute(String sourceMQL, List<String> parameters) throws Exception {
		return execute(sourceMQL, parameters, WRITE_OUTPUTSTREAM);
	}

	/**
	 * Execute MQL code.
	 * 
	 * @param sourceMQL
	 *            MQL/TCL code
	 * @param parameters
	 *            The command parameters. Passed inside run context and
	 *            accessible using $n notation
	 * @param option
	 *            define the behavior of the execute method.
	 * 
	 *            Accepted values are:
	 *            <ul>
	 *            <li>{@link MQLServices#DISABLE_ALL}</li>
	 *            <code> Don't write output stream and don't generate result string</code>
	 *            <li>{@link MQLServices#WRITE_OUTPUTSTREAM}</li>
	 *            <code> Write output stream</code>
	 *            <li>{@link MQLServices#RETURN_RESULT}</li>
	 *            <code>Include result string in the returned object</code>
	 *            </ul>
	 *            These flags can be combined: <br>
	 *            <code>WRITE_OUTPUTSTREAM|RETURN_RESULT</code> writes the output
	 *            to the output stream and also returns the result.
	 * @return the execution status, with the result and error if requested.
	 * @throws Exception
	 */
	public MQLResult execute(final String sourceMQL, final List<String> parameters, final short option) throws Exception {
		LOGGER.debug("execute MQL = {}, parameters = {}", sourceMQL, parameters);

		boolean success;

		// RETURN_RESULT is tested first. The run is captured in memory, then replayed to the
		// stream if WRITE_OUTPUTSTREAM is also set, so the stream gets the same text the caller
		// receives.
		if ((option & RETURN_RESULT) != 0) {
			try (StringResultBlockWriter blockWriter = new StringResultBlockWriter();) {
				success = internal_runMQL(sourceMQL, parameters, blockWriter);
				// The result is built before the copy, so a failing stream write throws and the
				// caller never gets res.
				final MQLResult res = new MQLResult(success, blockWriter.getResult(), blockWriter.getError());
				if ((option & WRITE_OUTPUTSTREAM) != 0) {
					// The replayed block is closed here, which ends it on the stream before
					// returning.
					try (ResultBlockWriter rBlockWriter = _writer.getResultBlockWriter(null);) {
						copyResultAndError(blockWriter, rBlockWriter);
					}
				}
				return res;
			}


		} else if ((option & WRITE_OUTPUTSTREAM) != 0) {
			try (ResultBlockWriter rBlockWriter = _writer.getResultBlockWriter(null);) {
				success = internal_runMQL(sourceMQL, parameters, rBlockWriter);
			}

		} else { // DISABLE_ALL
			// Option 0, or any value without either bit, runs the code and discards all output;
			// only the success flag is kept.
			success = internal_runMQL(sourceMQL, parameters, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
		}

		return new MQLResult(success);

	}

	/**
	 * Executes a MQL procedure by its id. This method is equivalent to
	 * {@link #execute(ProcId, Map, short)} with
	 * {@link MQLServices#WRITE_OUTPUTSTREAM}.
	 * 
	 * @param procId
	 *            the "Program" name and the "version".
	 * @param parameters
	 *            The procedure parameters.
	 * @return the result of each command; empty unless the result is requested.
	 * @throws Exception
	 * 
	 */
	public ProcedureResult execute(ProcId procId, Map<String, String> parameters) throws Exception {
		return execute(procId, parameters, WRITE_OUTPUTSTREAM);
	}


	/**
	 * Executes a MQL procedure by its id.
	 * 
	 * @param procId
	 *            the "Program" name and the "version".
	 * @param parameters
	 *            The procedure parameters.
	 * 
	 * @param option
	 *            define the behavior of the execute method.
	 * 
	 *            Accepted values are:
	 *            <ul>
	 *            <li>{@link MQLServices#DISABLE_ALL}</li>
	 *            <code> Don't write output stream and don't generate result string</code>
	 *            <li>{@link MQLServices#WRITE_OUTPUTSTREAM}</li>
	 *            <code> Write output stream</code>
	 *            <li>{@link MQLServices#RETURN_RESULT}</li>
	 *            <code>Include result string in the returned object</code>
	 *            </ul>
	 *            These flags can be combined: <br>
	 *            <code>WRITE_OUTPUTSTREAM|RETURN_RESULT</code> writes the output
	 *            to the output stream and also returns the result.
	 * @return the result of each command and the global error when
	 *         {@link MQLServices#RETURN_RESULT} is set, otherwise an empty
	 *         result.
	 * @throws Exception
	 */
	public ProcedureResult execute(ProcId procId, Map<String, String> parameters, short option) throws Exception {
		LOGGER.debug("Running procedure [{}] with parameters: {}", procId, parameters);
		ProcedureResult procedureResult = new ProcedureResult();
		Script script = ScriptFactory.getScript(_context, procId.getName(), procId.getVersion());
		// Same flag order as the MQL execute. Without RETURN_RESULT the returned ProcedureResult
		// stays empty with a null global error.
		if ((option & RETURN_RESULT) != 0) {
			try (StringResponseWriter stringWriter = new StringResponseWriter();) {
				script.run(_context, parameters, stringWriter);
				if ((option & WRITE_OUTPUTSTREAM) != 0) { // write copy to outputstream
					// The copy is made before the results are read into memory, so an IOException
					// here aborts the call with no ProcedureResult.
					copy(stringWriter, _writer);
				}
				// write to memory
				for (StringResultBlockWriter blockWriter : (List<StringResultBlockWriter>) (List) stringWriter.getResultBlockWriters()) {
					// A script block has no success flag of its own, so success means no error
					// text was written to that block.
					final boolean success = blockWriter.getError() == null;
					final MQLResult mqlResult = new MQLResult(success, blockWriter.getResult(), blockWriter.getError());
					procedureResult.add(mqlResult);
				}
				procedureResult.setGlobalError(stringWriter.getGlobalError());
			}

		} else if ((option & WRITE_OUTPUTSTREAM) != 0) {
			script.run(_context, parameters, _writer);

		} else { // DISABLE_ALL
			script.run(_context, parameters, NullResponseWriter.NULL_RESPONSE_WRITER);
		}
		return procedureResult;
	}

	/**
	 * Copy the content from a {@link StringResponseWriter} to a
	 * {@link ResponseWriter}.
	 * 
	 * @param stringResponseWriter
	 *            The source ResponseWriter.
	 * @param destination
	 *            The destination ResponseWriter.
	 * @throws IOException
	 *             If the destination ResponseWriter throws an IOException.
	 */
	private void copy(StringResponseWriter stringResponseWriter, ResponseWriter destination) throws IOException {
		for (StringResultBlockWriter blockWriter : (List<StringResultBlockWriter>) (List) stringResponseWriter.getResultBlockWriters()) {
			// A new destination block is opened for each source block, keeping the same block
			// order and count on the destination.
			try (ResultBlockWriter rBlockWriter = destination.getResultBlockWriter(null);) {
				copyResultAndError(blockWriter, rBlockWriter);
			}
		}

		final String globalError = stringResponseWriter.getGlobalError();
		// Global error is only appended when present, so an empty destination stays without a
		// global error section.
		if (globalError != null) {
			destination.getGlobalErrorWriter().append(globalError);
		}

	}

	/**
	 * Execute MQL code. It is sent to the XMQL parser.
	 * 
	 * @param sourceMQL
	 *            The MQL code.
	 * @param parameters
	 *            The command parameters.
	 * @param resBlockWriter
	 *            The receiver of the results.
	 * @return Return true if everything went fine, false otherwise.
	 */
	private boolean internal_runMQL(final String sourceMQL, final List<String> parameters, final ResultBlockWriter resBlockWriter) {
		// Every failure becomes false plus error text in the block, and exceptions are never
		// rethrown, so callers only see the boolean.
		boolean success = false;
		try {
			success = XMQLParser.run(_context, sourceMQL, parameters, resBlockWriter);
		} catch (ParseException | TokenMgrError ex) {
			LOGGER.catching(ex);
			try (SubResponseWriter subWriter = resBlockWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT)) {
				subWriter.write("Incorrect MQL statement");
			} catch (IOException e) {
				LOGGER.catching(e);
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			
			// Other exceptions write their full stack trace as plain-text command error output.
			try (PrintWriter pw = new PrintWriter(resBlockWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT))) {
				e.printStackTrace(pw);
			} catch (Exception exc) {
				LOGGER.catching(exc);
			}
		}
		return success;
	}
	
	/**
	 * Copies the result and the error from a {@link StringResultBlockWriter} to
	 * a {@link ResultBlockWriter}.
	 * 
	 * @param stringBlockWriter
	 *            The source {@link StringResultBlockWriter}.
	 * @param destination
	 *            The destination {@link ResultBlockWriter}.
	 * @throws IOException
	 *             If the {@link ResultBlockWriter} throws an IOException.
	 */
	private void copyResultAndError(final StringResultBlockWriter stringBlockWriter,
			final ResultBlockWriter destination) throws IOException {
		// Each part keeps its own data type, and null parts are skipped, so the destination gets
		// no empty sections.
		final String result = stringBlockWriter.getResult();
		if (result != null) {
			try (SubResponseWriter subWriter = destination.getCmdOutputWriter(stringBlockWriter.getResultDataType())) {
				subWriter.write(result);
			}
		}
		final String error = stringBlockWriter.getError();
		if (error != null) {
			try (SubResponseWriter subWriter = destination.getCmdErrorWriter(stringBlockWriter.getErrorDataType())) {
				subWriter.write(error);
			}
		}
	}

	/**
	 * Initiate a new Matrix transaction.
	 * 
	 * @param isWriteOperation
	 *            True if it's a write operation.
	 * @throws MatrixException
	 *             If an error occurs while starting a new transaction.
	 */
	public void startTransaction(boolean isWriteOperation) throws MatrixException {
		// Transaction calls go straight to the shared Context, so they cover every execute run
		// through this instance.
		_context.start(isWriteOperation);
	}

	/**
	 * Commit the running transaction.
	 * 
	 * @throws MatrixException
	 *             If an error occurs while commiting the running transaction.
	 */
	public void commitTransaction() throws MatrixException {
		_context.commit();
	}

	/**
	 * Abort the running transaction.
	 * 
	 * @throws MatrixException
	 *             If an error occurs while aborting the running transaction.
	 */
	public void abortTransaction() throws MatrixException {
		_context.abort();
	}
}
