/*
 * Writes an xmql reply as nested Tcl lists to the I3DXResponse, driven by a State machine that
 * throws IOException when calls come in the wrong order. Callers run startReply, then for each
 * command a ResultBlockWriter from getResultBlockWriter, whose output and error SubResponseWriters
 * write text, then close the block, and finally close() adds the elapsed-time footer. A global
 * error writer can instead end the body early and finish the reply itself. Structural braces are
 * written as bytes straight to the response, while content text goes through an
 * OutputStreamWriter, optionally wrapped in an EscapeWriter, and at most one registered sub-writer
 * is active at a time.
 */
package com.lanvebex.i3dx.xmql.output;

import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Implementation of ResponseWriter to generate a Tcl output
 */
public class TclResponseWriter implements ResponseWriter {
    private static final String VERSION = "1.0";
    public static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Fixed Tcl fragments written as raw bytes; a reply with no blocks comes out as OPEN_STRING
     * followed by "\n} {{footer} {{{elapsed_ms} {12}}}}}" for 12 ms.
     */
    private static final byte[] OPEN_STRING = "{{xmql_response} {{{version} {1.0}}} {{body}".getBytes(CHARSET);
    private static final byte[] START_CMD = "\n{".getBytes(CHARSET);
    private static final byte[] END_CMD = "}".getBytes(CHARSET);
    private static final byte[] CLOSE_DOUBLE_BRACE = "}}".getBytes(CHARSET);
    private static final byte[] CLOSE_TRIPLE_BRACE = "}}}".getBytes(CHARSET);
    private static final byte[] START_OUTPUT = "{{result} {".getBytes(CHARSET);
    private static final byte[] START_ERROR = "{{error} {".getBytes(CHARSET);
    private static final byte[] CLOSE_BODY_OPEN_FOOTER = "\n} {{footer} {{{elapsed_ms} {".getBytes(CHARSET);
    private static final byte[] OPEN_GLOBAL_ERROR = "{{global error} {".getBytes(CHARSET);
    private static final byte[] LABEL_START = "{{label} {".getBytes(CHARSET);
    private static final byte[] WHITESPACE = " ".getBytes(CHARSET);

    /**
     * Characters passed to the EscapeWriter for content that is not already Tcl, so that text
     * cannot unbalance the surrounding braces.
     */
    private static final char[] CHARS_TO_ESCAPE = { '{', '}', '\\' };

    private final I3DXResponse _response;


    /**
     * The IN_CMD_* states record what the open block holds so far, which decides the separators
     * and closing braces each step must write.
     */
    private enum State {
        NOT_STARTED,
        IN_BODY,
        IN_CMD,
        IN_CMD_AFTER_LABEL,
        IN_CMD_OUTPUT,
        IN_CMD_AFTER_OUTPUT,
        IN_CMD_ERR,
        IN_CMD_AFTER_ERR,
        IN_GLOBAL_ERROR,
        ENDED;
    }

    private State _currentState;

    private final long _startTime;

    /**
     * Non-null only while a block is open; it is cleared when that block is closed, so blocks
     * never nest.
     */
    private TclResultBlockWriter _rbWriter = null;

    private final Writer _osWriter;
    private final Writer _tclEscapeWriter;

    /**
     * The only sub-writer allowed to write; registering a new one ends this one first.
     */
    private SubResponseWriter _currentWriter = null;

    /**
     * Constructor
     * @param response
     */
    public TclResponseWriter(I3DXResponse response) {
        _response = response;

        _currentState = State.NOT_STARTED;
        _startTime = System.currentTimeMillis();

        // Text for Type.TCL goes through _osWriter unescaped, and all other text goes through the
        // escaping wrapper around it.
        _osWriter = new OutputStreamWriter(_response, CHARSET);
        _tclEscapeWriter = new EscapeWriter(_osWriter, CHARS_TO_ESCAPE);
    }

    private void closeWriters() throws IOException {
        _tclEscapeWriter.close();
        _osWriter.close();
    }

    @Override
    public void startReply() throws IOException {
        if(_currentState != State.NOT_STARTED) {
            throw new IOException("startReply called while state == "+_currentState);
        }

        _response.write(OPEN_STRING);

        // Pushes the opening header out at once, before any result is produced.
        _response.flushBuffer();

        _currentState = State.IN_BODY;
    }

