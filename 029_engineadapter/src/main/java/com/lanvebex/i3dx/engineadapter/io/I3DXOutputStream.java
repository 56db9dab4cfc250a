/*
 * Plain pass-through writer. open binds the target, optionally behind a sniffer that the snooper
 * manager activates for this class's name. Every write, flush and close then forwards to that
 * stream unchanged, and write(InputStream) drains a source into it in blockSize pieces.
 */
package com.lanvebex.i3dx.engineadapter.io;

import com.lanvebex.i3dx.engineadapter.resources.I3DXSniffer;
import com.lanvebex.i3dx.engineadapter.resources.I3DXSnooperManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXOutputStream
		extends
		OutputStream
		implements
		I3DXIOutputStream {

	private final XLogger _log = XLoggerFactory.getXLogger(this.getClass().getName());

	private OutputStream _os = null;

	private int _currentBlockSize = 2048;

	public void open(OutputStream os)
			throws IOException {

		open(os, _currentBlockSize);

	}

	/***
	 * internal open
	 */
	public void open(OutputStream os,
			int blockSize)
			throws IOException {
		// The null check runs before any sniffer is opened on the target.
		if (os == null) {
			throw new NullPointerException();
		}
		_log.debug("construtor size=" + blockSize);
		if (I3DXSnooperManager.getFilterManager().isSnifferActivated("I3DXOutputStream")) {
			_log.debug("sniffer I3DXOutputStream activated");
			I3DXSniffer out = I3DXSniffer.getInstance("I3DXOutputStream");
			// A null sniffer falls back to writing straight to the target.
			if (out != null) {
				out.open(os);
				_os = out;
			} else {
				_os = os;
			}
		} else {
			_os = os;
		}

		_currentBlockSize = blockSize;
	}

	public void flush()
			throws IOException {
		_os.flush();
	}

	public void close()
			throws IOException {
		// Closes the sniffer when one was installed, otherwise the target itself.
		_os.close();
	}

	public void write(InputStream is)
			throws IOException {
		// open accepts non-positive sizes, and they are refused only here.
		if (_currentBlockSize <= 0) {
			throw new IllegalArgumentException(
					"Current blockSize to gzip compression is invalid");
		}
		_log.debug("write buffersize to write=" + is.available());
		byte[] buffer = new byte[_currentBlockSize];

		int len = 0, bytes = 0;
		while ((len = is.read(buffer,
				0,
				_currentBlockSize)) != -1) {
			// Counts read calls, not bytes.
			bytes++;
			_os.write(buffer,
					0,
					len);
			_log.debug("write source data lenght=" + len);
		}
		_log.debug("write the source data were write in:" + bytes + " blocks.");
	}

	public void write(int b)
			throws IOException {
		_os.write(b);
	}

	public void write(byte[] b,
			int off,
			int len)
			throws IOException {

		_os.write(b,
				off,
				len);
	}

	public void write(byte[] b)
			throws IOException {

		write(b,
				0,
				b.length);
	}

	/***
	 * Nothing to do for a plain stream.
	 */
	public void keepAlive() throws IOException {

	}

}
