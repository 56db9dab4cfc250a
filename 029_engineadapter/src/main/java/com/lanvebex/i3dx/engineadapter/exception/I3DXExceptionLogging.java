/*
 * Checked subclass of I3DXException that forwards message and cause unchanged and reports its own
 * HTTP status.
 */
package com.lanvebex.i3dx.engineadapter.exception;

import jakarta.servlet.http.HttpServletResponse;

public class I3DXExceptionLogging
		extends
		I3DXException {

	public I3DXExceptionLogging() {
		super();
	}

	public I3DXExceptionLogging(
			final String message) {
		super(message);
	}

	public I3DXExceptionLogging(
			final Throwable cause) {
		super(cause);
	}

	public I3DXExceptionLogging(
			final String message,
			final Throwable cause) {
		super(message,
				cause);
	}

		@Override
		public int getHttpReturnCode(){
			// 401 (SC_UNAUTHORIZED) replaces the base class's 500.
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
}
