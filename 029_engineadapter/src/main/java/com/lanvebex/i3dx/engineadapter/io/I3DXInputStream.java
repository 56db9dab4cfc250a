/*
 * Plain pass-through reader in which nothing is decoded. open stores the source as it is, and the
 * array reads forward to it. read(OutputStream) copies the source to a sink in blockSize pieces
 * until the end, and finish closes the source.
 */
package com.lanvebex.i3dx.engineadapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXInputStream
		implements
		I3DXIInputStream {

	private final XLogger _log = XLoggerFactory.getXLogger(this.getClass().getName());

	private InputStream _is = null;

	private int currentBlockSize = 2048;

	public void open(InputStream is)
			throws IOException {
		open(is,
				this.currentBlockSize);
	}

	public void open(InputStream is,
			int blockSize)
			throws IOException {
		_log.debug("construtor size={}",
				blockSize);
		// There is no null check, so a null source fails only on the first read or on finish.
		_is = is;
		this.currentBlockSize = blockSize;
	}

	public void finish()
			throws IOException {
		_is.close();
	}

	public void read(OutputStream os)
			throws IOException {
		// open accepts any size, and a zero or negative one is refused here.
		if (this.currentBlockSize <= 0) {
			throw new IllegalArgumentException(
					"Current blockSize to gzip compression is invalid");
		}

		byte[] buffer = new byte[this.currentBlockSize];

		int len = 0, bytes = 0;
		while ((len = _is.read(buffer,
				0,
				currentBlockSize)) != -1) {
			// Counts read calls. For example, 5000 bytes at size 2048 typically take three calls,
			// returning 2048, 2048 and 904 bytes, though a stream may return less per call.
			bytes++;
			os.write(buffer,
					0,
					len);
			_log.debug("read source data lenght={}",
					len);
		}
		_log.debug("read the source data were write in:{} blocks.",
				bytes);

	}

	public int read(byte[] b,
			int off,
			int len)
			throws IOException {

		return _is.read(b,
				off,
				len);
	}

	public int read(byte[] b)
			throws IOException {

		return read(b,
				0,
				b.length);
	}
}
