/*
 * Streams a JSON reply straight to the output stream as calls arrive, without building it in
 * memory, and tracks its position in the document with one State value. startReply writes the
 * header. Each getResultBlockWriter call opens one object in the result array, and that block's
 * output and error writers fill its fields. close writes the footer with the elapsed time. Only
 * one sub-writer is live at a time, and asking for a new one ends the current one so its string
 * gets its closing quote. A global error writer writes the footer early and ends the reply itself.
 */
package com.lanvebex.i3dx.xmql.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * A json response writer for the xMQLEngine
 * {
 *     "xmql_response": {
 *         "version": "1.0",
 *         "body": {
 *            "result": [
 *                {
 *                    "label": <label>, // optional
 *                    "output": <cmd_output>, // optional
 *                    "error": <cmd_error> // optional
 *                },
 *                ...
 *            ]
 *         },
 *         "footer": {
 *             "elapsed_ms": <execution_time_in_ms>
 *         }
 *     }
 * }
 * or
 * {
 *     "xmql_response": {
 *         "version": "1.0",
 *         "body": {
 *            "result": [
 *                {
 *                    "label": <label>, // optional
 *                    "output": <cmd_output>, // optional
 *                    "error": <cmd_error> // optional
 *                },
 *                ...
 *            ]
 *         },
 *         "footer": {
 *             "elapsed_ms": <execution_time_in_ms>,
 *             "global error": <global_error>
 *         }
 *     }
 * }
 */
public class JsonResponseWriter implements ResponseWriter {

    private static final String VERSION = "1.0";

    public static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Opens the outer object, xmql_response and body, then the result array;
     * CLOSE_BODY_OPEN_FOOTER later closes the array and body, and the final "}}}" closes footer,
     * xmql_response and the outer object.
     */
    private static final byte[] OPEN_STRING
            = ("{\"xmql_response\": {\"version\": \"" + VERSION + "\", \"body\": {\"result\": [").getBytes(CHARSET);

    private static final byte[] OPEN_BRACE
            = "{".getBytes(CHARSET);

    private static final byte[] CLOSE_BRACE
            = "}".getBytes(CHARSET);

    private static final byte[] CLOSE_TRIPLE_BRACE
            = "}}}".getBytes(CHARSET);

    private static final byte[] START_LABEL
            = "\"label\": \"".getBytes(CHARSET);

    private static final byte[] START_OUTPUT
            = "\"output\": \"".getBytes(CHARSET);

    private static final byte[] START_ERROR
            = "\"error\": \"".getBytes(CHARSET);

    /**
     * Closes the result array and body and opens the footer, leaving the elapsed-time number to be
     * written right after it.
     */
    private static final byte[] CLOSE_BODY_OPEN_FOOTER
            = "]}, \"footer\": {\"elapsed_ms\": ".getBytes(CHARSET);

    /**
     * Written instead of closing the footer, so the global error becomes a second footer field
     * next to elapsed_ms.
     */
    private static final byte[] OPEN_GLOBAL_ERROR
            = ", \"global error\": \"".getBytes(CHARSET);

    private static final byte[] COMMA
            = ", ".getBytes(CHARSET);

    private static final byte[] DQUOTE
            = "\"".getBytes(CHARSET);

    /**
     * Quote and backslash get a backslash in front; buildEscapeWriter turns control chars into \n
     * or unicode escapes.
     */
    private static final char[] CHARS_TO_ESCAPE = {'"', '\\'};

    /**
     * Build a new writer that outputs to os in UTF-8
     *
     * @param os Output stream to write the json in
     */
    public JsonResponseWriter(final OutputStream os) {
        _os = os;
        _currentState = State.NOT_STARTED;
        // Elapsed time in the footer is counted from construction, not from startReply.
        _startTime = System.currentTimeMillis();
        // Escaped text goes through this buffered writer while the fixed JSON pieces go straight
        // to _os, so it has to be flushed before any raw bytes follow the text.
        _osWriter = new OutputStreamWriter(os, CHARSET);
    }

    /**
     * Begin the reply. Must be called first.
     *
     * @throws IOException
     */
    public void startReply() throws IOException {
        // Allowed once and only first; getGlobalErrorWriter calls it itself when nothing has been
        // written yet.
        if (_currentState != State.NOT_STARTED) {
            throw new IOException("startReply called while state == " + _currentState);
        }
        _os.write(OPEN_STRING);
        _currentState = State.IN_BODY_NO_CMD;
    }

    /**
     * Close any pending block
     *
     * @throws java.io.IOException
     */
    public void close() throws IOException {
        // Closing works only between blocks or after a global error has ended. An open block, a
        // live global error writer or a reply never started makes it throw, and a second close
        // does nothing.
        switch (_currentState) {
            case IN_BODY_AFTER_CMD:
            case IN_BODY_NO_CMD:
                // all is OK
                closeBodyStartFooterWithExecTime();
                _os.write(CLOSE_TRIPLE_BRACE);
                _currentState = State.ENDED;
                break;
            case ENDED: // we're OK
                break;
            default: // not in valid state
                throw new IOException("end called while state == " + _currentState);
        }
    }

