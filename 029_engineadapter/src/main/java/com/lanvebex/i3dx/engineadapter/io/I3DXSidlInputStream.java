/*
 * Reads a request through a SidlChunkedInputStream bound to shared data. open wraps the source and
 * publishes the wrapper on the shared data. It then stamps the read start time and reads the first
 * header and chunk before any array read is served. open must precede the reads and finish.
 */
package com.lanvebex.i3dx.engineadapter.io;

import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedSharedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXSidlInputStream
		implements
		I3DXIInputStream {

	private final XLogger _log = XLoggerFactory.getXLogger(this.getClass().getName());

	private SidlChunkedInputStream _is = null;

	private SidlChunkedSharedData _ShareData = null;

	public I3DXSidlInputStream(SidlChunkedSharedData ShareData) {
		_ShareData = ShareData;
	}

	public void open(InputStream is)
			throws IOException {
		// The block size is only logged, so passing 0 has no effect.
		open(is,
				0);
	}

	public void open(InputStream is,
			int blockSize)
			throws IOException {
		_log.debug("construtor size={}",
				blockSize);
		_is = new SidlChunkedInputStream(is,
				_ShareData);
		// Stores the wrapper in the shared data's _is field, where any holder of the same shared
		// data object can reach it.
		_ShareData._is = _is;
		_ShareData.SetReadBeginTime();
		// The header is read first, then the chunk it introduces.
		_is.getNextHeader();
		_is.getNextChunk();
	}

	public void finish()
			throws IOException {
		_is.close();
	}

	public void read(OutputStream os)
			throws IOException {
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
