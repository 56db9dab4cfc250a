/*
 * Script-facing object bound as mql, where each public call wraps one unit of work (an MQL
 * statement run by XMQLParser, or a transaction start, commit or abort) in a CmdRunnable and hands
 * it to executeRunnable. There the flags choose where output goes: a result block of the shared
 * response writer, a string buffer returned in a ResultStruct, or nowhere. Failures become error
 * text and a false success, not exceptions. A failure without DO_NOT_DIE sets _isAborting, after
 * which only abortTransaction still runs; every other call returns the aborting message at once.
 */
package com.lanvebex.i3dx.xmql.scripting;

import com.lanvebex.i3dx.xmql.engine.Transaction;
import com.lanvebex.i3dx.xmql.output.NullResponseWriter;
import com.lanvebex.i3dx.xmql.output.ResponseWriter;
import com.lanvebex.i3dx.xmql.output.ResultBlockWriter;
import com.lanvebex.i3dx.xmql.output.StringResultBlockWriter;
import com.lanvebex.i3dx.xmql.output.SubResponseWriter;
import com.lanvebex.i3dx.xmql.parser.ParseException;
import com.lanvebex.i3dx.xmql.parser.TokenMgrError;
import com.lanvebex.i3dx.xmql.parser.XMQLParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class JSXmql {

    /** Do not write the command output and error to the response. */
    public static final int SILENT        = 1;
    /** A failure of the command does not put the engine into aborting state. */
    public static final int DO_NOT_DIE    = 2;
    /** Also return output and error in a ResultStruct JS object. */
    public static final int RETURN_RESULT = 4;

    /**
     * Every command and transaction call on this object runs against this same context.
     */
    private final Context        _context;
    private final ResponseWriter _writer;
    /**
     * Set by executeRunnable after a failure that lacked DO_NOT_DIE, and checked there before each
     * later call.
     */
    private       boolean        _isAborting = false;

    //--------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger("jsmql");

    //--------------------------------------------------------------------------

    private interface CmdRunnable {
        /**
         * Returns whether the command succeeded; its output and error go to the block writer that
         * executeRunnable picked from the flags.
         */
        public boolean run(ResultBlockWriter writer) throws Exception;
    }

    /** An abort still runs in aborting state, so the failed work can be rolled back. */
    private interface AbortRunnable extends CmdRunnable {
    }

    /**
     * Returned to the script: result and error are filled only with RETURN_RESULT, except when a
     * call is refused in aborting state, where error carries the aborting message and success
     * stays false.
     */
    public class ResultStruct {

        public boolean success = false;
        public String  result  = null;
        public String  error   = null;

    }

    //--------------------------------------------------------------------------

    public JSXmql(Context context, ResponseWriter writer) {
        _context = context;
        _writer  = writer;
    }

    //--------------------------------------------------------------------------

    private boolean executeRunnable_noException(CmdRunnable callable, ResultBlockWriter resultBlockWriter) {
        // Exceptions and TokenMgrError never leave this method: parse and token errors write the
        // fixed text "Incorrect MQL statement" to the command's error stream, any other exception
        // writes its stack trace there, and each case returns false, so callers see a failure only
        // through the return value.
        try {
            return callable.run(resultBlockWriter);
        } catch (ParseException pe) {
            pe.printStackTrace();
            try (SubResponseWriter rw = resultBlockWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT)) {
                rw.write("Incorrect MQL statement");
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            return false;
        } catch(TokenMgrError tme) {
            tme.printStackTrace();
            try (SubResponseWriter rw = resultBlockWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT)) {
                rw.write("Incorrect MQL statement");
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping the error writer in a PrintWriter lets printStackTrace write into it, and
            // closing the PrintWriter closes the error writer too.
            try (PrintWriter pw = new PrintWriter(resultBlockWriter.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT))) {
                e.printStackTrace(pw);
            } catch(Exception ee) {
                ee.printStackTrace();
            }
            return false;
        }
    }

    //--------------------------------------------------------------------------

    private ResultStruct executeRunnable(String name, Integer flags, CmdRunnable callable) throws Exception {
        ResultStruct res = new ResultStruct();
        // Null flags mean none of the three options: output goes to a block named name, and a
        // failure makes the engine abort.
        if ( flags == null ) {
            flags = 0;
        }
        // In aborting state the command is not run and the aborting message is returned; only an
        // abort still runs.
        if ( _isAborting && !(callable instanceof AbortRunnable) ) {
            res.success = false;
            res.error   = "JS MQL engine aborting because of previous error.";
            return res;
        }
        // Example: flags 5 (RETURN_RESULT and SILENT) captures output and error in the string
        // writer and returns them, with nothing written to the response; flags 4 returns them and
        // also copies them into a block named name.
        if ((flags & RETURN_RESULT) != 0) {
            try ( StringResultBlockWriter srbw = new StringResultBlockWriter() ) {
                res.success = executeRunnable_noException(callable, srbw);
                res.result  = srbw.getResult();
                res.error   = srbw.getError();
                if ((flags & SILENT) == 0) {
                    try (ResultBlockWriter rbw = _writer.getResultBlockWriter(name)) {
                        copyResultAndError(srbw, rbw);
                    }
                }
            } // OF try ( StringResultBlockWriter srbw = new StringResultBlockWriter() ) {
        } else {
            // SILENT alone sends everything to the null block writer, so only the success value is
            // kept.
            if ((flags & SILENT) != 0) {
                res.success = executeRunnable_noException(callable, NullResponseWriter.NULL_RESPONSE_BLOCK_WRITER);
            } else {
                try (ResultBlockWriter rbw = _writer.getResultBlockWriter(name) ) {
                    res.success = executeRunnable_noException(callable, rbw);
                }
            }
        }
        // A failure is sticky: later commands are not run, and _isAborting is never reset on this
        // instance.
        if ( !res.success && ((flags & DO_NOT_DIE) == 0) ) {
            _isAborting = true;
        }
        return res;
    }

    //--------------------------------------------------------------------------

    private void copyResultAndError(StringResultBlockWriter src, ResultBlockWriter dest) throws IOException {
        // Each of result and error is copied with the data type the string writer recorded for it;
        // a null one opens no stream in the destination block.
        String result = src.getResult();
        if ( result != null ) {
            try (SubResponseWriter rw = dest.getCmdOutputWriter(src.getResultDataType())) {
                rw.write(result);
            }
        }
        String error = src.getError();
        if ( error != null ) {
            try (SubResponseWriter rw = dest.getCmdErrorWriter(src.getErrorDataType())) {
                rw.write(error);
            }
        }
    }

    //--------------------------------------------------------------------------

    public ResultStruct execute(String name, final String mql, final List<String> parameters) throws Exception {
        // Null flags: output goes to the response under name, and a failure makes the engine
        // abort.
        return execute(name, mql, parameters, null);
    }

    //--------------------------------------------------------------------------

    public ResultStruct execute(String name, final String mql, final List<String> parameters, Integer flags) throws Exception {
        // The statement and its parameter list go to XMQLParser.run with this object's context;
        // the list is only walked here to build the FINE log line.
        return executeRunnable(name, flags, new CmdRunnable() {
            @Override
            public boolean run(ResultBlockWriter writer) throws IOException, ParseException {
                if ( LOGGER.isLoggable(Level.FINE) ) {
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    for ( String s: parameters ) {
                        if ( first ) {
                            first = false;
                        } else {
                            sb.append(", ");
                        }
                        sb.append(s);
                    }
                    // Parameters appear joined by ", ", e.g. [a, b].
                    LOGGER.log(Level.FINE, "execute MQL2 = {0}, parameters = [{1}]", new String[] { mql, sb.toString() });
                }
                return XMQLParser.run(_context, mql, parameters, writer);
            }
        });
    }

    //--------------------------------------------------------------------------

    public ResultStruct startTransaction(Boolean updateSafeFlag) throws Exception {
        return startTransaction(updateSafeFlag, null);
    }

    //--------------------------------------------------------------------------

    public ResultStruct startTransaction(Boolean updateSafeFlag, Integer flags) throws Exception {
        // A null flag counts as false.
        final boolean updateSafe = ( updateSafeFlag == null ? false : updateSafeFlag.booleanValue() );
        return executeRunnable(null, flags, new CmdRunnable() {
            @Override
            public boolean run(ResultBlockWriter writer) throws IOException {
                return Transaction.start(_context, updateSafe, false, false, writer);
            }
        });
    }

    //--------------------------------------------------------------------------

    public ResultStruct commitTransaction() throws Exception {
        return commitTransaction(null);
    }

    //--------------------------------------------------------------------------

    public ResultStruct commitTransaction(Integer flags) throws Exception {
        return executeRunnable(null, flags, new CmdRunnable() {
            @Override
            public boolean run(ResultBlockWriter writer) throws IOException {
                return Transaction.commit(_context, writer);
            }
        });
    }

    //--------------------------------------------------------------------------

    public ResultStruct abortTransaction() throws Exception {
        return abortTransaction(null);
    }

    //--------------------------------------------------------------------------

    public ResultStruct abortTransaction(Integer flags) throws Exception {
        // Being an AbortRunnable lets this call through executeRunnable's aborting check, so a
        // failed transaction can still be rolled back.
        return executeRunnable(null, flags, new AbortRunnable() {
            @Override
            public boolean run(ResultBlockWriter writer) throws IOException {
                return Transaction.abort(_context, writer);
            }
        });
    }

    //--------------------------------------------------------------------------

}
