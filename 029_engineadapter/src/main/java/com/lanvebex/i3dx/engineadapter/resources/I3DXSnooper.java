package com.lanvebex.i3dx.engineadapter.resources;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the request and response snoopers: copies the capture to the stream the snooper manager
 * opened. Without a stream (the manager could not open a capture file) the capture is dropped; a
 * negative length (end of stream passed on by a reader) writes nothing.
 */
public class I3DXSnooper extends OutputStream {

	/**
	 * Null when the manager could not open a capture file; every method then does nothing, so bad
	 * offsets or lengths are not reported either.
	 */
	private final OutputStream _os;

	public I3DXSnooper(OutputStream os) {
		_os = os;
	}

	@Override
	public void write(int b) throws IOException {
		if (_os != null) _os.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// A zero length is skipped as well, so the wrapped stream never receives an empty write.
		if (_os != null && len > 0) _os.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (_os != null) _os.flush();
	}

	@Override
	public void close() throws IOException {
		if (_os != null) _os.close();
	}
}
