package com.lanvebex.i3dx.engineadapter.exception;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Checked exception whose subclasses each report the HTTP status a REST client should receive;
 * this base type reports 500.
 */
public class I3DXException extends Exception {

	public I3DXException() {
	}

	public I3DXException (final String message)
	{
		super (message);
	}

	public I3DXException (final Throwable cause)
	{
		super (cause);
	}

	public I3DXException (final String message, final Throwable cause)
	{
		super (message, cause);
	}
	
	/***
	 * Default http return code for I3DXException for REST server client.
	 * 
	 * Other I3DXException should overlap this method and specify their return status.
	 * @return HttpServletResponse.SC_INTERNAL_SERVER_ERROR
	 */
	public int getHttpReturnCode(){
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}
	
}
