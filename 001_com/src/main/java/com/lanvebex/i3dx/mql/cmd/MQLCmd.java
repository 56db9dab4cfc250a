package com.lanvebex.i3dx.mql.cmd;

import com.lanvebex.enovia.db.MQLResultProcessor;
import com.lanvebex.enovia.db.MQLResultStream;
import com.lanvebex.i3dx.mql.output.NullResponseWriter;
import com.lanvebex.i3dx.mql.output.ResponseWriter.Type;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.apache.commons.io.output.WriterOutputStream;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * {@code MQLCmd} executes the provided mql statement.
 *
 */
public final class MQLCmd {

  private static final XLogger _logger = XLoggerFactory.getXLogger("xMQLEngine.MQLCmd"); //$NON-NLS-1$

  private Context _context;
  private ResultBlockWriter _writer;

  /**
   * execute the given statement
   * 
   * @param context
   *            user context
   * @param stmt
   *            mql statement to execute
   * @param writer
   *            output
   * @param abortOnError
   *            if true, a started update transaction is committed after
   *            command execution, otherwise the transaction is aborted
   * @param params
   *            list of parameters
   * @param outputFormat
   *            output format
   * @return true if success otherwise false
   * @throws IOException
   */
  public final static boolean execute(Context context, StringBuilder stmt, ResultBlockWriter writer,
      boolean abortOnError, List<String> params, Type outputFormat) throws IOException {
    // The StringBuilder is read once; later changes to it do not affect this run.
    return new MQLCmd(context, writer).execute(stmt.toString(), abortOnError, params, outputFormat);
  }

  public MQLCmd(Context context, ResultBlockWriter writer) {
    _context = context;
    _writer = writer;
  }

  /**
   * {@code MQLResponseHandler} a wrapper of an output writer which is compatible
   * with {@code MQLResultProcessor}.
   *
   */
  private static class MQLResponseHandler implements MQLResultProcessor, AutoCloseable {
    final OutputStream _os;

    MQLResponseHandler(Writer writer) {
      // Converts the raw result bytes to characters for the command output writer; close only
      // flushes and leaves the writer open.
      _os = new WriterOutputStream(writer);
    }

    @Override
    public boolean processChunk(Context context, byte[] bytes) throws MatrixException {
      try {
        _os.write(bytes);
        if (_logger.isTraceEnabled()) {
          // Logs the byte values, not decoded text, so trace output grows with each chunk.
          _logger.trace("chunk received: \"{}\"", Arrays.toString(bytes));
        }
        // Returning true tells the processor to keep sending chunks.
        return true;
      } catch (IOException e) {
        throw new MatrixException(e);
      }
    }

    @Override
    public void close() throws IOException {
      _os.flush();
    }
  }

  /**
   * executes the given statement
   * 
   * @param stmt
   *            mql statement to execute
   * @param abortOnError
   *            if true, a started update transaction is committed after
   *            command execution, otherwise the transaction is aborted
   * @param params
   *            list of parameters
   * @param outputFormat
   *            output format
   * @return true if success otherwise false
   * @throws IOException
   */
  public boolean execute(String stmt, boolean abortOnError, List<String> params, Type outputFormat)
      throws IOException {
    SubResponseWriter out;
    boolean res = true;
    boolean transactionStarted = false;
    long begin = System.currentTimeMillis();

    if (_logger.isDebugEnabled()) {
      String args = ""; //$NON-NLS-1$
      String separator = "#"; //$NON-NLS-1$
      // params must not be null when debug is on; each argument is followed by '#', e.g. [a, b]
      // gives "a#b#".
      for (String arg : params) {
        args += arg + separator;
      }

      _logger.debug("execute MQL = {}, parameters = {}", stmt, args);
    }

    try {
      // start the transaction
      if (!Transaction.isTransactionStarted(_context)) {
        transactionStarted = true;
        // abortOnError is passed as the isUpdate flag, so it also picks an update or a read
        // transaction.
        Transaction.start(_context, abortOnError, true, true, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
      }

      // execute command
      if ( _context.isLocal() ) { // local context
        // Local contexts stream results in chunks into the output writer; try-with-resources
        // flushes it even on failure.
        out = _writer.getCmdOutputWriter(outputFormat);
        try( MQLResponseHandler handler = new MQLResponseHandler(out)) {
          MQLResultStream.runCommand( _context, handler, false, false, stmt, params );
        }
        out.end();
        
      } else { // remote context
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(_context, stmt, params);

        // write the command results
        String results = mql.getResult();
        // Remote results arrive as one string, written only when not null; an empty string still
        // opens and ends an output block.
        if (results != null) {
          out = _writer.getCmdOutputWriter(outputFormat);
          out.write(results);
          out.end();
          
          _logger.trace("command result: \"{}\"", results );
        }
  
        // write errors
        String error = mql.getError();
        // A non-empty error text fails the call without throwing, so the transaction below still
        // ends normally.
        if (error != null && !error.isEmpty()) {
          try (SubResponseWriter err = _writer.getCmdErrorWriter(Type.PLAIN_TEXT)) {
            err.write(error);
          }
          res = false;
        }
      }

      long end = System.currentTimeMillis();

      _logger.debug("finished in {} ms", (end - begin));
    } catch (MatrixException e) {
      _logger.error("exception while executing mql command: {} with parameters {}", stmt, params);
      _logger.catching(e);

      res = false;
      try (SubResponseWriter err = _writer.getCmdErrorWriter(Type.PLAIN_TEXT)) {
        err.write(e.getMessage());
      }
    } finally {
      if (transactionStarted) {
        // Despite the name, true commits and false aborts, matching the parameter docs; this only
        // happens when this call opened the transaction.
        if (abortOnError) {
          Transaction.commit(_context, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
        } else {
          Transaction.abort(_context, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
        }
      }
    }
    return res;
  }
}
