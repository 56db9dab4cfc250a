/*
 * Streams a JSON response envelope to an OutputStream: an xmql_response object with a version, a
 * body.result array of per-command objects (optional label, output, error), and a footer with the
 * elapsed milliseconds and, in some cases, a global error string. One _currentState value tracks
 * the position in the document, and every call checks it and throws IOException when it comes out
 * of order. Fixed framing goes as UTF-8 bytes straight to _os, while content goes through
 * _osWriter. That content is escaped by JSONEscapeWriter unless its type is JSON. The expected
 * order is startReply, then for each command getResultBlockWriter, its output and error writers
 * and the block's close, then close or getGlobalErrorWriter.
 */
package com.lanvebex.i3dx.mql.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class JsonResponseWriter implements ResponseWriter {
    private static final String VERSION = "1.0";
    public static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Opens the root, xmql_response and body objects and the result array. CLOSE_BODY_OPEN_FOOTER
     * later closes the array and body, and CLOSE_TRIPLE_BRACE closes the footer, xmql_response and
     * root.
     */
    private static final byte[] OPEN_STRING = ("{\"xmql_response\": {" + "\"version\": \"" + VERSION + "\", "
            + "\"body\": {\"result\": [")
                    .getBytes(CHARSET);
    private static final byte[] OPEN_BRACE = "{".getBytes(CHARSET);
    private static final byte[] CLOSE_BRACE = "}".getBytes(CHARSET);
    private static final byte[] CLOSE_TRIPLE_BRACE = "}}}".getBytes(CHARSET);
    private static final byte[] START_LABEL = "\"label\": \"".getBytes(CHARSET);
    private static final byte[] START_OUTPUT = "\"output\": ".getBytes(CHARSET);
    private static final byte[] START_ERROR = "\"error\": ".getBytes(CHARSET);
    private static final byte[] CLOSE_BODY_OPEN_FOOTER = "]}, \"footer\": {\"elapsed_ms\": ".getBytes(CHARSET);
    private static final byte[] OPEN_GLOBAL_ERROR = ", \"global error\": \"".getBytes(CHARSET);
    private static final byte[] COMMA = ", ".getBytes(CHARSET);
    private static final byte[] DQUOTE = "\"".getBytes(CHARSET);

    private final OutputStream _os;
    private State _currentState;
    private final long _startTime;

    /**
     * Each public call checks this value and throws when called out of order. ENDED is reached
     * only through close or through the global error writer's end.
     */
    private enum State {
        // At the beginning.
        NOT_STARTED,
        // In a block of result, without command
        IN_BODY_NO_CMD,
        // In a command
        IN_CMD,
        // In a command after the label
        IN_CMD_AFTER_LABEL,
        // In a command after some output.
        IN_CMD_OUTPUT,
        // In a command after json-formatted output
        IN_CMD_JSON_OUTPUT,
        // In a command after the output has been ended.
        IN_CMD_AFTER_OUTPUT,
        // In a command after some error.
        IN_CMD_ERR,
        // In a command after some json-formatted error
        IN_CMD_JSON_ERR,
        // In a command after the error has been ended.
        IN_CMD_AFTER_ERR,
        // In a block of result, after a command
        IN_BODY_AFTER_CMD,
        // In a global error
        IN_GLOBAL_ERROR,
        // Base document has been outputted, and the writer is closed.
        ENDED
    }

    /**
     * Has no fields of its own; it reads and moves the outer _currentState and writes to the outer
     * _os.
     */
    private class JsonResultBlockWriter implements ResultBlockWriter {

        @Override
        public SubResponseWriter getCmdOutputWriter(final Type type) throws IOException {
            // Ends a previous output or error writer first, so its closing quote is written before
            // this writer's key.
            endCurrentWriter();
            final Writer writer = buildEscapeWriter(type);
            return new RegisteredWriter(writer) {
                @Override
                public void end() throws IOException {
                    if (release()) {
                        // The closing quote is written only if this writer actually wrote. A
                        // writer that never wrote leaves the state unchanged, so no output key
                        // appears. JSON content is written without quotes.
                        if (_currentState.equals(State.IN_CMD_OUTPUT) || _currentState.equals(State.IN_CMD_JSON_OUTPUT)) {
                            if (!Type.JSON.equals(type)) {
                                _os.write(DQUOTE);
                            }
                            _currentState = State.IN_CMD_AFTER_OUTPUT;
                        }
                    }
                }

                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    checkPermissionToWrite();
                    // The key is written lazily on the first write. With label "x" and text hi,
                    // this writes , "output": " then hi, and end adds the closing quote: {"label":
                    // "x", "output": "hi". After a label, the comma falls through to the key code.
                    // Later writes only pass text through.
                    switch (_currentState) {
                    case IN_CMD_AFTER_LABEL:
                        _os.write(COMMA);
                    case IN_CMD:
                        _os.write(START_OUTPUT);
                        if (Type.JSON.equals(type)) {
                            _currentState = State.IN_CMD_JSON_OUTPUT;
                        }
                        else {
                            _os.write(DQUOTE);
                            _currentState = State.IN_CMD_OUTPUT;
                        }
                        break;
                    case IN_CMD_OUTPUT:
                    case IN_CMD_JSON_OUTPUT:
                        break;
                    default:
                        throw new IOException("writing cmd output while state == " + _currentState);
                    }
                    super.write(cbuf, off, len);
                }
            };
        }

        @Override
        public SubResponseWriter getCmdErrorWriter(final Type type) throws IOException {
            endCurrentWriter();
            final Writer writer = buildEscapeWriter(type);
            return new RegisteredWriter(writer) {
                @Override
                public void end() throws IOException {
                    if (release()) {
                        if (_currentState.equals(State.IN_CMD_ERR) || _currentState.equals(State.IN_CMD_JSON_ERR)) {
                            if (!Type.JSON.equals(type)) {
                                _os.write(DQUOTE);
                            }
                            _currentState = State.IN_CMD_AFTER_ERR;
                        }
                    }
                }

                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    checkPermissionToWrite();
                    // Uses the same lazy key as output, but may follow output. An open text output
                    // string is first closed with a quote, then a comma separates it from any
                    // earlier member, then the error key follows, each case falling through to the
                    // next.
                    switch (_currentState) {
                    case IN_CMD_OUTPUT:
                        _os.write(DQUOTE);
                    case IN_CMD_AFTER_LABEL:
                    case IN_CMD_AFTER_OUTPUT:
                    case IN_CMD_JSON_OUTPUT:
                        _os.write(COMMA);
                    case IN_CMD:
                        _os.write(START_ERROR);
                        if (Type.JSON.equals(type)) {
                            _currentState = State.IN_CMD_JSON_ERR;
                        }
                        else {
                            _os.write(DQUOTE);
                            _currentState = State.IN_CMD_ERR;
                        }
                        break;
                    case IN_CMD_ERR:
                    case IN_CMD_JSON_ERR:
                        break;
                    default:
                        throw new IOException("writing cmd error called while state == " + _currentState);
                    }
                    super.write(cbuf, off, len);
                }
            };
        }

        @Override
        public void close() throws IOException {
            // Ending the live sub-writer first turns IN_CMD_OUTPUT or IN_CMD_ERR into an AFTER
            // state, so only the states below remain valid here.
            endCurrentWriter();

            switch (_currentState) {
            case IN_CMD:
            case IN_CMD_AFTER_LABEL:
            case IN_CMD_AFTER_OUTPUT:
            case IN_CMD_AFTER_ERR:
                _os.write(CLOSE_BRACE);
                _currentState = State.IN_BODY_AFTER_CMD;
                break;
            default:
                throw new IOException("endCmd called while state == " + _currentState);
            }

            // Clears the outer slot so that getResultBlockWriter accepts the next block.
            _rbWriter = null;
        }
    }

    /**
     * The one open result block. While it is non-null, getResultBlockWriter throws.
     */
    private JsonResultBlockWriter _rbWriter = null;

    public JsonResponseWriter(OutputStream os) {
        _os = os;
        _currentState = State.NOT_STARTED;
        _startTime = System.currentTimeMillis();
        // Wraps the same stream as _os. Text buffered here must be flushed before framing bytes go
        // to _os directly; release and writeEscaped's close do this.
        _osWriter = new OutputStreamWriter(os, CHARSET);
    }

    @Override
    public void startReply() throws IOException {
        if (_currentState != State.NOT_STARTED) {
            throw new IOException("startReply called while state == " + _currentState);
        }

        _os.write(OPEN_STRING);
        _currentState = State.IN_BODY_NO_CMD;
    }

    /**
     * Valid only between blocks; an open block makes it throw. With 42 ms elapsed, it appends ]},
     * "footer": {"elapsed_ms": 42}}}. A repeated call in ENDED does nothing.
     */
    public void close() throws IOException {
        switch (_currentState) {
        case IN_BODY_NO_CMD:
        case IN_BODY_AFTER_CMD:
            closeBodyStartFooterWithExecTime();
            _os.write(CLOSE_TRIPLE_BRACE);
            _currentState = State.ENDED;
            break;
        case ENDED:
            break;
        default:
            throw new IOException("end called while state == " + _currentState);
        }
    }

    /**
     * Registers itself as _currentWriter when constructed, ending whichever writer was live, so at
     * most one sub-writer writes at a time.
     */
    private abstract class RegisteredWriter extends SubResponseWriter {
        protected RegisteredWriter(Writer writer) throws IOException {
            super(writer);
            endCurrentWriter();
            _currentWriter = this;
        }

        private boolean _ended = false;

        protected void checkPermissionToWrite() throws IOException {
            if (_ended) {
                throw new IOException("Trying to write on closed writer");
            }
            // A writer replaced by a newer one was already ended by it, so its text would land in
            // the wrong place.
            if (_currentWriter != RegisteredWriter.this) {
                throw new IOException("Trying to write on released writer");
            }
        }

        /**
         * 
         * @return <code>true</code> when used to write and we can switch the
         *         state, <code>false</code> otherwise.
         */
        protected boolean release() throws IOException {
            // Flushes first so that buffered text reaches the stream before the caller writes
            // closing bytes. Returns true only for the first release while the writer is still
            // current. A later end, such as close after being replaced, gets false and writes
            // nothing twice.
            flush();
            _ended = true;
            // if _currentWriter isn't this, it is has already been removed.
            if (_currentWriter == RegisteredWriter.this) {
                _currentWriter = null;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * The live sub-writer, or null. RegisteredWriter's constructor sets it and release clears it.
     */
    private SubResponseWriter _currentWriter = null;

    private void endCurrentWriter() throws IOException {
        if (_currentWriter != null) {
            _currentWriter.end();
        }
    }

    private void endCurrentResultBlockWriter() throws IOException {
        if (_rbWriter != null) {
            _rbWriter.close();
            _rbWriter = null;
        }
    }

    @Override
    public SubResponseWriter getGlobalErrorWriter() throws IOException {
        // Closes any open block first, which writes its brace, so a global error can follow any
        // point between commands.
        endCurrentResultBlockWriter();

        switch (_currentState) {
        case NOT_STARTED:
            // Falls through: a global error before startReply first writes the opening envelope.
            startReply();
        case IN_BODY_NO_CMD:
        case IN_BODY_AFTER_CMD:
            break;
        default:
            throw new IOException("getGlobalErrorWriter called while state == " + _currentState);
        }

        // The error sits in the footer next to elapsed_ms: ]}, "footer": {"elapsed_ms": 42,
        // "global error": "text"}}}.
        closeBodyStartFooterWithExecTime();
        _os.write(OPEN_GLOBAL_ERROR);
        _currentState = State.IN_GLOBAL_ERROR;

        return new RegisteredWriter(buildEscapeWriter(Type.PLAIN_TEXT)) {
            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                checkPermissionToWrite();
                if (_currentState != State.IN_GLOBAL_ERROR) {
                    throw new IOException("Cannot write while state == " + _currentState);
                }
                super.write(cbuf, off, len);
            }

            @Override
            public void end() throws IOException {
                // The ENDED check, not release's result, keeps the closing quote and braces from
                // being written twice.
                this.release();
                if (!State.ENDED.equals(_currentState)) {
                    _os.write(DQUOTE);
                    _os.write(CLOSE_TRIPLE_BRACE);
                    _currentState = State.ENDED;
                }
            }
        };
    }

    private void closeBodyStartFooterWithExecTime() throws IOException {
        _os.write(CLOSE_BODY_OPEN_FOOTER);
        // Measured from construction, not from startReply.
        long elapsedMS = System.currentTimeMillis() - _startTime;
        _os.write(Long.toString(elapsedMS).getBytes());
    }

    private final Writer _osWriter;

    /**
     * JSON content goes out unescaped and must already be valid JSON. Plain text and TCL content
     * is escaped into a JSON string.
     */
    private Writer buildEscapeWriter(Type type) {
        if (Type.JSON.equals(type)) {
            return _osWriter;
        }
        else {
            return new JSONEscapeWriter(_osWriter);
        }
    }

    /** Write the json-escaped value of a string. */
    private void writeEscaped(String value) throws IOException {
        // Closing the escape writer only flushes _osWriter and leaves it open, so the label
        // reaches the stream before the closing quote byte.
        try (JSONEscapeWriter jsonWriter = new JSONEscapeWriter(_osWriter)) {
            jsonWriter.write(value);
        }
    }

    @Override
    public ResultBlockWriter getResultBlockWriter(String label) throws IOException {
        if (_rbWriter != null) {
            throw new IOException("getResultBlockWriter called while _rbWriter != null");
        }

        // A comma is written only after an earlier block. A null label leaves out the label key
        // and starts in IN_CMD.
        switch (_currentState) {
        case IN_BODY_AFTER_CMD:
            _os.write(COMMA);
            break;
        case IN_BODY_NO_CMD:
            break;
        default:
            throw new IOException("getResultBlockWriter called while state == " + _currentState);
        }

        _os.write(OPEN_BRACE);

        if (label != null) {
            _os.write(START_LABEL);
            writeEscaped(label);
            _os.write(DQUOTE);
            _currentState = State.IN_CMD_AFTER_LABEL;
        }
        else {
            _currentState = State.IN_CMD;
        }

        _rbWriter = new JsonResultBlockWriter();
        return _rbWriter;
    }
}
