/*
 * Compresses written bytes into gzip format on a target stream. open builds the GZIPOutputStream
 * and, when the snooper manager has a sniffer activated for this class's name, puts that sniffer
 * between the deflater and the target. Every write, flush, keepAlive and close then goes through
 * that deflater, so open must come first. close ends the gzip data.
 */
package com.lanvebex.i3dx.engineadapter.io;

import com.lanvebex.i3dx.engineadapter.resources.I3DXSniffer;
import com.lanvebex.i3dx.engineadapter.resources.I3DXSnooperManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXGZIPOutputStream
		extends
		OutputStream
		implements
		I3DXIOutputStream {

	private final XLogger _log = XLoggerFactory.getXLogger(this.getClass().getName());

	private GZIPOutputStream _deflater = null;

	private int _currentBlockSize = 2048;

	public void open(OutputStream os)
			throws IOException {

		open(os, _currentBlockSize);

	}

	public void open(OutputStream os,
			int blockSize)
			throws IOException {
		_log.debug("construtor size={}",
				blockSize);
		// If the sniffer is activated but getInstance returns null, the deflater writes straight
		// to the target, just as when the sniffer is off.
		if (I3DXSnooperManager.getFilterManager().isSnifferActivated("I3DXGZIPOutputStream")) {
			_log.debug("sniffer I3DXGZIPOutputStream activated");
			I3DXSniffer out = I3DXSniffer.getInstance("I3DXGZIPOutputStream");
			if (out != null) {
				out.open(os);
				// With syncFlush set to true, flush uses SYNC_FLUSH. flush and keepAlive then push
				// compressed bytes out mid-stream instead of leaving them inside the deflater.
				_deflater = new GZIPOutputStream(out,
						true);
			} else {
				_deflater = new GZIPOutputStream(os,
						true);
			}
		} else {
			_deflater = new GZIPOutputStream(os,
					true);
		}

		_currentBlockSize = blockSize;
	}

	public void flush()
			throws IOException {
		_deflater.flush();
	}

	public void close()
			throws IOException {
		// finish writes the remaining compressed data and the gzip trailer before the target is
		// closed.
		_deflater.finish();
		_deflater.close();
	}

	public void write(InputStream is)
			throws IOException {
		// open accepts non-positive sizes, and they are refused only here.
		if (_currentBlockSize <= 0) {
			throw new IllegalArgumentException(
					"Current blockSize to gzip compression is invalid");
		}
		// available is only an estimate of the readable bytes and is just logged.
		_log.debug("write buffersize to write={}", is.available());
		byte[] buffer = new byte[_currentBlockSize];

		int len = 0, bytes = 0;
		while ((len = is.read(buffer,
				0,
				_currentBlockSize)) != -1) {
			bytes++;
			_deflater.write(buffer,
					0,
					len);
			_log.debug("write source data lenght={}",
					len);
		}
		_log.debug("write the source data were write in:{} blocks.",
				bytes);

	}

	public void write(int b)
			throws IOException {
		_deflater.write(b);
	}

	public void write(byte[] b,
			int off,
			int len)
			throws IOException {

		_deflater.write(b,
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
	 * Flushes the deflater to keep the connection alive.
	 */
	public void keepAlive() throws IOException {
		_deflater.flush();
	}

}
