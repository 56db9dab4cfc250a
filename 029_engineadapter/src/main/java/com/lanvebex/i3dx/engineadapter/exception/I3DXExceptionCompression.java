/*
 * Checked subclass of I3DXException that carries message and cause unchanged to the base class and
 * differs only in the HTTP status it reports.
 */
package com.lanvebex.i3dx.engineadapter.exception;

import jakarta.servlet.http.HttpServletResponse;

public class I3DXExceptionCompression
		extends
		I3DXException {

	public I3DXExceptionCompression() {
		super();
	}

	public I3DXExceptionCompression(
			final String message) {
		super(message);
	}

	public I3DXExceptionCompression(
			final Throwable cause) {
		super(cause);
	}

	public I3DXExceptionCompression(
			final String message,
			final Throwable cause) {
		super(message,
				cause);
	}

	@Override
	public int getHttpReturnCode() {
		// 415 (SC_UNSUPPORTED_MEDIA_TYPE) replaces the base class's 500.
		return HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
	}

}
