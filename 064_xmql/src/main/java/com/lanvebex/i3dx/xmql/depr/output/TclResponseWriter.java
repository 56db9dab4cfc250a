/*
 * Builds a reply as nested brace-delimited Tcl lists in UTF-8, using a state machine that enforces
 * this order: startReply, then for each command startCmd, an optional result and error section,
 * and endCmd, then end or a global error. Fixed markup bytes go straight to the response stream.
 * Payload text goes through sub-writers that write to a character writer over that same stream,
 * either raw or through the escaping writer. Only one sub-writer is current at a time, and
 * creating one ends the previous one.
 */
package com.lanvebex.i3dx.xmql.depr.output;

import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class TclResponseWriter implements ResponseWriter {

	private static final String VERSION = "1.0";

	public static final Charset CHARSET = Charset.forName("UTF-8");
	/**
	 * Example reply with label q1, output abc and 42 ms elapsed: {{xmql_response} {{{version}
	 * {1.0}}} {{body}, newline, {{{label} {q1}} {{result} {abc}}}, newline, } {{footer}
	 * {{{elapsed_ms} {42}}}}}.
	 */
	private static final byte[] OPEN_STRING = ("{{xmql_response} {{{version} {"
			+ VERSION + "}}} {{body}").getBytes(CHARSET);
	private static final byte[] START_CMD = "\n{".getBytes(CHARSET);
	private static final byte[] END_CMD = "}".getBytes(CHARSET);
	private static final byte[] CLOSE_DOUBLE_BRACE = "}}".getBytes(CHARSET);
	private static final byte[] CLOSE_TRIPLE_BRACE = "}}}".getBytes(CHARSET);
	private static final byte[] START_OUTPUT = "{{result} {".getBytes(CHARSET);
	private static final byte[] START_ERROR = "{{error} {".getBytes(CHARSET);
	private static final byte[] CLOSE_BODY_OPEN_FOOTER = "\n} {{footer} {{{elapsed_ms} {"
			.getBytes(CHARSET);
	private static final byte[] OPEN_GLOBAL_ERROR = "{{global error} {"
			.getBytes(CHARSET);
	private static final byte[] LABEL_START = "{{label} {".getBytes(CHARSET);
	private static final byte[] WHITESPACE = " ".getBytes(CHARSET);

	private final I3DXResponse _response;

	/**
	 * The AFTER_ states mark a finished label, result or error section, and the write methods read
	 * them to decide whether a space or closing braces must come before the next section.
	 */
	private enum State {
		NOT_STARTED, IN_BODY, IN_CMD, IN_CMD_AFTER_LABEL, IN_CMD_OUTPUT, IN_CMD_AFTER_OUTPUT, IN_CMD_ERR, IN_CMD_AFTER_ERR, IN_GLOBAL_ERROR, ENDED;
	}

	private State _currentState;

	/**
	 * Currently active writer (output/error/global_error) => Send end() to
	 * finish
	 */
	private SubResponseWriter _currentWriter = null;

	/**
	 * Taken at construction, so elapsed_ms counts from creating this writer rather than from
	 * startReply.
	 */
	private final long _startTime;

	private final Writer _osWriter;

	/**
	 * Wraps the raw writer with the characters in CHARS_TO_ESCAPE; it is used for PLAIN_TEXT
	 * payload and for the global error.
	 */
	private final Writer _tclEscapeWriter;

	/**
	 * Writer that encodes data in a Tcl array
	 */
	public TclResponseWriter(I3DXResponse response) {
		_response = response;
		_currentState = State.NOT_STARTED;
		_startTime = System.currentTimeMillis();

		_osWriter = new OutputStreamWriter(response, CHARSET);
		_tclEscapeWriter = new EscapeWriter(_osWriter, CHARS_TO_ESCAPE);
	}

	/**
	 * Closes the escaping writer before the raw one it wraps; closing an OutputStreamWriter also
	 * closes the response stream.
	 */
	private void close() throws IOException {
		_tclEscapeWriter.close();
		_osWriter.close();
	}

	public void startReply() throws IOException {
		if (_currentState != State.NOT_STARTED) {
			throw new IOException("startReply called while state == "
					+ _currentState);
		}
		_response.write(OPEN_STRING);

		// flush the header now
		_response.flushBuffer();

		_currentState = State.IN_BODY;
	}

	/**
	 * A non-null label is written as its UTF-8 bytes, so label q1 gives {{label} {q1}}, and the
	 * state records that a space must separate it from the next section.
	 */
	public void startCmd(String label) throws IOException {
		if (_currentState != State.IN_BODY) {
			throw new IOException("startCmd called while state == "
					+ _currentState);
		}
		_response.write(START_CMD);
		if (label != null) {
			_response.write(LABEL_START);
			_response.write(label.getBytes(CHARSET));
			_response.write(CLOSE_DOUBLE_BRACE);
			_currentState = State.IN_CMD_AFTER_LABEL;
		} else {
			_currentState = State.IN_CMD;
		}
	}

	/**
	 * Ending the open sub-writer first puts its closing braces before the command's own brace.
	 */
	public void endCmd() throws IOException {
		endCurrentWriter();
		switch (_currentState) {
		case IN_CMD:
		case IN_CMD_AFTER_LABEL:
		case IN_CMD_AFTER_OUTPUT:
		case IN_CMD_AFTER_ERR:
			_response.write(END_CMD);
			_currentState = State.IN_BODY;
			break;
		default:
			throw new IOException("endCmd called while state == "
					+ _currentState);
		}

	}

	/**
	 * The result list opens only on the first write, so a writer ended without writing adds no
	 * result element.
	 */
	public SubResponseWriter getCmdOutputWriter(Type type) throws IOException {
		endCurrentWriter();
		final Writer escapeWriter = getEscapeWriter(type);
		return new RegisteredWriter(escapeWriter) {

			@Override
			public void end() throws IOException {
				// release is true only on the first end while this writer is still current, and it
				// flushes buffered text before the brace goes straight to the response; the state
				// check skips the brace if nothing was written.
				if (release() && _currentState == State.IN_CMD_OUTPUT) {
					// close the result array
					_response.write(CLOSE_DOUBLE_BRACE);
					_currentState = State.IN_CMD_AFTER_OUTPUT;
				}
			}

			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				checkPermissionToWrite();
				// Cases fall through: after a label a space is added, and from IN_CMD the result
				// list opens; once the list is open, writes add text only.
				switch (_currentState) {
				case IN_CMD_AFTER_LABEL:
					_response.write(WHITESPACE);
				case IN_CMD:
					_response.write(START_OUTPUT);
					_currentState = State.IN_CMD_OUTPUT;
				case IN_CMD_OUTPUT:
					break;
				default:
					throw new IOException("writing cmd output while state == "
							+ _currentState);
				}
				super.write(cbuf, off, len);
			}
		};
	}

	public SubResponseWriter getCmdErrorWriter(Type type) throws IOException {
		endCurrentWriter();

		final Writer escapeWriter = getEscapeWriter(type);

		return new RegisteredWriter(escapeWriter) {
			@Override
			public void end() throws IOException {
				if (release() && _currentState == State.IN_CMD_ERR) {
					// close the error array
					_response.write(CLOSE_DOUBLE_BRACE);
					_currentState = State.IN_CMD_AFTER_ERR;
				}
			}

			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				checkPermissionToWrite();
				// Fall-through chain: an open result list is closed, a space follows a label or
				// result, then the error list opens; from IN_CMD_AFTER_OUTPUT the bytes are a
				// space and {{error} {.
				switch (_currentState) {
				case IN_CMD_OUTPUT:
					// end array
					_response.write(CLOSE_DOUBLE_BRACE);
				case IN_CMD_AFTER_LABEL:
				case IN_CMD_AFTER_OUTPUT:
					// Add space to separate cmd result & error
					_response.write(WHITESPACE);
				case IN_CMD:
					_response.write(START_ERROR);
					_currentState = State.IN_CMD_ERR;
				case IN_CMD_ERR:
					break;
				default:
					throw new IOException(
							"writing cmd error called while state == "
									+ _currentState);
				}
				super.write(cbuf, off, len);
			}
		};
	}

	/**
	 * Only IN_BODY is accepted, so a command that is still open makes end() throw instead of
	 * closing it.
	 */
	public void end() throws IOException {
		if (_currentState == State.ENDED) {
			return; // already ended
		}
		if (_currentState != State.IN_BODY) {
			throw new IOException("end called while state == " + _currentState);
		}
		closeBodyStartFooterWithExecTime();
		_response.write(CLOSE_TRIPLE_BRACE);
		close();
		_currentState = State.ENDED;
	}

	/**
	 * Allowed only before the reply or between commands; the footer is written before the error
	 * element, so no further commands can follow.
	 */
	public SubResponseWriter getGlobalErrorWriter() throws IOException {
		// Close any current sub-writer
		endCurrentWriter();
		// Starts the reply if not done yet
		if (_currentState == State.NOT_STARTED) {
			startReply();
		} else if (_currentState != State.IN_BODY) {
			throw new IOException("getGlobalErrorWriter called while state == "
					+ _currentState);
		}

		closeBodyStartFooterWithExecTime();

		_response.write(OPEN_GLOBAL_ERROR);

		_currentState = State.IN_GLOBAL_ERROR;
		// The global error text is escaped like other non-Tcl text, so braces in it keep the
		// structure intact.
		return new RegisteredWriter(_tclEscapeWriter) {
			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				checkPermissionToWrite();
				if (_currentState != State.IN_GLOBAL_ERROR) {
					throw new IOException("Cannot write while state == "
							+ _currentState);
				}
				super.write(cbuf, off, len);
			}

			// Moving to ENDED lets a later end() on the outer writer return quietly.
			@Override
			public void end() throws IOException {
				release();
				_response.write(CLOSE_DOUBLE_BRACE);
				_response.write(CLOSE_TRIPLE_BRACE);
				TclResponseWriter.this.close();
				_currentState = State.ENDED;
			}
		};

	}

	/**
	 * Leaves the footer and outer lists open for the caller; a 42 ms run gives } {{footer}
	 * {{{elapsed_ms} {42}}.
	 */
	private void closeBodyStartFooterWithExecTime() throws IOException {
		_response.write(CLOSE_BODY_OPEN_FOOTER);
		final long delta = System.currentTimeMillis() - _startTime;
		_response.write(Long.toString(delta).getBytes());
		_response.write(CLOSE_DOUBLE_BRACE);
	}

	private abstract class RegisteredWriter extends SubResponseWriter {

		/**
		 * Ends the current writer and registers this one as current
		 * 
		 * @param writer
		 * @throws IOException
		 */
		protected RegisteredWriter(Writer writer) throws IOException {
			super(writer);
			endCurrentWriter();
			_currentWriter = this;
		}

		private boolean _ended = false;

		/**
		 * Checks that this writer is neither ended nor released
		 * 
		 * @throws IOException
		 */
		protected void checkPermissionToWrite() throws IOException {
			if (_ended) {
				throw new IOException("Trying to write on closed writer");
			} else if (_currentWriter != this) {
				throw new IOException("Trying to write on released writer");
			}
		}

		/**
		 * Use this in end code, to know if necessary to add command end (close
		 * brace), and simplify overall state machine
		 * 
		 * @throws IOException
		 */
		protected boolean release() throws IOException {
			close();
			_ended = true;
			if (_currentWriter == this) {
				_currentWriter = null;
				return true;
			}
			return false;
		}
	}

	private void endCurrentWriter() throws IOException {
		if (_currentWriter != null) {
			_currentWriter.end();
		}
	}

	private static final char[] CHARS_TO_ESCAPE = { '{', '}', '\\' };

	/**
	 * TCL payload is written raw as already formatted Tcl; any other type is escaped.
	 */
	private Writer getEscapeWriter(Type type) {
		if (type == Type.TCL) {
			return _osWriter;
		}
		return _tclEscapeWriter;
	}
}
