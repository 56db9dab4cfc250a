/*
 * Writes a textual trace of an incoming request through the write methods inherited from
 * I3DXSnooper. Each string writer appends a fixed separator in a finally block, so
 * writeMethod('GET'), writeServletPath('/x') and writeProtocol('HTTP/1.1') produce 'GET /x
 * HTTP/1.1' and a newline, even when a value is null or its write fails. Headers are framed by
 * newlines, and the body gets one opening and one closing newline tracked by _firstBody.
 */
package com.lanvebex.i3dx.engineadapter.resources;

import com.lanvebex.i3dx.engineadapter.base.I3DXRequestHeader;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Snooper dedie au requetes entrantes
 */
public class I3DXRequestSnooper extends I3DXSnooper	{

	// stockage data flux entrant
	private static String CRLF		=	"\n";
	private static String ESP		=	" ";
	private static String TAG_END_REQUEST_SERVLET 		= CRLF;


	private static String TAG_BEGIN_REQUEST_BODY 			= CRLF;
	private static String TAG_END_REQUEST_BODY 				= CRLF;

	private static String TAG_BEGIN_REQUEST_HEADER 			= CRLF;	
	private static String TAG_END_REQUEST_HEADER 			= CRLF;	


	/**
	 * Set false by the first body chunk and never reset, so one snooper frames only one body.
	 */
	private Boolean	_firstBody	 			= true;
	
	private final XLogger _log	= XLoggerFactory.getXLogger(getClass().getName());

	public I3DXRequestSnooper(OutputStream os) {
	    super(os);
	    _firstBody = true;
	}
	
	public void writeProtocol(final String p) {
	    try {
	    	// Failures are logged and not rethrown; a failure of the separator write is dropped
	    	// without logging.
	    	if ( p != null ) write(p.getBytes());
        } catch(Exception e) { _log.catching(e);} 
		finally { try {write(TAG_END_REQUEST_SERVLET.getBytes()); } catch(Exception e) {} 
		}
	}

	// Methode head ou get
	public void writeMethod(final String p) {
		try {
	    	if ( p != null ) write(p.getBytes());
        } catch(Exception e) {_log.catching(e);} 
		finally { try {write(ESP.getBytes()); } catch(Exception e) {} 
		}
	}

public void writeServletPath(final String p) {
	    try {
	    	if ( p != null ) write(p.getBytes());
        } catch(Exception e) { _log.catching(e);} 
		finally { try {write(ESP.getBytes()); } catch(Exception e) {} 
		}
	}


	// flux texte, parties header 
	public void writeHeader(final I3DXRequestHeader header)
	{
		try {
			if ( header != null ) {
				write(TAG_BEGIN_REQUEST_HEADER.getBytes());
				String strHeader = header.toString();
				if ( strHeader != null ) write((strHeader + "\n").getBytes());
				strHeader = null;
			}
		} catch(Exception e) { _log.catching(e);} 
		finally { try {write(TAG_END_REQUEST_HEADER.getBytes()); } catch(Exception e) {} 
		}
	}

	// flux mixte, parties body
	public void writeBeginBody(final byte[] data) throws IOException
	{
		// Unlike the string writers, the body methods let IOException reach the caller.
		if ( _firstBody ) { write(TAG_BEGIN_REQUEST_BODY.getBytes()); _firstBody = false; }
		write(data);
	}

	/**
	 * Flushes first, then writes the closing newline only if writeBeginBody ran at least once.
	 */
	public void writeEndBody() throws IOException
	{
		super.flush();
		// ne trace un body que s'il y en a un
		if ( ! _firstBody ) { write(TAG_END_REQUEST_BODY.getBytes()); }
	}
}
