/*
 * Checked subclass of I3DXException that forwards message and cause to the base class and reports
 * HTTP 500.
 */
package com.lanvebex.i3dx.engineadapter.exception;

import jakarta.servlet.http.HttpServletResponse;

public class I3DXExceptionPing
		extends
		I3DXException {

	public I3DXExceptionPing() {
	}

	public I3DXExceptionPing(final String message) {
		super(message);
	}

	public I3DXExceptionPing(final Throwable cause) {
		super(cause);
	}

	public I3DXExceptionPing(final String message,
			final Throwable cause) {
		super(message, cause);
	}

		@Override
		public int getHttpReturnCode(){
			// Restates the base class's 500, so there is no status distinct from the base.
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
}