    /**
     * Get a writer to write a global error message that is not associated to a
     * cmdBlock. After calling this method no more cmdBlock can be created.
     */
    public SubResponseWriter getGlobalErrorWriter() throws IOException {
        // Ending the current sub-writer first gives any open output or error string its closing
        // quote before the state is checked.
        endCurrentWriter();

        // A global error is accepted only before the first result block; once a block has been
        // opened the state has left IN_BODY_NO_CMD and this throws.
        if (_currentState == State.NOT_STARTED) {
            startReply();
        } else if (_currentState != State.IN_BODY_NO_CMD) {
            throw new IOException("getGlobalErrorWriter called while state == " + _currentState);
        }

        // The footer and elapsed time are written now, so the time does not include writing the
        // error text.
        closeBodyStartFooterWithExecTime();
        _os.write(OPEN_GLOBAL_ERROR);

        _currentState = State.IN_GLOBAL_ERROR;

        return new RegisteredWriter(buildEscapeWriter(ResponseWriter.Type.PLAIN_TEXT)) {

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                checkPermissionToWrite();

                // Writes are also refused once the reply has ended, for example after end has
                // written the closing braces.
                if (_currentState != State.IN_GLOBAL_ERROR) {
                    throw new IOException("Cannot write while state == " + _currentState);
                }

                super.write(cbuf, off, len);
            }

            @Override
            public void end() throws IOException {
                // release flushes the buffered escaped text first so the closing quote lands after
                // it; an error text boom ends the reply with , "global error": "boom"}}}.
                release();

                _os.write(DQUOTE);
                _os.write(CLOSE_TRIPLE_BRACE);
                _currentState = State.ENDED;
            }
        };
    }

    private void closeBodyStartFooterWithExecTime() throws IOException {
        _os.write(CLOSE_BODY_OPEN_FOOTER);

        long needed = System.currentTimeMillis() - _startTime;
        _os.write(Long.toString(needed).getBytes());
    }

    /**
     * Two escaping layers wrap the buffered stream writer: this override handles characters below
     * 0x20, and the EscapeWriter it extends puts a backslash before each quote and backslash.
     */
    private Writer buildEscapeWriter(ResponseWriter.Type type) {
        return new EscapeWriter(_osWriter, CHARS_TO_ESCAPE) {

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                int lastOff = off;
                for (int i = off; i < off + len; ++i) {
                    if (cbuf[i] < 0x20) {
                        super.write(cbuf, lastOff, i - lastOff);
                        _osWriter.write(cbuf[i] == '\n' ? "\\n" : String.format("\\u%04x", (int) cbuf[i]));
                        lastOff = i + 1;
                    }
                }
                // The run after the last control char, possibly empty, still goes through quote
                // escaping.
                super.write(cbuf, lastOff, off + len - lastOff);
            }
        };

    }

    /**
     * Every writer method checks this before writing and moves it forward. Within a block the
     * order is IN_CMD or IN_CMD_AFTER_LABEL, then optionally IN_CMD_OUTPUT and
     * IN_CMD_AFTER_OUTPUT, then optionally IN_CMD_ERR and IN_CMD_AFTER_ERR.
     */
    private enum State {

        NOT_STARTED,
        IN_BODY_NO_CMD,
        IN_CMD,
        IN_CMD_AFTER_LABEL,
        IN_CMD_OUTPUT,
        IN_CMD_AFTER_OUTPUT,
        IN_CMD_ERR,
        IN_CMD_AFTER_ERR,
        IN_BODY_AFTER_CMD,
        IN_GLOBAL_ERROR,
        ENDED
    }

    /**
     * Building one ends whichever writer was current and makes the new one current, so at most one
     * field string is open at a time.
     */
    abstract private class RegisteredWriter extends SubResponseWriter {

        protected RegisteredWriter(Writer writer) throws IOException {
            super(writer);
            endCurrentWriter();
            _currentWriter = this;
        }

        protected void checkPermissionToWrite() throws IOException {
            if (_ended) {
                throw new IOException("Trying to write on closed writer");
            }

            if (_currentWriter != this) {
                throw new IOException("Trying to write on released writer");
            }
        }

        /**
         * Returns true only for the writer that was still current, so the block writers' end
         * methods write their closing quote at most once; a second end, or an end after being
         * replaced, changes nothing there.
         */
        protected boolean release() throws IOException {
            flush();
            _ended = true;

            if (_currentWriter == this) {
                _currentWriter = null;
                return true;
            } else {
                return false;
            }
        }

        private boolean _ended = false;
    }

    private void endCurrentWriter() throws IOException {
        if (_currentWriter != null) {
            _currentWriter.end();
        }
    }
    /**
     * The open result block, if any; getResultBlockWriter refuses to open another until this one
     * is closed and reset to null.
     */
    private JsonResultBlockWriter _rbWriter = null;

    /**
     * Implementation of ResultBlockWriter for json
     */
    private class JsonResultBlockWriter implements ResultBlockWriter {

        @Override
        public void close() throws Exception {
            // Ending the current sub-writer first closes an open output or error string, so the
            // state reaches one of the states accepted below.
            endCurrentWriter();

            switch (_currentState) {
                case IN_CMD:
                case IN_CMD_AFTER_LABEL:
                case IN_CMD_AFTER_OUTPUT:
                case IN_CMD_AFTER_ERR:
                    // state is OK
                    break;
                default:
                    throw new IOException("endCmd called while state == " + _currentState);
            }

            _os.write(CLOSE_BRACE);
            _currentState = State.IN_BODY_AFTER_CMD;
            _rbWriter = null;
        }

        @Override
        public SubResponseWriter getCmdErrorWriter(final ResponseWriter.Type type) throws IOException {
            endCurrentWriter();

            Writer writer = buildEscapeWriter(type);

            return new RegisteredWriter(writer) {

                public void write(char[] cbuf, int off, int len) throws IOException {
                    checkPermissionToWrite();

                    // The error field opens on the first write only, so an error writer that is
                    // never written to adds nothing. A comma is needed when a label or output came
                    // before it, and an output still open gets its quote closed first.
                    switch (_currentState) {
                        case IN_CMD_OUTPUT:
                            // close output
                            _os.write(DQUOTE);
                            // fall through
                        case IN_CMD_AFTER_LABEL:
                        case IN_CMD_AFTER_OUTPUT:
                            _os.write(COMMA);
                            // fall through
                        case IN_CMD:
                            _os.write(START_ERROR);
                            _currentState = State.IN_CMD_ERR;
                            break;
                        case IN_CMD_ERR:
                            // NOP: we're just appending
                            break;
                        // Writing after an earlier error writer has ended, or after the block is
                        // closed, lands here and throws.
                        default:
                            throw new IOException("writing cmd error called while state == " + _currentState);
                    }
                    super.write(cbuf, off, len);
                }

                public void end() throws IOException {
                    // Only a field that was actually opened gets its closing quote; an unused
                    // writer leaves the state as it was.
                    if (release()) {
                        if (_currentState == State.IN_CMD_ERR) {
                            _os.write(DQUOTE);
                            _currentState = State.IN_CMD_AFTER_ERR;
                        }
                    }
                }
            };
        }

        @Override
        public SubResponseWriter getCmdOutputWriter(final ResponseWriter.Type type) throws IOException {
            endCurrentWriter();

            Writer writer = buildEscapeWriter(type);

            return new RegisteredWriter(writer) {

                public void write(char[] cbuf, int off, int len) throws IOException {
                    checkPermissionToWrite();

                    // Output is accepted only while the block has neither an output nor an error
                    // field, so it always comes before the error.
                    switch (_currentState) {
                        case IN_CMD_AFTER_LABEL:
                            _os.write(COMMA);
                            // fall through
                        case IN_CMD:
                            _os.write(START_OUTPUT);
                            _currentState = State.IN_CMD_OUTPUT;
                            break;
                        case IN_CMD_OUTPUT:
                            // NOP: we're just appending
                            break;
                        default:
                            throw new IOException("writing cmd output while state == " + _currentState);
                    }
                    super.write(cbuf, off, len);
                }

                public void end() throws IOException {
                    if (release()) {
                        if (_currentState == State.IN_CMD_OUTPUT) {
                            _os.write(DQUOTE);
                            _currentState = State.IN_CMD_AFTER_OUTPUT;
                        }
                    }
                }
            };
        }
    }
    private SubResponseWriter _currentWriter = null;

    /**
     * For example, label x with output hi gives {"label": "x", "output": "hi"}, and the next block
     * is prefixed with a comma.
     */
    @Override
    public ResultBlockWriter getResultBlockWriter(String label) throws IOException {
        if (_rbWriter != null) {
            throw new IOException("getResultBlockWriter called while _rbWriter != null");
        }

        // A comma separates this block from the one before; the first block after the header needs
        // none.
        switch (_currentState) {
            case IN_BODY_AFTER_CMD:
                _os.write(COMMA);
                // fall through
            case IN_BODY_NO_CMD:
                // state is OK
                break;
            default:
                throw new IOException("getResultBlockWriter called while state == " + _currentState);
        }

        // Write new seg
        _os.write(OPEN_BRACE);

        // A label a"b is written as "label": "a\"b"; with no label the block starts with no field
        // and needs no comma before its first one.
        if (label != null) {
            _os.write(START_LABEL);
            // The label is escaped like other text, so quotes in it keep the JSON valid.
            Writer labelWriter = buildEscapeWriter(ResponseWriter.Type.PLAIN_TEXT);
            labelWriter.write(label);
            // Flushing pushes the escaped label out of the buffered stream writer before the
            // closing quote goes directly to _os.
            labelWriter.flush();
            _os.write(DQUOTE);
            _currentState = State.IN_CMD_AFTER_LABEL;
        } else {
            _currentState = State.IN_CMD;
        }

        _rbWriter = new JsonResultBlockWriter();
        return _rbWriter;
    }

    private final long _startTime;

    private final OutputStream _os;

    private final Writer _osWriter;

    private State _currentState;

}
