/*
 * Checked subclass of I3DXException that passes message and cause unchanged to the base class; it
 * differs only in the HTTP status it reports.
 */
package com.lanvebex.i3dx.engineadapter.exception;

import jakarta.servlet.http.HttpServletResponse;

public class I3DXExceptionCancel
    extends
    I3DXException {

  public I3DXExceptionCancel() {
    super();
  }

  public I3DXExceptionCancel(String message) {
    super(message);
  }

  public I3DXExceptionCancel(Throwable cause) {
    super(cause);
  }

  public I3DXExceptionCancel(String message,
      Throwable cause) {
    super(message,
        cause);
  }

  @Override
  public int getHttpReturnCode() {
    // Reports 200 (SC_OK) in place of the base class's 500.
    return HttpServletResponse.SC_OK;
  }

}