    @Override
    public SubResponseWriter getGlobalErrorWriter() throws IOException {
        endCurrentWriter();

        // A global error can be the whole reply, so the header is written here if it is missing; a
        // block that is still open leaves the state out of IN_BODY and is refused.
        if(_currentState == State.NOT_STARTED) {
            startReply();
        } else if(_currentState != State.IN_BODY) {
            throw new IOException("getGlobalErrorWriter called while state == "+_currentState);
        }

        // The global error is placed after the footer's elapsed time, inside the footer list.
        closeBodyStartFooterWithExecTime();

        _response.write(OPEN_GLOBAL_ERROR);

        _currentState = State.IN_GLOBAL_ERROR;

        // Global error text is escaped like other non-Tcl text, so braces in it keep the structure intact.
        return new RegisteredWriter(_tclEscapeWriter) {
            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                checkPermissionToWrite();

                if(_currentState != State.IN_GLOBAL_ERROR) {
                    throw new IOException("Cannot write while state == "+_currentState);
                }
                super.write(cbuf, off, len);
            }

            @Override
            public void end() throws IOException {
                release();
                // Closes the error text and label pair, then the footer and the outer reply list;
                // after this the writers are closed and close() does nothing.
                _response.write(CLOSE_DOUBLE_BRACE);

                _response.write(CLOSE_TRIPLE_BRACE);

                TclResponseWriter.this.closeWriters();
                _currentState = State.ENDED;
            }
        };
    }

    /**
     * Ends the body list and writes the elapsed milliseconds since construction as the first
     * footer entry.
     */
    private void closeBodyStartFooterWithExecTime() throws IOException {
        _response.write(CLOSE_BODY_OPEN_FOOTER);

        long elapsed = System.currentTimeMillis()-_startTime;

        _response.write(Long.toString(elapsed).getBytes());

        _response.write(CLOSE_DOUBLE_BRACE);
    }

    private Writer getEscapeWriter(Type contentType) {
        if(contentType == Type.TCL)
            return _osWriter;
        else
            return _tclEscapeWriter;
    }

    /**
     * Base for every sub-writer handed out: building one ends the previous writer and makes the
     * new one current, and checkPermissionToWrite rejects writes after end or once another writer
     * has taken over.
     */
    private abstract class RegisteredWriter extends SubResponseWriter {
        protected RegisteredWriter(Writer writer) throws IOException {
            super(writer);

            TclResponseWriter.this.endCurrentWriter();
            TclResponseWriter.this._currentWriter = this;
        }

        private boolean _ended = false;

        protected void checkPermissionToWrite() throws IOException {
            if(_ended)
                throw new IOException("Trying to write on closed writer");
            if(TclResponseWriter.this._currentWriter != this)
                throw new IOException("Trying to write on released writer");
        }

        /**
         * If this is the current writer, release it and return true.
         * @return true if writer was the current and is now released.
         * @throws IOException
         */
        protected boolean release() throws IOException {
            // close() flushes the wrapped writer, so buffered text reaches the response before the
            // caller writes closing braces straight to it.
            close();
            _ended = true;
            if(TclResponseWriter.this._currentWriter == this) {
                TclResponseWriter.this._currentWriter = null;
                return true;
            } else {
                return false;
            }
        }

    }


    /**
     * The current writer's end() clears _currentWriter through release(), so a second call does
     * nothing.
     */
    private void endCurrentWriter() throws IOException {
        if(_currentWriter != null)
            _currentWriter.end();
    }


    private class TclResultBlockWriter implements ResultBlockWriter {

        @Override
        public void close() throws Exception {
            // Ending an open sub-writer first writes its closing braces before the block's own
            // END_CMD.
            TclResponseWriter.this.endCurrentWriter();

            switch(TclResponseWriter.this._currentState) {
            case IN_CMD:
            case IN_CMD_AFTER_LABEL:
            case IN_CMD_AFTER_OUTPUT:
            case IN_CMD_AFTER_ERR:
                TclResponseWriter.this._response.write(END_CMD);
                TclResponseWriter.this._currentState = State.IN_BODY;
                TclResponseWriter.this._rbWriter = null;
                break;
            default:
                // Also reached when a block is closed twice, because the state is then back to
                // IN_BODY.
                throw new IOException("endCmd called while state == "+_currentState);
            }
        }

        @Override
        public SubResponseWriter getCmdErrorWriter(Type contentType) throws IOException {
            TclResponseWriter.this.endCurrentWriter();

            Writer writer = TclResponseWriter.this.getEscapeWriter(contentType);

            return new RegisteredWriter(writer) {
                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    checkPermissionToWrite();
                    // The error section is opened lazily on the first write, adding a space when
                    // an earlier list element precedes it; a block that already has an error
                    // section is refused.
                    switch(TclResponseWriter.this._currentState) {
                    case IN_CMD_OUTPUT:
                        TclResponseWriter.this._response.write(CLOSE_DOUBLE_BRACE);
                        // fallthrough
                    case IN_CMD_AFTER_LABEL:
                    case IN_CMD_AFTER_OUTPUT:
                        TclResponseWriter.this._response.write(WHITESPACE);
                        // fallthrough
                    case IN_CMD:
                        TclResponseWriter.this._response.write(START_ERROR);
                        TclResponseWriter.this._currentState = State.IN_CMD_ERR;
                        break;
                    case IN_CMD_ERR:
                        break;
                    default:
                        throw new IOException("writing cmd error called while state == "+TclResponseWriter.this._currentState);
                    }

                    super.write(cbuf, off, len);
                }

                @Override
                public void end() throws IOException {
                    // When nothing was written, the state never reached IN_CMD_ERR, so no empty
                    // error section is produced.
                    if(release() && TclResponseWriter.this._currentState == State.IN_CMD_ERR) {
                        TclResponseWriter.this._response.write(CLOSE_DOUBLE_BRACE);
                        TclResponseWriter.this._currentState = State.IN_CMD_AFTER_ERR;
                    }
                }
            };
        }

        @Override
        public SubResponseWriter getCmdOutputWriter(Type contentType) throws IOException {
            TclResponseWriter.this.endCurrentWriter();

            Writer writer = TclResponseWriter.this.getEscapeWriter(contentType);

            return new RegisteredWriter(writer) {
                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    checkPermissionToWrite();
                    // Output must come before any error, and a block takes only one output
                    // section: IN_CMD_AFTER_OUTPUT and IN_CMD_AFTER_ERR are refused.
                    switch(TclResponseWriter.this._currentState) {
                    case IN_CMD_AFTER_LABEL:
                        TclResponseWriter.this._response.write(WHITESPACE);
                        // fallthrough
                    case IN_CMD:
                        TclResponseWriter.this._response.write(START_OUTPUT);
                        TclResponseWriter.this._currentState = State.IN_CMD_OUTPUT;
                        break;
                    case IN_CMD_OUTPUT:
                        break;
                    default:
                        throw new IOException("writing cmd output while state == "+TclResponseWriter.this._currentState);
                    }

                    super.write(cbuf, off, len);
                }

                @Override
                public void end() throws IOException {
                    // After a second writer takes over, release() returns false and this writer
                    // adds no braces.
                    if(release() && TclResponseWriter.this._currentState == State.IN_CMD_OUTPUT) {
                        TclResponseWriter.this._response.write(CLOSE_DOUBLE_BRACE);
                        TclResponseWriter.this._currentState = State.IN_CMD_AFTER_OUTPUT;
                    }
                }
            };
        }

    }

    @Override
    public void close() throws Exception {
        if(_currentState == State.ENDED) {
            // Already ended, nothing left to write.
            return;
        }

        // An open block or a missing startReply leaves the state out of IN_BODY and is refused.
        if(_currentState != State.IN_BODY)
            throw new IOException("end called while state == "+_currentState);

        closeBodyStartFooterWithExecTime();

        _response.write(CLOSE_TRIPLE_BRACE);

        // Closing _osWriter also closes the response stream below it.
        closeWriters();

        _currentState = State.ENDED;
    }

    @Override
    public ResultBlockWriter getResultBlockWriter(String label) throws IOException {
        if(_currentState != State.IN_BODY)
            throw new IOException("getResultBlockWriter called while state == "+_currentState);

        if(_rbWriter != null)
            throw new IOException("getResultBlockWriter called while _rbWriter != null");

        _response.write(START_CMD);

        // With label "x" and output "ok", the block comes out as "\n{{{label} {x}} {{result}
        // {ok}}}", the space and result list coming from the output writer and the final brace
        // from close.
        if(label != null) {
            _response.write(LABEL_START);
            _response.write(label.getBytes(CHARSET));
            _response.write(CLOSE_DOUBLE_BRACE);
            _currentState = State.IN_CMD_AFTER_LABEL;
        } else {
            _currentState = State.IN_CMD;
        }

        _rbWriter = new TclResultBlockWriter();

        return _rbWriter;
    }
}
