/*
 * Checked subclass of I3DXException that forwards message and cause to the base class and reports
 * HTTP 500.
 */
package com.lanvebex.i3dx.engineadapter.exception;

import jakarta.servlet.http.HttpServletResponse;

public class I3DXExceptionInternal
		extends
		I3DXException {

	public I3DXExceptionInternal() {
	}

	public I3DXExceptionInternal(final String message) {
		super(message);
	}

	public I3DXExceptionInternal(final Throwable cause) {
		super(cause);
	}

	public I3DXExceptionInternal(final String message,
			final Throwable cause) {
		super(message, cause);
	}

		@Override
		public int getHttpReturnCode(){
			// This is the same 500 value the base class already returns, so the override only
			// restates it.
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
}
