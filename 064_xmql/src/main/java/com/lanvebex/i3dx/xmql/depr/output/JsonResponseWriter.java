/*
 * Streams an XMQL reply as JSON straight to an output stream, guarded by a state machine that
 * rejects calls made out of order. A caller runs startReply, then for each command runs startCmd,
 * writes through an output and/or error sub-writer, and runs endCmd, and finally runs end. The
 * alternative is to take the global error writer, which closes the body and finishes the document
 * itself. Only one sub-writer is live at a time, held in _currentWriter, and taking a new one ends
 * the old one. Escaped text goes through a shared UTF-8 Writer, while structural bytes go directly
 * to the stream.
 */
package com.lanvebex.i3dx.xmql.depr.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class JsonResponseWriter implements ResponseWriter {
	private static final String VERSION = "1.0";
	
	public static final Charset CHARSET = Charset.forName("UTF-8");
	
	private static final byte[] OPEN_STRING;
	private static final byte[] OPEN_BRACE;
	private static final byte[] CLOSE_BRACE;
	private static final byte[] CLOSE_TRIPLE_BRACE;
	private static final byte[] START_LABEL;
	private static final byte[] START_OUTPUT;
	private static final byte[] START_ERROR;
	private static final byte[] CLOSE_BODY_OPEN_FOOTER;
	private static final byte[] OPEN_GLOBAL_ERROR;
	private static final byte[] COMMA;
	private static final byte[] DQUOTE;
	
	static {
		// Leaves three objects open (root, xmql_response, body) plus the result array.
		OPEN_STRING = ("{\"xmql_response\": {\"version\": \"" + VERSION + "\", \"body\": {\"result\": [").getBytes(CHARSET); 		
	    OPEN_BRACE = "{".getBytes(CHARSET);
	    CLOSE_BRACE = "}".getBytes(CHARSET);
	    CLOSE_TRIPLE_BRACE = "}}}".getBytes(CHARSET);
	    START_LABEL = "\"label\": \"".getBytes(CHARSET);
	    START_OUTPUT = "\"output\": \"".getBytes(CHARSET);
	    START_ERROR = "\"error\": \"".getBytes(CHARSET);
	    // Closes the result array and body and opens the footer, so the elapsed number follows and
	    // CLOSE_TRIPLE_BRACE then closes footer, xmql_response and root.
	    CLOSE_BODY_OPEN_FOOTER = "]}, \"footer\": {\"elapsed_ms\": ".getBytes(CHARSET);
		// Written after the elapsed number, so a global error becomes a footer key.
		OPEN_GLOBAL_ERROR = ", \"global error\": \"".getBytes(CHARSET);
		COMMA = ", ".getBytes(CHARSET);
		DQUOTE = "\"".getBytes(CHARSET);
	}

	/**
	 * Only quote and backslash go to EscapeWriter; control characters are handled in
	 * buildEscapeWriter.
	 */
	private static final char[] CHARS_TO_ESCAPE = new char[] { '\"', '\\' };

	private final OutputStream _os;
	private State _currentState;
	private final long _startTime;
	private final Writer _osWriter;

	/**
	 * The AFTER_LABEL, AFTER_OUTPUT and AFTER_ERR states mean a field's closing quote is already
	 * written, so the next field needs a comma first.
	 */
	private enum State {
		NOT_STARTED, IN_BODY_NO_CMD, IN_CMD, IN_CMD_AFTER_LABEL, IN_CMD_OUTPUT, IN_CMD_AFTER_OUTPUT, IN_CMD_ERR, IN_CMD_AFTER_ERR, IN_BODY_AFTER_CMD, IN_GLOBAL_ERROR, ENDED
	}

	private SubResponseWriter _currentWriter = null;
	
	public JsonResponseWriter(OutputStream os) {
		_os = os;
		_currentState = State.NOT_STARTED;
		// Baseline for the footer's elapsed_ms.
		_startTime = System.currentTimeMillis();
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
	
	@Override
	public void startCmd(String label) throws IOException {
		// Fall-through: after an earlier command a comma separator is written; the first command
		// gets none.
		switch (_currentState) {
		case IN_BODY_AFTER_CMD:
			_os.write(COMMA);
		case IN_BODY_NO_CMD:
			break;
		default:
			throw new IOException("startCmd called while state == " + _currentState);
		}
		
		_os.write(OPEN_BRACE);
		
		if (label != null) {
			_os.write(START_LABEL);
			Writer labelWriter = buildEscapeWriter(Type.PLAIN_TEXT);
			labelWriter.write(label);
			// Both writers are flushed so the escaped label reaches the stream before the raw
			// closing quote.
			labelWriter.flush();
			_osWriter.flush();
			_os.write(DQUOTE);
			
			_currentState = State.IN_CMD_AFTER_LABEL;		
		} else {
			_currentState = State.IN_CMD;
		}
    }

    @Override
    public void endCmd() throws IOException {
    	// An open sub-writer is ended first so its closing quote lands inside this command's
    	// object.
    	endCurrentWriter();
    	switch (_currentState) {
		case IN_CMD:
		case IN_CMD_AFTER_LABEL:
		case IN_CMD_AFTER_OUTPUT:
		case IN_CMD_AFTER_ERR:
			break;
		default:
			throw new IOException("endCmd called while state == " + _currentState);
    	}

    	_os.write(CLOSE_BRACE);

    	_currentState = State.IN_BODY_AFTER_CMD;
    }

	@Override
    public SubResponseWriter getCmdOutputWriter(Type type) throws IOException {
    	endCurrentWriter();
    	Writer baseWriter = buildEscapeWriter(type);
    	
    	return new RegisteredWriter(baseWriter) {
			@Override
			public void end() throws IOException {
				// release is true only if this writer was still current, so the closing quote is
				// written at most once.
				if (release() && _currentState == State.IN_CMD_OUTPUT) {
					_os.write(DQUOTE);
					_currentState = State.IN_CMD_AFTER_OUTPUT;
				}
			}

			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				checkPermissionToWrite();
				
				// Fall-through, e.g. from IN_CMD_AFTER_LABEL this writes ", \"output\": \"" and
				// moves to IN_CMD_OUTPUT; later writes go straight to break. Output after an error
				// throws.
				switch (_currentState) {
				case IN_CMD_AFTER_LABEL:
					_os.write(COMMA);
				case IN_CMD:
					_os.write(START_OUTPUT);
					_currentState = State.IN_CMD_OUTPUT;
				case IN_CMD_OUTPUT:
					break;
				default:
					throw new IOException("writing cmd output while state == " + _currentState);
				}

				super.write(cbuf, off, len);
			}
			
		};
    }

    @Override
    public SubResponseWriter getCmdErrorWriter(Type type) throws IOException {
    	endCurrentWriter();
    	Writer escapeWriter = buildEscapeWriter(type);  
    	
    	return new RegisteredWriter(escapeWriter) {
			@Override
			public void end() throws IOException {
				if (release() && _currentState == State.IN_CMD_ERR) {
					_os.write(DQUOTE);
					_currentState = State.IN_CMD_AFTER_ERR;
				}
			}

			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				checkPermissionToWrite();

				// Fall-through, e.g. from IN_CMD_AFTER_OUTPUT this writes ", \"error\": \"" and
				// moves to IN_CMD_ERR; from IN_CMD only the key is written.
				switch (_currentState) {
				case IN_CMD_OUTPUT:
					_os.write(DQUOTE);
				case IN_CMD_AFTER_LABEL:
				case IN_CMD_AFTER_OUTPUT:
					_os.write(COMMA);
				case IN_CMD:
					_os.write(START_ERROR);
					_currentState = State.IN_CMD_ERR;
				case IN_CMD_ERR:
					break;
				default:
					throw new IOException("writing cmd error called while state == " + _currentState);
				}
				
				super.write(cbuf, off, len);
			}
		};
	}

	@Override
    public void end() throws IOException {
		// Calling end again after ENDED does nothing; ending mid-command throws.
		switch (_currentState) {
		case IN_BODY_AFTER_CMD:
		case IN_BODY_NO_CMD:
			break;
		case ENDED:
			return;
		default:
			throw new IOException("end called while state == " + _currentState);
		}

		closeBodyStartFooterWithExecTime();

		_os.write(CLOSE_TRIPLE_BRACE);
		
		_currentState = State.ENDED;
    }

	@Override
	public SubResponseWriter getGlobalErrorWriter() throws IOException {
		endCurrentWriter();

		// A global error may be the very first call, but it is refused once any command has
		// started.
		if (_currentState == State.NOT_STARTED) {
			startReply();
		} else if (_currentState != State.IN_BODY_NO_CMD) {
			throw new IOException("getGlobalErrorWriter called while state == " + _currentState);
		}
		
		// The body is closed before the error text, so the result array stays empty.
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
				// Writes the closing quote and closes the document, so a later end() on the reply
				// returns at once.
				release();
				_os.write(DQUOTE);
				_os.write(CLOSE_TRIPLE_BRACE);
				_currentState = State.ENDED;
			}
		};
	}

	private void closeBodyStartFooterWithExecTime() throws IOException {
		_os.write(CLOSE_BODY_OPEN_FOOTER);
		long totalTime = System.currentTimeMillis() - _startTime;
		// Elapsed time covers construction up to the moment the body closes.
		_os.write(Long.toString(totalTime).getBytes());
	}

	private Writer buildEscapeWriter(Type type) {
		return new EscapeWriter(_osWriter, CHARS_TO_ESCAPE) {
			@Override
			public void write(char[] buf, int off, int len) throws IOException {
				// Control characters may not stand raw in a JSON string: \n or a unicode escape instead.
				int prevWritePos = off;
				for (int pos = off; pos < off + len; ++pos) {
					if (buf[pos] < 0x20) {
						super.write(buf, prevWritePos, pos - prevWritePos);
						_osWriter.write(buf[pos] == '\n' ? "\\n" : String.format("\\u%04x", (int) buf[pos]));
						prevWritePos = pos + 1;
					}
				}
				super.write(buf, prevWritePos, off + len - prevWritePos);
			}
		};
	}

	private abstract class RegisteredWriter extends SubResponseWriter {
		
		protected RegisteredWriter(Writer writer) throws IOException {
			super(writer);
			
			// Registering ends any previous writer, keeping at most one live.
			endCurrentWriter();
			_currentWriter = this;
		}

		private boolean _ended = false;
		
		/**
		 * A writer this one ended reports closed; a writer displaced by a newer one reports
		 * released.
		 */
		protected void checkPermissionToWrite() throws IOException {
			if (_ended) {
				throw new IOException("Trying to write on closed writer");
			} else if (_currentWriter != this) {
				throw new IOException("Trying to write on released writer");
			}
		}
		
		protected boolean release() throws IOException {
			// Flushing pushes buffered text out before the caller writes the raw closing quote.
			flush();
			_ended = true;
			if (_currentWriter == this) {
				_currentWriter = null;
				return true;
			}
			return false;
		}
	}

	/**
	 * Delegates to the writer's own end so its closing quote and state change happen.
	 */
	private void endCurrentWriter() throws IOException {
		if (_currentWriter != null) {
			_currentWriter.end();
		}
	}
	
}
