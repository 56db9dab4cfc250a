package com.lanvebex.i3dx.engineadapter.io;

import com.lanvebex.i3dx.engineadapter.base.I3DXResponseHeader;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Writes data as multipart/x-mixed-replace parts, each with its own boundary header and length.
 */
public class I3DXMultiPartOutputStream
		implements
		I3DXIOutputStream {

	private OutputStream _os = null;

	private I3DXResponseHeader _responseHeader;

	/**
	 * The default of 10 bytes means even small writes soon turn into separate parts unless open
	 * sets a larger size.
	 */
	private int _currentBlockSize = 10;

	private String _baosName = "buffer";
	private String _baosContentType = "text/plain";
	private String _baosCharset = "UTF-8";

	/**
	 * The boundary is static, so every instance in the JVM shares the value taken from class load
	 * time.
	 */
	private static String boundary = Long.toHexString(System.currentTimeMillis());
	private static String CRLF = "\r\n";

	private final XLogger _log = XLoggerFactory.getXLogger(this.getClass().getName());

	private boolean _closeAlreadyExecuted = false;

	/**
	 * The buffer where data is stored.
	 */
	protected byte _buf[];

	/**
	 * The number of valid bytes in the buffer. This value is always in the range
	 * <tt>0</tt> through <tt>_buf.length</tt>; elements <tt>_buf[0]</tt> through
	 * <tt>_buf[_count-1]</tt> contain valid byte data.
	 */
	protected int _count;

	/***
	 * lock to lock either some method like flush and close.
	 */
	protected Object _lock = this;

	/**
	 * Sets the multipart response headers on the given response header.
	 * 
	 * @param rH
	 */
	public I3DXMultiPartOutputStream(I3DXResponseHeader rH) {
		_responseHeader = rH;
		// Allocated here so that flush and keepAlive work even before open changes the size.
		this._buf = new byte[_currentBlockSize];
		_count = 0;

		// keep connection alive
		_responseHeader.add(I3DXHttpHeadderContent.RES_HEADER_Connection,
				"keep-alive");
		_responseHeader.add("Content-Type",
				"multipart/x-mixed-replace;boundary=\"" + boundary + "\"");
	}

	/***
	 * internal open
	 */
	public void open(OutputStream os,
			int blockSize)
			throws IOException {
		synchronized (_lock) {
			_os = os;
			_currentBlockSize = blockSize;
			// Reallocating drops any bytes buffered under the previous block size without writing
			// them.
			this._buf = new byte[_currentBlockSize];
			_log.debug("construtor size={}",
					blockSize);
			_closeAlreadyExecuted = false;
		}
	}

	public void open(OutputStream os)
			throws IOException {
		open(os,
				_currentBlockSize);
	}

	/**
	 * Writes the boundary and the headers of a new part.
	 * 
	 * @param type the content type (unused, the response header's one is written)
	 * @param contentLength the length written in the part header
	 * @throws IOException
	 */
	private void startResponse(String type,
			int contentLength)
			throws IOException {
		PrintWriter writer = null;
		try { // Wrap the outputSteam to a character-based PrintWriter.
			writer = new PrintWriter(_os,
					true);

			writer.append("--" + boundary).append(CRLF);
			// The Content-Type comes from the response header when one is set, not from the type
			// argument.
			writer.append("Content-Type: " + getContentType() + "; charset=" + _baosCharset).append(CRLF);
			// The length is the byte count of the data written after it; the CRLF that ends the
			// part is not counted.
			writer.append("Content-length: " + contentLength).append(CRLF);
			writer.append(CRLF).flush();

		} finally {
			if (writer != null) {
				writer.flush();
			}
		}
	}

	private void endResponse()
			throws IOException {
		synchronized (_lock) {
			PrintWriter writer = null;
			try { // Wrap the outputSteam to a character-based PrintWriter.
				writer = new PrintWriter(_os,
						true);

				writer.append("--" + boundary + "--").append(CRLF);

			} finally {
				if (writer != null) {
					writer.flush();
				}
			}
		}
	}

	public void flush()
			throws IOException {
		synchronized (_lock) {
			// Any buffered bytes are emitted as one part before the underlying stream is flushed.
			if (_count > 0) {
				writeResponse(_buf,
						0,
						_count);
				// The count is reset, so a later flush or keepAlive does not emit the same bytes again.
				_count = 0;
			}
			_os.flush();
		}
	}

	public void close()
			throws IOException {

		// Guards against writing the closing boundary twice; this check runs outside the lock.
		if (this._closeAlreadyExecuted) {
			return;
		}
		this._closeAlreadyExecuted = true;

		// The terminating boundary must precede closing the stream.
		endResponse();
		_os.close();
	}

	public void write(InputStream is)
			throws IOException {
		synchronized (_lock) {
			if (_currentBlockSize <= 0) {
				throw new IllegalArgumentException(
						"Current blockSize to gzip compression is invalid");
			}
			_log.debug("write buffersize to write={}", is.available());
			byte[] buffer = new byte[_currentBlockSize];

			int len = 0, bytes = 0;
			while ((len = is.read(buffer,
					0,
					_currentBlockSize)) != -1) {
				bytes++;
				write(buffer,
						0,
						len);
				_log.debug("write source data lenght={}",
						len);
			}
			_log.debug("write the source data were write in:{} blocks.",
					bytes);
		}
	}

	public void write(byte[] b,
			int off,
			int len)
			throws IOException {
		synchronized (_lock) {
			// Same range checks as OutputStream.write; the (off + len) < 0 test catches int
			// overflow.
			if ((off < 0) || (off > b.length) || (len < 0) ||
					((off + len) > b.length) || ((off + len) < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return;
			}
			// Data larger than the free space is sent as its own part after the buffer is drained;
			// smaller data is only buffered.
			if (len > (_currentBlockSize - _count)) {
				if (_count > 0) {
					writeResponse(_buf,
							0,
							_count);
					// A fresh buffer is allocated rather than zeroing the count on the old one.
					_buf = new byte[_currentBlockSize];
					_count = 0;
				}
				writeResponse(b,
						off,
						len);
			} else {
				System.arraycopy(b,
						off,
						_buf,
						_count,
						len);
				_count += len;
			}
		}
	}

	public void write(byte[] b)
			throws IOException {

		write(b,
				0,
				b.length);
	}

	/**
	 * Writes the given data as one part of the multipart response. The data
	 * bytes are written unchanged.
	 * 
	 * @param buffer the data
	 * @param offset the start of the data in the buffer
	 * @param lenght the number of bytes to write
	 */
	public void writeResponse(byte buffer[],
			int offset,
			int lenght) {

		synchronized (_lock) {
			PrintWriter writer = null;
			try {
				startResponse(getContentType(),
						lenght);

				// Wrap the outputSteam to a character-based PrintWriter.
				writer = new PrintWriter(_os,
						true);

				// The data bytes are written as they are, line breaks included, so the part holds
				// the Content-length bytes.
				_os.write(buffer,
						offset,
						lenght);

				writer.append(CRLF).flush();

				writer.flush();
			} catch (IOException e) {
				_log.catching(e);
			} finally {
				if (writer != null) {
					writer.flush();
				}
			}
		}
	}

	/**
	 * Returns the last Content-Type value in the header list, falling back to text/plain.
	 */
	private String getContentType() {
		String contentType = this._baosContentType;
		// Lookup uses the lower-case name, so the header list must be keyed in lower case.
		List<String> lContentType = _responseHeader.getList()
				.get(I3DXHttpHeadderContent.RES_HEADER_ContentType.toLowerCase());
		if (lContentType != null) {
			for (Iterator<String> iterator = lContentType.iterator(); iterator.hasNext();) {
				contentType = iterator.next();
			}
		}
		return contentType;
	}

	/***
	 * Writes the buffered data as a part to keep the connection alive.
	 */
	public void keepAlive() throws IOException {
		synchronized (_lock) {
			// Sends the buffered bytes, possibly zero, as a part and resets the count, so they do
			// not repeat on the next flush.
			writeResponse(_buf,
					0,
					_count);
			_count = 0;
		}
	}

}
