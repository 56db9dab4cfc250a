/*
 * Writes a textual trace of an outgoing response through the inherited I3DXSnooper write methods:
 * headers framed by newlines, body chunks wrapped by one opening and one closing newline, and the
 * return code as a decimal line. Every method catches and logs or drops its exceptions, so none of
 * them throws.
 */
package com.lanvebex.i3dx.engineadapter.resources;

import com.lanvebex.i3dx.engineadapter.base.I3DXResponseHeader;

import java.io.OutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Snooper dedie aux reponses sortantes
 */
public class I3DXResponseSnooper extends I3DXSnooper	{

	// stockage data flux sortant
	private static String CRLF		=	"\n";
	private static String TAG_BEGIN_RESPONSE_BODY 		= CRLF;
	private static String TAG_END_RESPONSE_BODY 		= CRLF;
	private static String TAG_BEGIN_RESPONSE_HEADER		= CRLF;
	private static String TAG_END_RESPONSE_HEADER		= CRLF;
	private static String TAG_END_RESPONSE_RC 			= CRLF;

	/**
	 * Becomes false at the first body chunk and is never reset, so endBody adds the closing
	 * newline only after some body was written.
	 */
	private Boolean	_firstBody	 			= true;
	
	private final XLogger _log	= XLoggerFactory.getXLogger(getClass().getName());

	public I3DXResponseSnooper(OutputStream os) {
	    super(os);
	    _firstBody = true;
	}
	
	// flux, headers
	public void writeHeader(final I3DXResponseHeader header)
	{
		try {
			if ( header != null ) {
				write(TAG_BEGIN_RESPONSE_HEADER.getBytes());
				String strHeader = header.toString();
				if ( strHeader != null ) write((strHeader + "\n").getBytes());
				strHeader = null;
			}
		} catch(Exception e) { _log.catching(e);} 
		finally { try {write(TAG_END_RESPONSE_HEADER.getBytes()); } catch(Exception e) {}
		}
	}

	// flux, body
	public void beginBody(final byte[] b, final int offSet, final int len)
	{
		try {
			if ( _firstBody ) { write(TAG_BEGIN_RESPONSE_BODY.getBytes()); _firstBody = false; }
			write(b, offSet, len);
		} catch(Exception e) { _log.catching(e);} 
	}

	public void endBody()
	{
		try {
			super.flush();
			if ( ! _firstBody ) write(TAG_END_RESPONSE_BODY.getBytes());
		} catch(Exception e) { _log.catching(e);} 
	}

	public void writeReturnCode(final int rc)
	{
		try {
				// For rc 200 this writes '200' followed by a newline.
				write((Integer.valueOf(rc)).toString().getBytes());
				write(TAG_END_RESPONSE_RC.getBytes());
		} catch(Exception e) { _log.catching(e);} 
	}
}
