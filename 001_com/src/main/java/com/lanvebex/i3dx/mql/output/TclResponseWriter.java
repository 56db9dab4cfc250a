/*
 * Streams a reply as nested brace-delimited Tcl lists: a header with the version, a body of result
 * blocks, and a footer with the elapsed milliseconds, which may also carry a global error. A State
 * value records where the stream is in that structure. Every entry point checks the state and
 * throws IOException when a call comes out of order. Structural bytes go straight to the output
 * stream, while caller text goes through a character writer that escapes it unless its type is
 * TCL. Only one sub-writer is current at a time, and requesting another ends the previous one
 * first.
 */
package com.lanvebex.i3dx.mql.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class TclResponseWriter
	implements ResponseWriter
{
	private static final String VERSION = "1.0";
	public static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * The header leaves the outer list and the body open, and only CLOSE_BODY_OPEN_FOOTER plus the
	 * final closing braces balance it, so these constants must change together.
	 */
	private static final byte[] OPEN_STRING = "{{xmql_response} {{{version} {1.0}}} {{body}".getBytes(CHARSET);
	private static final byte[] START_CMD = "\n{".getBytes(CHARSET);
	private static final byte[] END_CMD = "}".getBytes(CHARSET);
	private static final byte[] CLOSE_DOUBLE_BRACE = "}}".getBytes(CHARSET);
	private static final byte[] CLOSE_TRIPLE_BRACE = "}}}".getBytes(CHARSET);
	private static final byte[] START_OUTPUT = "{{result} {".getBytes(CHARSET);
	private static final byte[] START_ERROR = "{{error} {".getBytes(CHARSET);
	/**
	 * Leaves the elapsed_ms value open, and closeBodyStartFooterWithExecTime writes the number and
	 * closes it.
	 */
	private static final byte[] CLOSE_BODY_OPEN_FOOTER = "\n} {{footer} {{{elapsed_ms} {".getBytes(CHARSET); 	
	private static final byte[] OPEN_GLOBAL_ERROR = "{{global error} {".getBytes(CHARSET);
	private static final byte[] LABEL_START = "{{label} {".getBytes(CHARSET);
	private static final byte[] WHITESPACE = " ".getBytes(CHARSET);
	
	/**
	 * Braces are escaped so caller text cannot open or close a list element and corrupt the
	 * structure.
	 */
	private static final char[] CHARS_TO_ESCAPE = new char[] { '{', '}', '\\' };
	
	/**
	 * Raw stream for structural bytes, shared with _osWriter, so buffered text must be flushed
	 * before bytes are written here directly.
	 */
	private final OutputStream _response;
	private State _currentState ;
	private final long _startTime;

	private final Writer _osWriter;
	private final Writer _tclEscapeWriter;
	
	/**
	 * The single open result block: getResultBlockWriter refuses while it is set, and the block's
	 * close clears it.
	 */
	private TclResultBlockWriter _rbWriter = null;
	/**
	 * The only sub-writer allowed to write; each new RegisteredWriter ends it before taking its
	 * place.
	 */
	private SubResponseWriter _currentWriter = null;
	
	private enum State
	{
		NOT_STARTED ,
		IN_BODY , 
		IN_CMD ,
		IN_CMD_AFTER_LABEL ,
		IN_CMD_OUTPUT ,
		IN_CMD_AFTER_OUTPUT ,
		IN_CMD_ERR ,
		IN_CMD_AFTER_ERR ,
		IN_GLOBAL_ERROR ,
		ENDED
	} ;
	

	public TclResponseWriter(OutputStream response)
	{
		_response = response;
		_currentState = State.NOT_STARTED;
		// Elapsed time in the footer counts from construction, not from startReply.
		_startTime = System.currentTimeMillis();
		
		_osWriter = new OutputStreamWriter(response,CHARSET);
		_tclEscapeWriter = new EscapeWriter(_osWriter, CHARS_TO_ESCAPE);
	}
	
	private void closeWriters() throws IOException
	{
		_tclEscapeWriter.close();
		_osWriter.close();
	}
	
	@Override
	public void startReply() throws IOException 
	{
		if(_currentState != State.NOT_STARTED)
		{
			throw new IOException("startReply called while state == " + _currentState);
		}
		
		_response.write(OPEN_STRING);
		_currentState = State.IN_BODY;
	}

	@Override
	public SubResponseWriter getGlobalErrorWriter() throws IOException 
	{
		// An open sub-writer is ended first so its element is closed before the body is closed; a
		// reply not yet started is started so the header exists.
		endCurrentWriter();		
		
		if(_currentState == State.NOT_STARTED)
		{
			startReply();
		}
		else if(_currentState != State.IN_BODY)
		{
			throw new IOException("getGlobalErrorWriter called while state == " + _currentState);
		}
			
		// The global error is written after the elapsed value, inside the still-open footer list,
		// and its end() closes that list and the outer one.
		closeBodyStartFooterWithExecTime();
		_response.write(OPEN_GLOBAL_ERROR);
		_currentState = State.IN_GLOBAL_ERROR;
		// The global error text is escaped like other non-Tcl text, so braces in it keep the
		// structure intact. Ending it closes the error, the footer and the whole reply, so
		// nothing can follow.
		return new RegisteredWriter(_tclEscapeWriter) 
		{	
			@Override
			public void write(char[] cbuf, int off, int len) throws IOException 
			{
				checkPermissionToWrite();
				if(_currentState != State.IN_GLOBAL_ERROR)
				{
					throw new IOException("Cannot write while state == " + _currentState);
				}
	            super.write(cbuf, off, len);
			}
			
			@Override
			public void end() throws IOException 
			{
				// This test is to avoid calling close() twice if :
				// - user calls getGlobalErrorWriter() 
				// - write something to it
				// - call end() on it
				// - call close
				release();
				if(!State.ENDED.equals(_currentState))
				{
					_response.write(CLOSE_DOUBLE_BRACE);        // Close Global error
					_response.write(CLOSE_TRIPLE_BRACE);        // Close global block
					closeWriters();
					_currentState = State.ENDED;
				}
			}			
		};		
	}


	private void closeBodyStartFooterWithExecTime() throws IOException
	{
		_response.write(CLOSE_BODY_OPEN_FOOTER);
		long elapsed = System.currentTimeMillis() - _startTime;
		
		// For example, 42 ms since construction adds the bytes 42, and the following "}}" closes
		// that value and the elapsed_ms pair.
		_response.write(Long.toString(elapsed).getBytes());
		_response.write(CLOSE_DOUBLE_BRACE);
	}

	private abstract class RegisteredWriter extends SubResponseWriter
	{
		protected RegisteredWriter(Writer writer) throws IOException
		{
			super(writer);
			// Registering in the constructor means that obtaining a writer is enough to end the
			// previous one and close its element.
			endCurrentWriter();
			_currentWriter = this;
		}
		
		private boolean _ended = false;
		
		protected void checkPermissionToWrite() throws IOException
		{
			if(_ended)
			{
				throw new IOException("Trying to write on closed writer");
			}
			if(_currentWriter != this)
			{
				throw new IOException("Trying to write on released writer");
			}			
        }		
		
		/**
		 * Flushing pushes this writer's buffered text to the stream before callers write closing
		 * braces to _response. It returns true only while this writer is still current, so a
		 * writer that was already replaced emits no closing bytes.
		 */
		protected boolean release() throws IOException
		{
			this.flush();
			_ended = true;
			
			if(_currentWriter == this)
			{
				_currentWriter = null;
				return true;
			}
			return false;
			
		}
	}
	
	private void endCurrentWriter() throws IOException
	{
		if(_currentWriter != null)
		{
			_currentWriter.end();
		}
	}
	
	/**
	 * TCL text is passed through raw because it is already Tcl; every other type is brace-escaped.
	 */
	private Writer getEscapeWriter(Type type)
	{
		return type == Type.TCL ? _osWriter : _tclEscapeWriter;
	}
	
	
	private class TclResultBlockWriter implements ResultBlockWriter
	{
		public void close() throws IOException
		{
			endCurrentWriter();
			
			// After endCurrentWriter any output or error element is already closed, so only the
			// between-element states are valid here.
			switch(_currentState)
			{
				case IN_CMD:
				case IN_CMD_AFTER_LABEL:
				case IN_CMD_AFTER_OUTPUT:
				case IN_CMD_AFTER_ERR:
				{
					_response.write(END_CMD);
					_currentState = State.IN_BODY;
					_rbWriter = null;
					break;
				}
				default:
					throw new IOException("endCmd called while state == " + _currentState);
			}
		}

		@Override
		public SubResponseWriter getCmdErrorWriter(Type type)
		        throws IOException
		{
			endCurrentWriter();
			
			Writer escapeWriter = getEscapeWriter(type);			
			
			return new RegisteredWriter(escapeWriter) {

				public void end() throws IOException {
					// If nothing was written, the state never reached IN_CMD_ERR and no error
					// element is emitted at all.
					if(release())
					{
						if(_currentState == State.IN_CMD_ERR)
						{
							_response.write(CLOSE_DOUBLE_BRACE);
							_currentState = State.IN_CMD_AFTER_ERR;
						}
					}
				}

				@Override
		        public void write(char[] cbuf, int off, int len) throws IOException
		        {
					checkPermissionToWrite();
					switch(_currentState)
					{
						// This case falls through to the break once the error element is open.
						case IN_CMD:
							_response.write(START_ERROR);
							_currentState = State.IN_CMD_ERR;
						case IN_CMD_ERR:
							break;
						// After a label, a space separates the next list element.
						case IN_CMD_AFTER_LABEL:
							_response.write(WHITESPACE);
							_response.write(START_ERROR);
							_currentState = State.IN_CMD_ERR;
							break;
						// An open output element is closed, and the case then falls through to the
						// space and the error opener, so an error can follow output in the same
						// block.
						case IN_CMD_OUTPUT:
							_response.write(CLOSE_DOUBLE_BRACE);
						case IN_CMD_AFTER_OUTPUT:
							_response.write(WHITESPACE);
							_response.write(START_ERROR);
							_currentState = State.IN_CMD_ERR;								
							break;
						// IN_CMD_AFTER_ERR lands here, so a block can hold only one error element.
						default:
							throw new IOException("writing cmd error called while state == " + _currentState);
					}
							
                    super.write(cbuf, off, len);
		        }
			};
		}

		@Override
		public SubResponseWriter getCmdOutputWriter(Type type)
		        throws IOException
		{
			endCurrentWriter();
			Writer escapeWriter = getEscapeWriter(type);
			return new RegisteredWriter(escapeWriter) {

				public void end() throws IOException {
					if(release())
					{
						if(_currentState == State.IN_CMD_OUTPUT)
						{
							_response.write(CLOSE_DOUBLE_BRACE);
							_currentState = State.IN_CMD_AFTER_OUTPUT;
						}
					}
				}

				@Override
		        public void write(char[] cbuf, int off, int len) throws IOException
		        {
					checkPermissionToWrite();
					switch(_currentState)
					{
						// Output can start only before any output or error, so IN_CMD_AFTER_OUTPUT
						// and the error states throw.
						case IN_CMD:
							_response.write(START_OUTPUT);
							_currentState = State.IN_CMD_OUTPUT;
							break;
						case IN_CMD_OUTPUT:
							break;
						case IN_CMD_AFTER_LABEL:
							_response.write(WHITESPACE);
							_response.write(START_OUTPUT);
							_currentState = State.IN_CMD_OUTPUT;
							break;
						default:
							throw new IOException("writing cmd output while state == " + _currentState);
					}
					super.write(cbuf, off, len);
		        }
			};
		}
		
	}

	@Override
	public void close() throws Exception
	{
		// Returning on ENDED lets close run after a global error writer has already ended the
		// reply.
		if(_currentState == State.ENDED)
		{
			return ;
		}
		
		// Every state other than IN_BODY throws, including NOT_STARTED and an unclosed result
		// block.
		if(_currentState != State.IN_BODY)
		{
			throw new IOException("end called while state == " + _currentState);
		}
		
		closeBodyStartFooterWithExecTime();
		
		_response.write(CLOSE_TRIPLE_BRACE);
		
		closeWriters();
		
		_currentState = State.ENDED;
	}
	

	@Override
	public ResultBlockWriter getResultBlockWriter(String label)
	        throws IOException
	{
		
		if(_currentState != State.IN_BODY)
		{
			throw new IOException("getResultBlockWriter called while state == " + _currentState);
		}
		if(_rbWriter != null)
		{
			throw new IOException("getResultBlockWriter called while _rbWriter != null");
		}
		_response.write(START_CMD);
		// The label element is written only when a label is given, and the label text goes through
		// the escape writer so braces in it keep the list intact.
		if(label != null)
		{
			_response.write(LABEL_START);
			writeEscaped(label);
			_response.write(CLOSE_DOUBLE_BRACE);
			_currentState = State.IN_CMD_AFTER_LABEL;
		}
		else
		{
			_currentState = State.IN_CMD;
		}
		_rbWriter = new TclResultBlockWriter();
		return _rbWriter;
	}
	
	/**
	 * Flushing both writers pushes the escaped bytes to _response before the raw
	 * CLOSE_DOUBLE_BRACE that follows.
	 */
	private void writeEscaped(String str) throws IOException
	{
		_tclEscapeWriter.write(str);
		_tclEscapeWriter.flush();
		_osWriter.flush();
	}


}
